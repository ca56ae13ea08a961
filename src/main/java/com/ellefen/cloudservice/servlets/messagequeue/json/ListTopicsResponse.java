/*
 * A reply that lists topic names, on top of the success flag and error text it inherits from
 * Response. Both parse overloads pass their JSON text or stream, with this class, to
 * Response.parse. That method uses a pooled ObjectMapper when an environment is present and a new
 * one otherwise.
 */
package com.ellefen.cloudservice.servlets.messagequeue.json;

import com.ellefen.cloudservice.servlets.ServiceException;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ListTopicsResponse extends Response
{
	private List<String> topics;

	/**
	 * Jackson fills the list from the topics property through this constructor. A reply without
	 * that property leaves it null.
	 */
	public ListTopicsResponse (@JsonProperty ("topics") List<String> pTopics)
	{
		topics = pTopics;
	}

	public List<String> getTopics ()
	{
		return topics;
	}

	public static ListTopicsResponse parse (String pJson) throws JsonProcessingException,
	                                                              IOException,
	                                                              ServiceException
	{
		return parse (pJson, ListTopicsResponse.class);
	}

	public static ListTopicsResponse parse (InputStream pJson) throws JsonProcessingException,
	                                                                  IOException,
	                                                                  ServiceException
	{
		return parse (pJson, ListTopicsResponse.class);
	}
}
