/*
 * Base for requests whose work lives in a subclass's executeTask. execute pulls the optional
 * Bundle stored under KEY_TASK_ARGS and passes it, or null, to executeTask. executeAsync with no
 * arguments runs the request with a listener that ignores the response.
 */
package com.ellaza.asyncrequest.requests.task;

import android.os.Bundle;

import com.ellaza.asyncrequest.AsyncResult;
import com.ellaza.asyncrequest.ExecutionContext;
import com.ellaza.asyncrequest.Request;
import com.ellaza.asyncrequest.Response;
import com.ellaza.asyncrequest.ResponseListener;
import com.ellaza.asyncrequest.exceptions.RequestCanceledException;
import com.ellaza.asyncrequest.exceptions.ResponseException;

public abstract class TaskRequest<T> extends Request<T> {

    private static final String KEY_TASK_ARGS = "TASK_ARGS";

    public TaskRequest() {
    }

    public TaskRequest(Bundle args) {
        getRequestArguments().putBundle(KEY_TASK_ARGS, args);
    }

    @Override
    public final T execute(ExecutionContext context) throws ResponseException, RequestCanceledException {
        // Passes null when the request holds no arguments or none were stored under KEY_TASK_ARGS.
        Bundle args = hasRequestArguments() ? getRequestArguments().getBundle(KEY_TASK_ARGS) : null;
        return executeTask(context, args);
    }

    public final AsyncResult<T> executeAsync() {
        return executeAsync(SIMPLE_LISTENER);
    }

    /**
     * Does nothing with a response, so a listener-less executeAsync discards the delivered result.
     */
    private final ResponseListener<T> SIMPLE_LISTENER = new ResponseListener<T>() {

        @Override
        public void onResponseReceive(ExecutionContext context, Response<T> response) {
        }
    };

    public abstract T executeTask(ExecutionContext context, Bundle args) throws ResponseException, RequestCanceledException;

}
