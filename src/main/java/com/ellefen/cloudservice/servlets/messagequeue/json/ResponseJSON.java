/*
 * An older success/message reply for the message queue, read token by token from a JsonParser and
 * written as a two-field JSON object. The factories build either a success reply with the text
 * "success" or an error reply with the caller's text. parse scans up to the first closing brace
 * and returns what it found, defaulting to false and null for absent fields. Failures in either
 * direction become warning ServiceExceptions, from the argument's ErrorManager when reading and
 * from the stored one when writing.
 */
package com.ellefen.cloudservice.servlets.messagequeue.json;

import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ErrorManager;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

@Deprecated
public class ResponseJSON
{
	/* Boolean value indicating whether the operation was successful or not */
	private boolean success;
	/* Response message that will either be success or if not successful, an error message */
	private String message;
	private ErrorManager errorManager;
	final static String PROPERTY_SUCCESS = "success";
	final static String PROPERTY_MESSAGE = "message";

	protected ResponseJSON(boolean pSuccess, String pMessage, ErrorManager pErrorManager)
	{
		success = pSuccess;
		message = pMessage;
		errorManager = pErrorManager;
	}

	/**
	 * The message text is the fixed word "success".
	 */
	public static ResponseJSON createSuccessResponse(ErrorManager pErrorManager)
	{
		return new ResponseJSON(true, "success", pErrorManager);
	}

	public static ResponseJSON createErrorResponse(String pMessage, ErrorManager pErrorManager)
	{
		// If the response was not successful, it should provide an error message indicating why it was not successful
		return new ResponseJSON(false, pMessage, pErrorManager);
	}

	public static ResponseJSON parse(JsonParser pJsonParser, ErrorManager pErrorManager) throws ServiceException
	{
		ThreadLocalContext ctx = Environment.getThreadLocalContext ();

		try
		{
			JsonToken token = pJsonParser.nextToken();
			boolean success = false;
			String message = null;

			while(token != null)
			{
				if (token.equals(JsonToken.START_OBJECT))
				{
					if (ctx.isFine ())
					{
						ctx.beginMessage ("Processing message queue response");
						ctx.logFine ();
					}
				}
				else if (token.equals(JsonToken.FIELD_NAME))
				{
					// Moves onto the field's value. getCurrentName still reports the field name
					// there, so the getters below read that field's value.
					pJsonParser.nextToken();
					String fieldName = pJsonParser.getCurrentName();

					// Other field names are ignored; only their first value token is consumed
					// here.
					if(fieldName.equals(PROPERTY_SUCCESS))
					{
						success = pJsonParser.getBooleanValue();
					}
					else if(fieldName.equals(PROPERTY_MESSAGE))
					{
						message = pJsonParser.getValueAsString();
					}
				}
				else if (token.equals(JsonToken.END_OBJECT))
				{
	 				if (ctx.isFine ())
	 				{
	 					ctx.beginMessage ("Finished processing message queue response");
	 					ctx.appendField (PROPERTY_SUCCESS, success);
	 					ctx.appendField (PROPERTY_MESSAGE, message);
	 					ctx.logFine ();
	 				}

	 				// The first END_OBJECT ends the scan. For example,
	 				// {"success":true,"message":"ok"} yields success true and message "ok".
	 				return new ResponseJSON(success, message, pErrorManager);
				}

				token = pJsonParser.nextToken();
			}

			// If the input ends before a closing brace, whatever was read so far is returned, with
			// false and null as defaults.
			return new ResponseJSON(success, message, pErrorManager);
		}
		catch (IOException e)
		{
			if (ctx.isFine ())
			{
				ctx.beginMessage ("Error processing message queue response: " + e);
			}

			// An I/O or parse failure becomes a warning that carries the cause.
			throw pErrorManager.createWarning (222206086, e);
		}
	}

	public void write(OutputStream pStream) throws ServiceException
	{
		ThreadLocalContext ctx = Environment.getThreadLocalContext ();

		// Holds exactly two entries, success and message, so the output looks like
		// {"success":false,"message":"..."} in map order.
		Map <String, Object> jsonMap = new HashMap <String, Object> ();

		jsonMap.put (PROPERTY_SUCCESS, success);
		jsonMap.put (PROPERTY_MESSAGE, message);

		ObjectMapper mapper = new ObjectMapper();
		// Keeps the caller's stream open after writing. No flush follows, so pushing the bytes out
		// is left to the caller.
		mapper.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);

		try
		{
			mapper.writeValue(pStream, jsonMap);
		}
		catch (Exception e)
		{
			if (ctx.isInfo ())
			{
				ctx.beginMessage ("Error writing response to socket - " + e);
				ctx.logInfo ();
			}

			// A write failure is logged at info level when enabled and rethrown as a warning with
			// the cause.
			throw errorManager.createWarning (222206087, e);
		}
	}

	public boolean isSuccess()
	{
		return (success);
	}

	public String getMessage()
	{
		return (message);
	}
}
