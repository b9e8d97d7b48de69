/*
 * Holds a result and an error; either may be null.
 */
package com.ellaza.asyncrequest;

import com.ellaza.asyncrequest.exceptions.ResponseException;

public class Response<T> {

    private T mResult;
    private ResponseException mError;

    public Response(T result, ResponseException error) {
        mResult = result;
        mError = error;
    }

    public T getResult() {
        return mResult;
    }

    public ResponseException getError() {
        return mError;
    }

    public final boolean withError() {
        return mError != null;
    }

    /**
     * False for a null result even when there is no error.
     */
    public final boolean hasResult() {
        return mResult != null;
    }

}
