/*
 * Static helpers for a StAX pass over the configuration. They read element text and int or boolean
 * attributes, skip whole subtrees, and build XMLStreamException messages for bad attributes, bad
 * values and unknown elements. Each helper expects the reader on a start element. readText and
 * skipElement advance the reader to the matching end element, while the attribute readers leave it
 * where it is.
 */
package com.ellefen.cloudservice.servlets;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * XML reading helpers for the server's configuration file (environment.xml). The reader is on a
 * start element when a helper is called.
 */
public class BaseEnvironment
{
	/**
	 * Reads the text of the current element and leaves the reader on its end element.
	 */
	protected static String readText(XMLStreamReader reader) throws XMLStreamException
	{
		// getElementText fails when the element has child elements; trimming removes the
		// indentation around the text.
		return reader.getElementText().trim();
	}

	/**
	 * Reads an int attribute of the current element; a missing attribute gives defaultValue.
	 */
	protected static int readInt(XMLStreamReader reader, String attribute, int defaultValue) throws XMLStreamException
	{
		String value = reader.getAttributeValue(null, attribute);
		if (value == null)
		{
			return defaultValue;
		}
		try
		{
			// Whitespace around the number is allowed. Anything else, including a value beyond int
			// range, becomes an invalid-attribute error that shows the raw value.
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			throw invalidAttribute(attribute, value);
		}
	}

	/**
	 * Reads a boolean attribute of the current element; a missing attribute gives defaultValue.
	 */
	protected static boolean readBoolean(XMLStreamReader reader, String attribute, boolean defaultValue)
	{
		String value = reader.getAttributeValue(null, attribute);
		// Any text other than true, in any case, reads as false, so a misspelled value gives false
		// without an error.
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	/**
	 * Skips the current element with all its children and leaves the reader on its end element.
	 */
	protected static void skipElement(XMLStreamReader reader) throws XMLStreamException
	{
		// Depth counts the current element. For <a><b/></a>, the events start b, end b and end a
		// move depth 1, 2, 1, 0, and the loop stops on a's end element.
		int depth = 1;
		while (depth > 0)
		{
			int eventType = reader.next();
			if (eventType == XMLStreamReader.START_ELEMENT)
			{
				depth++;
			}
			else if (eventType == XMLStreamReader.END_ELEMENT)
			{
				depth--;
			}
		}
	}

	public static XMLStreamException invalidAttribute(String attribute, String value)
	{
		return new XMLStreamException("Invalid value \"" + value + "\" for attribute " + attribute);
	}

	public static XMLStreamException invalidValue(String element, String value)
	{
		return new XMLStreamException("Invalid value \"" + value + "\" for " + element);
	}

	public static XMLStreamException unknownElement(String element)
	{
		return new XMLStreamException("Unknown element " + element);
	}
}
