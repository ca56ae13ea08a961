/*
 * Builds JSON text by string concatenation and parses JSON text into a typed object. Every string
 * that gets written, field names included, goes through quote, so escaping is the same everywhere;
 * escapeJson is only another name for quote. parse borrows a mapper from the environment's pool
 * for each call and must hand it back even when reading fails, which the finally block guarantees.
 */
package com.ellefen.cloudservice.util;

import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.RequestSession;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Writes values into JSON text that is built by hand, and reads JSON text as a type.
 */
public class JsonSupport
{
	private JsonSupport ()
	{
	}

	/**
	 * The text as a JSON string, in quotes; null as null.
	 */
	public static String quote (String pText)
	{
		if (pText == null)
		{
			return "null";
		}
		// quoteAsString escapes only the characters inside the string and does not add delimiters,
		// so the surrounding quotes are added here; for example a"b becomes "a\"b".
		return "\"" + new String (JsonStringEncoder.getInstance ().quoteAsString (pText)) + "\"";
	}

	/**
	 * The text as a JSON string value (as quote writes it).
	 */
	public static String escapeJson (String pText)
	{
		return quote (pText);
	}

	/**
	 * Appends "name":value, after a comma unless it is the first field; a string value is
	 * quoted.
	 */
	public static void appendField (StringBuilder pBuilder, String pName, Object pValue, boolean pFirst)
	{
		if (!pFirst)
		{
			pBuilder.append (',');
		}
		// Values that are not strings go through String.valueOf, so numbers and booleans appear
		// bare, a null value writes null, and any other object writes its toString unescaped.
		pBuilder.append (quote (pName)).append (':').append ((pValue instanceof String) ? quote ((String) pValue) : String.valueOf (pValue));
	}

	/**
	 * The JSON text as the type, read with a mapper of the environment's pool; text that is not
	 * such JSON raises error 222208080.
	 */
	public static <T> T parse (String pText, Class<T> pType, Environment pEnvironment, RequestSession pSession) throws ServiceException
	{
		ObjectMapper mapper = pEnvironment.mapperPool.acquire (pSession);
		try
		{
			return mapper.readValue (pText, pType);
		}
		catch (IOException ex)
		{
			// Only IOException is caught, which covers Jackson's parse and mapping failures; the
			// finally block still returns the mapper to the pool before the error propagates.
			throw pEnvironment.getErrorManager ().createError (222208080, ex);
		}
		finally
		{
			pEnvironment.mapperPool.release (mapper, pSession);
		}
	}
}
