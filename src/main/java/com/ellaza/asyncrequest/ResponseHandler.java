/*
 * Calls onSuccess or onError depending on whether the response carries an error, then calls
 * onPostProcess.
 */
package com.ellaza.asyncrequest;

import com.ellaza.asyncrequest.exceptions.ResponseException;

public abstract class ResponseHandler<T> implements ResponseListener<T> {

    @Override
    public final void onResponseReceive(ExecutionContext context, Response<T> response) {
        if (response.withError()) {
            onError(context, response.getError());
        } else {
            onSuccess(context, response.getResult());
        }
        // Runs after either outcome; the default does nothing.
        onPostProcess(response);
    }

    public abstract void onSuccess(ExecutionContext context, T result);

    public abstract void onError(ExecutionContext context, ResponseException error);

    public void onPostProcess(Response<T> response) {

    }

}
