/*
 * Exercises the request library. A TaskRequest is run directly and asynchronously with a listener,
 * and an error code must travel through ResponseException out of getEndResult. A running request
 * is cancelled, and RequestPool must limit concurrency and drop queued work. The private THREADS
 * executor starts a plain thread for each request, so the pool test sees real concurrency.
 */
package com.ellaza.asyncrequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.dalmevik.android.vampirediaries.AppTestRunner;
import com.dalmevik.android.vampirediaries.Backend;
import com.ellaza.asyncrequest.exceptions.RequestCanceledException;
import com.ellaza.asyncrequest.exceptions.ResponseException;
import com.ellaza.asyncrequest.requests.task.TaskRequest;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(AppTestRunner.class)
public class AsyncRequestTest {

    @Test
    public void taskRequestsRunWithOrWithoutArgumentsAndReportToTheirListener() throws Exception {
        Bundle args = new Bundle();
        args.putString("name", "Elena");
        // This request is built with a bundle, and execute runs it on the calling thread and
        // returns the value directly.
        TaskRequest<String> greet = new TaskRequest<String>(args) {
            @Override
            public String executeTask(ExecutionContext context, Bundle a) {
                return "Hello " + (a == null ? "nobody" : a.getString("name"));
            }
        };
        assertEquals("Hello Elena", greet.execute(ExecutionContext.DEFAULT));
        List<String> heard = new ArrayList<>();
        // Built without arguments, so the task receives a null bundle and greets "nobody".
        AsyncResult<String> result = new TaskRequest<String>() {
            @Override
            public String executeTask(ExecutionContext context, Bundle a) {
                return "Hello " + (a == null ? "nobody" : a.getString("name"));
            }
        }.executeAsync(new ResponseListener<String>() {
            @Override
            public void onResponseReceive(ExecutionContext context, Response<String> response) {
                heard.add(response.getResult());
            }
        });
        // getEndResult gives the value. The listener is checked separately, by waiting until it
        // has recorded exactly one result.
        assertEquals("Hello nobody", result.getEndResult());
        Backend.waitFor("the listener", () -> heard.size() == 1);
        assertEquals("Hello nobody", heard.get(0));

        AsyncResult<String> failing = new TaskRequest<String>() {
            @Override
            public String executeTask(ExecutionContext context, Bundle a) throws ResponseException {
                // The task's exception must reach whoever calls getEndResult, with its error code
                // of 7 intact.
                throw new ResponseException("refused", 7);
            }
        }.executeAsync();
        try {
            failing.getEndResult();
            fail();
        } catch (ResponseException e) {
            assertEquals(7, e.getErrorCode());
        }
    }

    @Test
    public void aCancelledRequestNeverReachesItsListenerAndItsResultSaysCancelled() throws Exception {
        // The latch lets the test cancel only once the task is actually running, not while it is
        // still queued.
        CountDownLatch started = new CountDownLatch(1);
        List<Object> heard = new ArrayList<>();
        AsyncResult<String> result = new TaskRequest<String>() {
            @Override
            public String executeTask(ExecutionContext context, Bundle a) throws RequestCanceledException {
                started.countDown();
                try {
                    // The test relies on cancel interrupting this sleep. checkIfCancelled then
                    // throws RequestCanceledException, so "too late" is returned only if no cancel
                    // arrives.
                    Thread.sleep(20000);
                } catch (InterruptedException e) {
                    context.checkIfCancelled();
                }
                return "too late";
            }
        }.executeAsync(new ResponseListener<String>() {
            @Override
            public void onResponseReceive(ExecutionContext context, Response<String> response) {
                heard.add(response);
            }
        });
        // Waits at most 10 seconds for the task to start.
        assertTrue(started.await(10, TimeUnit.SECONDS));
        result.cancel();
        try {
            result.getEndResult();
            fail();
        } catch (RequestCanceledException expected) {
        }
        // After a cancel the result must report that nothing is available, besides getEndResult
        // throwing.
        assertFalse(result.isAvailable());
        // The sleep and the idle give any listener callback posted to the main looper a chance to
        // run. An empty list then means no response was delivered, not merely one that has not
        // arrived yet.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.isEmpty());
    }

    /** Runs each request on a thread of its own, so that only the pool limits how many run. */
    private static final RequestExecutor THREADS = new RequestExecutor() {
        @Override
        public <T, E> AsyncResult<E> execute(Request<T> request, ResultHandler<T, E> handler, ResponseListener<E> listener) {
            new Thread(() -> {
                try {
                    E result = handler.handle(ExecutionContext.DEFAULT, request.execute(ExecutionContext.DEFAULT));
                    listener.onResponseReceive(ExecutionContext.DEFAULT, new Response<E>(result, null));
                } catch (ResponseException | RequestCanceledException e) {
                    throw new AssertionError(e);
                }
            }).start();
            return null;
        }
    };

    @Test
    public void thePoolRunsAtMostItsLimitAtOnceAndDropsTheOldestQueuedPastItsSize() throws Exception {
        // The test expects at most two requests to run at once and, of six added, five to finish,
        // with the third one dropped.
        RequestPool<Integer, Integer> pool = new RequestPool<>(2, 2, THREADS);
        CountDownLatch gate = new CountDownLatch(1);
        AtomicInteger running = new AtomicInteger();
        AtomicInteger most = new AtomicInteger();
        List<Integer> done = Collections.synchronizedList(new ArrayList<>());
        for (int i = 1; i <= 6; i++) {
            final int n = i;
            pool.add(new TaskRequest<Integer>() {
                @Override
                public Integer executeTask(ExecutionContext context, Bundle a) {
                    // Counts the task as running on entry and keeps the highest count ever seen in
                    // most.
                    most.accumulateAndGet(running.incrementAndGet(), Math::max);
                    try {
                        // The gate holds every started task until the test has checked the running
                        // count. The extra 20 ms keep the tasks overlapping, so a pool that
                        // started more than two would push most above 2.
                        gate.await(10, TimeUnit.SECONDS);
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                    running.decrementAndGet();
                    return n;
                }
            }, new ResultHandler<Integer, Integer>() {
                @Override
                public Integer handle(ExecutionContext context, Integer raw) {
                    return raw;
                }
            }, new ResponseListener<Integer>() {
                @Override
                public void onResponseReceive(ExecutionContext context, Response<Integer> response) {
                    done.add(response.getResult());
                }
            });
        }
        // Gives the first tasks time to start and block on the gate.
        Thread.sleep(200);
        assertEquals(2, running.get());
        gate.countDown();
        long deadline = System.currentTimeMillis() + 10000;
        // Waits up to 10 seconds for five results. The further 200 ms let an unexpected sixth
        // completion land in the list before the check.
        while (done.size() < 5 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        // Completion order across threads varies, so the results are sorted before they are
        // compared.
        Collections.sort(done);
        // 1 and 2 ran at once; of 3, 4, 5 and 6 queued, the oldest (3) was dropped
        assertEquals(List.of(1, 2, 4, 5, 6), done);
        assertEquals(2, most.get());
    }
}
