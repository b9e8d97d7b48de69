/*
 * Timeout failure; its implicit constructor calls the no-argument ResponseException constructor,
 * so the error code is 0.
 */
package com.ellaza.asyncrequest.exceptions;

public class ResponseTimeoutException extends ResponseException{
	
	private static final long serialVersionUID = 1L;

}
