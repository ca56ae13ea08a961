/*
 * Checked exception that carries a message and an optional cause; JsonUtil raises it when a body
 * fails to parse or a required field has the wrong JSON type.
 */
package com.ellefen.cloudservice.util;

/**
 * A request body that is not the JSON the call expects.
 */
public class JsonException extends Exception
{
	private static final long serialVersionUID = 1L;

	public JsonException (String pMessage, Throwable pCause)
	{
		super (pMessage, pCause);
	}
}
