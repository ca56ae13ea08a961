/*
 * The base for message queue replies: a success flag and error text, plus JSON conversion through
 * ObjectMapper instances borrowed from the environment's mapper pool. Each method acquires a
 * mapper for the thread's runtime, uses it, and releases it in a finally block so that the pool
 * gets it back even when reading or writing throws. The parse methods fall back to a new, unpooled
 * ObjectMapper when the thread-local context has no environment.
 */
package com.ellefen.cloudservice.servlets.messagequeue.json;

import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

// Class: Response
public class Response
{
	private boolean success;
	private String  errorMessage;

	public boolean getSuccess ()
	{
		return success;
	}

	public String getErrorMessage ()
	{
		return errorMessage;
	}

	public String toJSONString () throws JsonProcessingException,
	                                     ServiceException
	{
		ThreadLocalContext ctx = Environment.getThreadLocalContext ();
		ObjectMapper       mapper = null;

		try
		{
			// The mapper here comes only from the pool, so this needs an environment in the
			// thread-local context.
			mapper = ctx.environment.mapperPool.acquire (ctx.runtime);
			return mapper.writeValueAsString (this);
		}
		finally
		{
			if (null != mapper)
			{
				ctx.environment.mapperPool.release (mapper, ctx.runtime);
			}
		}
	}

	/**
	 * A generic reader used by the subclass parse methods. pClass picks the result type; for
	 * example, GetMessagesResponse.class yields a GetMessagesResponse.
	 */
	public static <T> T parse (String pJson, Class<T> pClass) throws JsonProcessingException,
	                                                                 IOException,
	                                                                 ServiceException
	{
		ThreadLocalContext ctx = Environment.getThreadLocalContext ();
		ObjectMapper       mapper = null;

		try
		{
			mapper = (null != ctx.environment) ? ctx.environment.mapperPool.acquire (ctx.runtime) : new ObjectMapper ();
			return mapper.readValue (pJson, pClass);
		}
		finally
		{
			// Only pooled mappers are released. A fallback mapper created above is simply dropped.
			if ((null != mapper) && (null != ctx.environment))
			{
				ctx.environment.mapperPool.release (mapper, ctx.runtime);
			}
		}
	}
	
	public static <T> T parse (InputStream pInputStream, Class<T> pClass) throws JsonProcessingException,
	                                                                             IOException,
	                                                                             ServiceException
	{
		ThreadLocalContext ctx = Environment.getThreadLocalContext ();
		ObjectMapper       mapper = null;

		try
		{
			JsonFactory f = new JsonFactory();
			JsonParser jp = f.createParser(pInputStream);
			// Keeps the caller's input stream open after reading, so its owner can still use or
			// close it.
			jp.configure (JsonParser.Feature.AUTO_CLOSE_SOURCE, false);

			mapper = (null != ctx.environment) ? ctx.environment.mapperPool.acquire (ctx.runtime) : new ObjectMapper ();
			// Reads through the configured parser rather than the raw stream, so the no-close
			// setting applies.
			return mapper.readValue (jp, pClass);
		}
		finally
		{
			if ((null != mapper) && (null != ctx.environment))
			{
				ctx.environment.mapperPool.release (mapper, ctx.runtime);
			}
		}
	}
}
