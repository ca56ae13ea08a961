/*
 * A reply to a posted message that carries only the success flag and error text from Response.
 * Both parse overloads pass this class to Response.parse, so Jackson returns a PostMessageResponse
 * built with a pooled mapper when an environment is present.
 */
package com.ellefen.cloudservice.servlets.messagequeue.json;

import com.ellefen.cloudservice.servlets.ServiceException;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.io.InputStream;

public class PostMessageResponse extends Response
{
	public static PostMessageResponse parse (String pJson) throws JsonProcessingException,
	                                                              IOException,
	                                                              ServiceException
	{
		return parse (pJson, PostMessageResponse.class);
	}

	public static PostMessageResponse parse (InputStream pJson) throws JsonProcessingException,
	                                                                   IOException,
	                                                                   ServiceException
	{
		return parse (pJson, PostMessageResponse.class);
	}
}
