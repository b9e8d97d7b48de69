package com.ellaza.asyncrequest.exceptions;

/**
 * Thrown when a request needs the system context and none is set in the execution context.
 */
public class NoSystemContextException extends ResponseException {

	private static final long serialVersionUID = 1L;

	public NoSystemContextException() {
		super("No system context", 0);
	}
}
