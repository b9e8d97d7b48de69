/*
 * Turns a raw value into a result in two stages: a subclass's handleResult produces an
 * intermediate value, which the wrapped handler then converts. handle is final, so subclasses
 * supply only the first stage.
 */
package com.ellaza.asyncrequest.handlers;

import com.ellaza.asyncrequest.ExecutionContext;
import com.ellaza.asyncrequest.ResultHandler;
import com.ellaza.asyncrequest.exceptions.RequestCanceledException;
import com.ellaza.asyncrequest.exceptions.ResponseException;

public abstract class ChainHandler <T, M, Result> implements ResultHandler<T, Result>{
    
    private ResultHandler<M, Result> mHandler;  

    public ChainHandler(ResultHandler<M, Result> handler) {
        mHandler = handler;
    }

    public final Result handle(ExecutionContext context, T rawResult) throws ResponseException, RequestCanceledException {
        M midResult = handleResult(context, rawResult);
        // Exceptions from either stage propagate unchanged, and the second stage runs only if the
        // first returns.
        return mHandler.handle(context, midResult);
    }

    public abstract M handleResult(ExecutionContext context, T rawResult) throws ResponseException, RequestCanceledException;
    
}
