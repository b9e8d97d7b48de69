/*
 * Signals a cancelled request; it extends Exception, so it is not a ResponseException.
 */
package com.ellaza.asyncrequest.exceptions;

public class RequestCanceledException extends Exception{

	private static final long serialVersionUID = 1L;

}
