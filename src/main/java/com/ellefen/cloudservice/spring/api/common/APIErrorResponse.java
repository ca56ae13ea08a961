/*
 * Serializable body for an API error that wraps an APIError built from an error code and message
 * arguments. Building the APIError may throw ServletException.
 */
package com.ellefen.cloudservice.spring.api.common;

import jakarta.servlet.ServletException;

import java.io.Serializable;

public class APIErrorResponse implements Serializable {

	private static final long serialVersionUID = -2127500325396869053L;
	
	private APIError error;
	
	public APIErrorResponse(int code, Object[] messageArgs) throws ServletException {
		error = new APIError(code, messageArgs);		
	}

	public APIError getError() {
		return error;
	}

	public void setError(APIError error) {
		this.error = error;
	}
	
}
