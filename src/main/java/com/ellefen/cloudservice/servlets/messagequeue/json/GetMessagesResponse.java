/*
 * A reply that lists message texts for a topic, on top of the success flag and error text it
 * inherits from Response. Both parse overloads hand their JSON text or stream, together with this
 * class, to Response.parse. That method borrows a pooled ObjectMapper when the thread has an
 * environment and otherwise uses a new one.
 */
package com.ellefen.cloudservice.servlets.messagequeue.json;

import com.ellefen.cloudservice.servlets.ServiceException;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class GetMessagesResponse extends Response
{
	private List<String> messages;

	/**
	 * Jackson fills the list from the messages property through this constructor. A reply without
	 * that property leaves it null.
	 */
	public GetMessagesResponse (@JsonProperty ("messages") List<String> pMessages)
	{
		messages = pMessages;
	}

	public List<String> getMessages ()
	{
		return messages;
	}

	public static GetMessagesResponse parse (String pJson) throws JsonProcessingException,
	                                                              IOException,
	                                                              ServiceException
	{
		return parse (pJson, GetMessagesResponse.class);
	}

	public static GetMessagesResponse parse (InputStream pJson) throws JsonProcessingException,
	                                                                  IOException,
	                                                                  ServiceException
	{
		return parse (pJson, GetMessagesResponse.class);
	}
}
