/*
 * An envelope that wraps one message text with its topic, key and timestamp and writes them to an
 * output stream as a flat JSON object. Both constructors end in validateProperties, which throws
 * if topic, key, message or timestamp is null, so a constructed object starts with all four. write
 * builds a five-entry map, serializes it with a fresh ObjectMapper and leaves the stream open.
 * Failures are reported through the ErrorManager passed in at construction.
 */
package com.ellefen.cloudservice.servlets.messagequeue.json;

import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ErrorManager;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@Deprecated
public class MessageJSON
{
	/* Version number of the message object */
	private int version = MESSAGE_VERSION;
	private String key;
	private String topic;
	private ErrorManager errorManager;
	/* The actual message that is being sent */
	private String message;
	/* Timestamp of the message */
	private String timestamp;
	final private static int MESSAGE_VERSION = 1;
	final private static String PROPERTY_VERSION = "version";
	final private static String PROPERTY_TOPIC = "topic";
	final private static String PROPERTY_KEY = "key";
	final private static String PROPERTY_MESSAGE = "message";
	final private static String PROPERTY_TIMESTAMP = "timestamp";

	/**
	 * Stores the Message's JSON as the message text. The delegated call passes an empty string so
	 * that validation does not report message as missing before the real text is assigned.
	 */
	public MessageJSON (String pTopic, String pKey, Message pMessage, String pTimestamp, ErrorManager pErrorManager) throws ServiceException
	{
		this(pTopic, pKey, "", pTimestamp, pErrorManager);
		try
		{
			message = pMessage.toJSONString();
		}
		catch (JsonProcessingException e)
		{
			// A serialization failure becomes a warning ServiceException that carries the
			// exception text.
			throw pErrorManager.createWarning (222206102, e.toString());
		}
	}

	public MessageJSON(String pTopic, String pKey, String pMessage, String pTimestamp, ErrorManager pErrorManager) throws ServiceException
	{
		topic = pTopic;
		key = pKey;
		message = pMessage;
		errorManager = pErrorManager;

		// Without a timestamp, the current local time is formatted with milliseconds and a numeric
		// zone offset.
		if (pTimestamp == null)
		{
			SimpleDateFormat df = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			timestamp = df.format (new Date ());
		}
		else
		{
			timestamp = pTimestamp;
		}

		// Runs after every field is assigned so that all four values are checked.
		validateProperties ();
	}

	public void write (OutputStream pStream) throws ServiceException
	{
		ThreadLocalContext ctx = Environment.getThreadLocalContext ();

		try
		{
			Map <String, Object> jsonMap = new HashMap <String, Object> ();

			// The version written is the MESSAGE_VERSION constant, not the version field.
			jsonMap.put (PROPERTY_VERSION, MESSAGE_VERSION);
			jsonMap.put (PROPERTY_TOPIC, topic);
			jsonMap.put (PROPERTY_KEY, key);
			jsonMap.put (PROPERTY_MESSAGE, message);
			jsonMap.put (PROPERTY_TIMESTAMP, timestamp);

			ObjectMapper mapper = new ObjectMapper();
			// Stops Jackson from closing the caller's stream after writing, so the stream stays
			// usable. The flush then pushes the bytes out.
			mapper.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
			mapper.writeValue(pStream, jsonMap);
			pStream.flush ();
		}
		catch (Exception e)
		{
			if (ctx.isInfo ())
			{
				ctx.beginMessage ("Error writing message to socket ");
				ctx.logInfoException (e);
			}

			// Any failure, including an I/O error, is logged at info level when enabled and
			// rethrown as an error that names the topic.
			throw errorManager.createError (222206084, topic, e);
		}
	}

	public int getVersion ()
	{
		return (version);
	}

	/**
	 * No id is kept, so this always returns null.
	 */
	public String getId ()
	{
		return (null);
	}

	public String getKey ()
	{
		return (key);
	}

	public String getTopic ()
	{
		return (topic);
	}

	public Object getMessage ()
	{
		return (message);
	}

	public String getTimestamp ()
	{
		return (timestamp);
	}

	// Method: validateProperties
	//   Ensures that all of the message properties have values
	private void validateProperties () throws ServiceException
	{
		// Collects the missing property names in the order topic, key, message, timestamp,
		// separated by " ,". For example, a null key and a null timestamp give "key ,timestamp".
		StringBuilder missingValues = new StringBuilder ();

		if (topic == null)
		{
			missingValues.append (PROPERTY_TOPIC);
		}

		if (key == null)
		{
			if (missingValues.length () > 0)
			{
				missingValues.append (" ,");
			}

			missingValues.append (PROPERTY_KEY);
		}

		if (message == null)
		{
			if (missingValues.length () > 0)
			{
				missingValues.append (" ,");
			}

			missingValues.append (PROPERTY_MESSAGE);
		}

		if (timestamp == null)
		{
			if (missingValues.length () > 0)
			{
				missingValues.append (" ,");
			}

			missingValues.append (PROPERTY_TIMESTAMP);
		}

		// If any name was collected, it is logged at info level when enabled and thrown as a
		// warning that lists the names.
		if (missingValues.length () > 0)
		{
			ThreadLocalContext ctx = Environment.getThreadLocalContext ();
			String             missingProperties = missingValues.toString ();

			if (ctx.isInfo ())
			{
				ctx.beginMessage ("Invalid Message - A value must be specifed for"
								  + " the following message properties: " + missingProperties);
				ctx.logInfo ();
			}

			throw errorManager.createWarning (222206085, missingProperties);
		}
	}

	@Override
	public String toString ()
	{
		StringBuffer str = new StringBuffer ();

		// Produces a multi-line, human-readable dump of the four values for logging.
		str.append ("JSON Message:\n");
		str.append ("   Topic:     " + topic + "\n");
		str.append ("   Key:       " + key + "\n");
		str.append ("   Message:   " + message + "\n");
		str.append ("   Timestamp: " + timestamp + "\n");

		return (str.toString ());
	}
}
