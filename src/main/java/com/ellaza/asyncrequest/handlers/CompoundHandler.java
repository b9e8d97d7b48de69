/*
 * Builds handler pipelines by composition. Each addHandler call returns a new CompoundHandler
 * whose LinkHandler first runs the existing pipeline and then feeds its output to the added
 * handler, leaving the receiver unchanged. For example, wrapping a SimpleJSONObjectParser (String
 * to JSONObject) and adding a JSONObject-to-Foo handler yields a String-to-Foo pipeline.
 */
package com.ellaza.asyncrequest.handlers;

import com.ellaza.asyncrequest.ExecutionContext;
import com.ellaza.asyncrequest.ResultHandler;
import com.ellaza.asyncrequest.exceptions.RequestCanceledException;
import com.ellaza.asyncrequest.exceptions.ResponseException;

public final class CompoundHandler<T, Result> implements ResultHandler<T, Result>{
    
    private ResultHandler<T, Result> mHandler;  

    public CompoundHandler(ResultHandler<T, Result> handler) {
        mHandler = handler;
    }
    
    public <FinalResult> CompoundHandler<T, FinalResult> addHandler(ResultHandler<Result, FinalResult> handler) {
    	// Each call nests one more level, so a pipeline of n handlers makes n-1 nested links per
    	// handle call.
    	return new CompoundHandler<T, FinalResult>(new LinkHandler<T, Result, FinalResult>(this, handler));
    }

    public final Result handle(ExecutionContext context, T rawResult) throws ResponseException, RequestCanceledException {
        return mHandler.handle(context, rawResult);
    }
    
    /**
     * The first handler is the earlier pipeline and the second, passed to ChainHandler, is the
     * newly added stage.
     */
    private static final class LinkHandler<T, M, Result> extends ChainHandler<T, M, Result>{
    	
    	private ResultHandler<T, M> mFirstHandler;      

        public LinkHandler(ResultHandler<T, M> firstHandler, ResultHandler<M, Result> secondHandler) {
            super(secondHandler);
            mFirstHandler = firstHandler;
        }

        @Override
        public M handleResult(ExecutionContext context, T result)
                throws ResponseException, RequestCanceledException {
            return mFirstHandler.handle(context, result);
        }
        
    }
    
}
