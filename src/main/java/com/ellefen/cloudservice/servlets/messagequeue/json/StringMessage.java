/*
 * A Message of type STRING that wraps a free-text body together with a routing key.
 */
package com.ellefen.cloudservice.servlets.messagequeue.json;

import com.ellefen.cloudservice.servlets.messagequeue.MessageType;
import com.fasterxml.jackson.annotation.JsonProperty;

public class StringMessage extends Message
{
	private String message;

	public StringMessage (@JsonProperty ("message") String pMessage,
			              @JsonProperty ("key")     String pKey)
	{
		// No sender is given, and the null timestamp makes Message stamp the current time.
		super (MessageType.STRING, null, null, pKey);
		message = pMessage;
	}

	public String getMessage ()
	{
		return message;
	}
}
