/*
 * Runs a Request and then its ResultHandler on an AsyncTask background thread, and returns the
 * task itself as the AsyncResult. The outcome is stored as a Response under the task's monitor,
 * and waiters are notified. onPostExecute then passes it to the listener on the UI thread, while
 * getEndResult blocks the caller until a response exists or the task is cancelled. Cancellation is
 * reachable through both the AsyncResult and the ExecutionContext given to the request and
 * handler.
 */
package com.ellaza.asyncrequest.executors;

import android.content.Context;
import android.os.AsyncTask;

import com.ellaza.asyncrequest.AsyncResult;
import com.ellaza.asyncrequest.ExecutionContext;
import com.ellaza.asyncrequest.Request;
import com.ellaza.asyncrequest.RequestExecutor;
import com.ellaza.asyncrequest.Response;
import com.ellaza.asyncrequest.ResponseListener;
import com.ellaza.asyncrequest.ResultHandler;
import com.ellaza.asyncrequest.exceptions.RequestCanceledException;
import com.ellaza.asyncrequest.exceptions.ResponseException;

public class AsyncTaskExecutor implements RequestExecutor{
	
	/**
	 * Null when the no-argument constructor is used, and passed as is to each ExecutionContext.
	 */
	private Context mComponentContext;

	public AsyncTaskExecutor(){
		
	}
	
	public AsyncTaskExecutor(Context componentContext){
		mComponentContext = componentContext;
	}

	@Override
	public <T, E> AsyncResult<E> execute(final Request<T> request, final ResultHandler<T, E> handler,
			final ResponseListener<E> listener) {
		class AsyncTaskImpl extends AsyncTask<Void, Void, Void> implements AsyncResult<E> {

			private Response<E> mResponse;
			
			/**
			 * Forwards cancellation state to this task, so the request and handler can poll or
			 * trigger cancellation through the context.
			 */
			private ExecutionContext mExecContext = new ExecutionContext(mComponentContext) {
				
				@Override
				public boolean isCancelled() {
					return AsyncTaskImpl.this.isCancelled();
				}
				
				@Override
				public void cancel() {
					AsyncTaskImpl.this.cancel();
				}
			};
			
			protected Void doInBackground(Void... prms) {
				try {
					T rawResult = request.execute(mExecContext);
					// Cancellation is checked after each stage. If cancelled, mResponse stays
					// null, so the listener is skipped and getEndResult throws
					// RequestCanceledException.
					if(!mExecContext.isCancelled()){
						E result = handler.handle(mExecContext, rawResult);
						if(!mExecContext.isCancelled())
							synchronized(this) {
								mResponse = new Response<E>(result, null);
								notifyAll();
							}
					}
					
				} catch (ResponseException e) {
					// A failure is stored as a Response with a null result and wakes any blocked
					// getEndResult.
					synchronized(this) {
						mResponse = new Response<E>(null, e);
						notifyAll();
					}
				} catch (RequestCanceledException e) {
					// Only wakes waiters; with mResponse still null they report cancellation.
					synchronized(this) {
						notifyAll();
					}
				}
				return null;
			}
			
			@Override
			protected synchronized void onPostExecute(Void result) {
				// AsyncTask calls this on the UI thread, and only when the background work was not
				// cancelled.
				if(mResponse != null && listener != null)
					listener.onResponseReceive(mExecContext, mResponse);
			}
			
			@Override
			public synchronized E getEndResult() throws ResponseException, RequestCanceledException {
				if(isCancelled())
					throw new RequestCanceledException();
				// Waits once. Any wakeup without a response, including an interrupt or cancel,
				// falls through to the check below.
				if(mResponse == null){
					try {
						wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if(mResponse == null || isCancelled())
					throw new RequestCanceledException();
				
				// A stored handler or request failure is rethrown to the caller instead of
				// returned.
				if(mResponse.withError()){
					throw mResponse.getError();
				}
				return mResponse.getResult();
			}

			@Override
			public synchronized boolean isAvailable() {
				return mResponse != null;
			}

			@Override
			public synchronized void cancel() {
				// Passing true interrupts the background thread; notifyAll releases any thread
				// blocked in getEndResult.
				super.cancel(true);
				notifyAll();
			}

		};
		
		AsyncTaskImpl asyncTask = new AsyncTaskImpl();
		asyncTask.execute();
		return asyncTask;
		
	}

}
