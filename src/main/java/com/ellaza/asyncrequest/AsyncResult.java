/*
 * Handle to the outcome of an asynchronous request: it can be cancelled, checked for availability,
 * or asked for the final value or its failure.
 */
package com.ellaza.asyncrequest;

import com.ellaza.asyncrequest.exceptions.RequestCanceledException;
import com.ellaza.asyncrequest.exceptions.ResponseException;

public interface AsyncResult<T> {

    void cancel();

    boolean isAvailable();

    T getEndResult() throws ResponseException, RequestCanceledException;

}
