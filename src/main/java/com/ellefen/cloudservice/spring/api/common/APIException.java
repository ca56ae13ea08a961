/*
 * Checked exception carrying the HTTP status to send, an APIErrorResponse built from an error code
 * and message arguments, and an optional underlying exception. The shorter constructors all funnel
 * into the four-argument one.
 */
package com.ellefen.cloudservice.spring.api.common;

import jakarta.servlet.ServletException;

public class APIException extends Exception {


	private static final long serialVersionUID = -3568397527897808695L;
	
	private final APIErrorResponse error;
	private final int statusCode;
	private final Exception exception;
	
	/**
	 * The single argument is wrapped in a one-element array, so a null messageArg becomes an array
	 * holding null, not a null array.
	 */
	public APIException(int statusCode, int errorCode, Object messageArg) throws ServletException {
		this(statusCode, errorCode, new Object[] {messageArg});
	}
	
	public APIException(int statusCode, int errorCode, Object[] messageArgs) throws ServletException {
		this(statusCode, errorCode, messageArgs, null);
	}
	
	public APIException(int statusCode, int errorCode, Object[] messageArgs, Exception exception) throws ServletException{
		// super() leaves the message and cause unset; the underlying exception is kept only in the
		// exception field.
		super();
		this.statusCode = statusCode;
		this.exception = exception;
		this.error = new APIErrorResponse(errorCode, messageArgs);
	}

	public APIErrorResponse getErrorResponse() {
		return error;
	}

	public int getStatusCode() {
		return statusCode;
	}
	
	public Exception getException() {
		return exception;
	}
	
}
