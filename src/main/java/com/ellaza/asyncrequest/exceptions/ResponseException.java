/*
 * Base checked failure for requests and result handlers, carrying an optional numeric error code.
 */
package com.ellaza.asyncrequest.exceptions;

public class ResponseException extends Exception {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Left at 0 by the constructors that take no code.
	 */
	private int mErrorCode;
	
	public ResponseException(String message, int errorCode){
		super(message);
		mErrorCode = errorCode;
	}
	
	public ResponseException(Throwable exception, int errorCode){
		super(exception);
		mErrorCode = errorCode;
	}
	
	public ResponseException(Throwable exception, String message){
		super(message, exception);
	}
	
	public ResponseException(Throwable exception){
		super(exception);
	}
	
	public ResponseException(){
		super();
	}
	
	public int getErrorCode() {
		return mErrorCode;
	}
}
