/*
 * Callback that receives a finished Response with its ExecutionContext.
 */
package com.ellaza.asyncrequest;

public interface ResponseListener<T> {

    void onResponseReceive(ExecutionContext context, Response<T> response);

}
