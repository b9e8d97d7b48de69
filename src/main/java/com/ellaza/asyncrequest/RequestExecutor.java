/*
 * Runs a request with its result handler and listener and returns a result handle.
 */
package com.ellaza.asyncrequest;

public interface RequestExecutor {

    <T, E> AsyncResult<E> execute(Request<T> request, ResultHandler<T, E> resultHandler, ResponseListener<E> listener);

}
