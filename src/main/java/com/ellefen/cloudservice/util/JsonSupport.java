package com.ellefen.cloudservice.util;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

/**
 * Writes values into JSON text that is built by hand.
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
		return "\"" + new String (JsonStringEncoder.getInstance ().quoteAsString (pText)) + "\"";
	}

	/**
	 * The text as a JSON string value (as quote writes it).
	 */
	public static String escapeJson (String pText)
	{
		return quote (pText);
	}
}
