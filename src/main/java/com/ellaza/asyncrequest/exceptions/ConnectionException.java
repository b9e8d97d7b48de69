/*
 * Wraps a low-level failure as a ResponseException whose error code stays 0.
 */
package com.ellaza.asyncrequest.exceptions;

public class ConnectionException extends ResponseException{

	private static final long serialVersionUID = 1L;
	
	public ConnectionException(Throwable exception){
		super(exception);
	}

}
