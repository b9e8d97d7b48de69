/*
 * Limits how many requests run at once on one executor and queues the rest. The running count and
 * the FIFO queue are both guarded by the queue's monitor. When a request's listener fires, the
 * count drops and the oldest queued entry starts before the caller's listener is invoked. An entry
 * dropped from a full queue gets no callback.
 */
package com.ellaza.asyncrequest;

import java.util.LinkedList;
import java.util.Queue;

public class RequestPool<T, E> {

    private int mMaxRequestNum;
    private int mMaxPoolSize;
    private RequestExecutor mExecutor;

    private Queue<RequestEntry<T, E>> mPool;
    private int mCurRequestNum;

    public RequestPool(int maxRequestNum, int maxPoolSize, RequestExecutor executor) {
        mMaxRequestNum = maxRequestNum;
        mMaxPoolSize = maxPoolSize;
        mExecutor = executor;

        mPool = new LinkedList<RequestEntry<T, E>>();
        mCurRequestNum = 0;
    }

    public void add(Request<T> request, ResultHandler<T, E> resultHandler, ResponseListener<E> listener) {
        synchronized (mPool) {
            if (mCurRequestNum >= mMaxRequestNum) {
                RequestEntry<T, E> entry = new RequestEntry<T, E>();
                entry.request = request;
                entry.handler = resultHandler;
                entry.listener = listener;

                // Polls only when the size already exceeds the limit, so the queue can hold
                // maxPoolSize+1 entries. With maxPoolSize 2, adds at sizes 0, 1 and 2 reach 3;
                // each later add drops one entry and returns the size to 3.
                if (mPool.size() > mMaxPoolSize) {
                    mPool.poll();
                }
                mPool.add(entry);
            } else {
                executeRequest(request, resultHandler, listener);
            }
        }
    }

    private void executeRequest(Request<T> request, ResultHandler<T, E> handler, final ResponseListener<E> listener) {
        request.executeAsync(mExecutor, handler, new ResponseListener<E>() {
            @Override
            public void onResponseReceive(ExecutionContext context, Response<E> response) {
                synchronized (mPool) {
                    // Decrements before dequeuing, so the started entry's own increment keeps the
                    // count balanced.
                    mCurRequestNum--;

                    RequestEntry<T, E> entry = mPool.poll();
                    if (entry != null) {
                        executeRequest(entry.request, entry.handler, entry.listener);

                    }
                }

                // Called after the lock is released, so the caller's callback does not run while
                // holding mPool.
                listener.onResponseReceive(context, response);
            }
        });

        // Runs while mPool is held, either from add or from the completion callback.
        mCurRequestNum++;
    }

    private static final class RequestEntry<T, E> {

        private Request<T> request;
        private ResultHandler<T, E> handler;
        private ResponseListener<E> listener;

    }

}
