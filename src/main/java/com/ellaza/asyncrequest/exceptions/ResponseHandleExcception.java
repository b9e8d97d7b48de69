/*
 * Result-handling failure that keeps the unparsed input, such as the raw string passed to the
 * simple JSON parsers.
 */
package com.ellaza.asyncrequest.exceptions;

public class ResponseHandleExcception extends ResponseException {

	private static final long serialVersionUID = 1L;
	
	private Object mRawResult;

	public ResponseHandleExcception(Throwable cause, Object rawResult) {
		// The message is fixed, and the original failure is kept as the cause.
		super(cause, "Cannot handle raw result");
		mRawResult = rawResult;
	}

	public Object getRawResult() {
		return mRawResult;
	}

}
