/*
 * Serialisable error of an API answer whose text is formatted once, at construction, from the code
 * and its arguments; only the code and the message go into the JSON.
 */
package com.ellefen.cloudservice.spring.api.common;

import com.ellefen.cloudservice.servlets.Environment;
import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.servlet.ServletException;

import java.io.Serializable;

/**
 * The error of an API answer: the message id and its text, formatted by the environment's error
 * manager from the message arguments ({"code":222206910,"message":"Invalid query: foo"}).
 */
public class APIError implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int code;
	private final String message;
	@JsonIgnore
	private final Object[] messageArgs;

	public APIError(int code, Object[] messageArgs) throws ServletException {
		this.code = code;
		this.messageArgs = messageArgs;
		// Every getInstance is paired with a release in finally, even when formatting throws, so
		// building an error never leaves the environment held.
		Environment environment = Environment.getInstance();
		try {
			this.message = environment.getErrorManager().formatMessage(code, messageArgs);
		} finally {
			Environment.release();
		}
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	@JsonIgnore
	public Object[] getMessageArgs() {
		return messageArgs;
	}
}
