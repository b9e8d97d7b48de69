/*
 * Converts a request's raw result into the type passed to listeners; conversion may fail or see
 * cancellation.
 */
package com.ellaza.asyncrequest;

import com.ellaza.asyncrequest.exceptions.RequestCanceledException;
import com.ellaza.asyncrequest.exceptions.ResponseException;

public interface ResultHandler<T, Result> {

    Result handle(ExecutionContext context, T rawResult) throws ResponseException, RequestCanceledException;

}
