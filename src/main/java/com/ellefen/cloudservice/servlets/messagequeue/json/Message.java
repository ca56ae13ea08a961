package com.ellefen.cloudservice.servlets.messagequeue.json;

import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.servlets.messagequeue.MessageType;
import com.ellefen.cloudservice.util.DateFormats;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/* JsonTypeInfo makes Jackson record the concrete Message subclass
 * in the "@class" property when it serializes/deserializes messages */
@JsonTypeInfo (use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class Message
{
	// Base of all queue messages. parse always asks for Message.class, so the "@class" property
	// written by toJSONString picks the subclass. With MINIMAL_CLASS that is the name relative to
	// this package, e.g. ".StringMessage".
	private int version;
	private MessageType type;
	private String sender;
	private String timestamp;
	private String key;

	// Every typed constructor stamps this version. The no-arg constructor sets nothing, so version
	// stays 0 and timestamp null.
	public static final int CURRENT_MESSAGE_VERSION = 1;

	// Summary
	//   Default constructor
	public Message ()
	{

	}

	// Summary
	//   Constructor that specifies the message type
	public Message (MessageType pType)
	{
		// All typed constructors chain to the five-argument one; a null timestamp there means
		// "stamp now".
		this (pType, null, null, null);
	}

	// Summary
	//   Constructor that specifies the message type and the message sender
	public Message (MessageType pType,
	                String      pSubscriber)
	{
		this (pType, pSubscriber, null, null);
	}

	// Summary
	//   Constructor that specifies the message type, the message sender and the key
	public Message (MessageType pType,
	                String      pSubscriber,
	                String      pKey)
	{
		this (pType, pSubscriber, null, pKey);
	}

	// Summary
	//   Constructor that specifies the message type, message sender, timestamp and key
	public Message (MessageType pType,
			        String      pSubscriber,
			        String      pTimestamp,
			        String      pKey)
	{
		// Fixes the version to CURRENT_MESSAGE_VERSION; only the five-argument form can set
		// another.
		this (CURRENT_MESSAGE_VERSION, pType, pSubscriber, pTimestamp, pKey);
	}

	// Summary
	//   Constructor that specifies the message version, type, sender, timestamp and key
	public Message (int         pVersion,
					MessageType pType,
					String      pSubscriber,
					String      pTimestamp,
					String      pKey)
	{
		version   = pVersion;
		type      = pType;
		sender    = pSubscriber;
		key       = pKey;

		// Null is replaced with the current time, formatted by the thread-local context. Any
		// non-null value, even empty, is kept as is.
		if (pTimestamp == null)
		{
			timestamp = Environment.getThreadLocalContext ().formatTime (DateFormats.currentTimeMillis);
		}
		else
		{
			timestamp = pTimestamp;
		}
	}

	public int getVersion ()
	{
		return version;
	}

	public MessageType getType ()
	{
		return type;
	}

	public String getSender ()
	{
		return sender;
	}

	public String getTimestamp ()
	{
		return timestamp;
	}

	public String getKey ()
	{
		return key;
	}

	// Method: toJSONString
	//   Converts the message to a JSON string
	public String toJSONString () throws JsonProcessingException,
	                                      ServiceException
	{
		ThreadLocalContext ctx = Environment.getThreadLocalContext ();
		ObjectMapper       mapper = null;

		try
		{
			// Uses the environment's pooled mapper when there is one, otherwise a throwaway
			// ObjectMapper.
			mapper = (null != ctx.environment) ? ctx.environment.mapperPool.acquire (ctx.runtime) : new ObjectMapper ();
			return mapper.writeValueAsString (this);
		}
		finally
		{
			// Only pooled mappers go back, and in finally, so a serialization failure cannot keep
			// one out of the pool.
			if ((null != mapper) && (null != ctx.environment))
			{
				ctx.environment.mapperPool.release (mapper, ctx.runtime);
			}
		}
	}

	// Method: parse <static>
	//   Parses a message from a json string
	public static Message parse (String pJson) throws JsonProcessingException,
	                                                  IOException,
	                                                  ServiceException
	{
		ThreadLocalContext ctx = Environment.getThreadLocalContext ();
		ObjectMapper       mapper = null;

		try
		{
			mapper = (null != ctx.environment) ? ctx.environment.mapperPool.acquire (ctx.runtime) : new ObjectMapper ();
			// Reads as the base type; the "@class" property decides which subclass is built.
			return mapper.readValue (pJson, Message.class);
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
