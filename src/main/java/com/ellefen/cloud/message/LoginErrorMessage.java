/*
 * Collects numbered properties in a TreeMap, so they are written sorted by key and a repeated key
 * keeps only its last value. write emits them as one DB_INFO element, or as an empty one when the
 * constructor's flag is off.
 */
package com.ellefen.cloud.message;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Sent ahead of the error when a login cannot connect to its data source: the DB_INFO element
 * with the server properties known so far (key 2 server name, key 4 server version). Clients
 * that did not set login flag 8 get the element without properties.
 */
public class LoginErrorMessage
{
	private final boolean withProperties;
	private final Map<Integer, String> properties = new TreeMap<Integer, String>();

	public LoginErrorMessage(boolean withProperties, int version)
	{
		this.withProperties = withProperties;
	}

	public void setProperty(int key, String value)
	{
		properties.put(key, value);
	}

	/**
	 * Layout: the DB_INFO code, the compact count, then each key (compact) and value (string).
	 */
	public void write(MessageOutput output) throws IOException
	{
		output.writeIntValue(MessageElement.DB_INFO);
		if (!withProperties)
		{
			// A count of 0 still makes a complete element, so the client reads an empty list.
			output.writeCompactInt(0);
			return;
		}
		// For example, if keys 4 and 2 are set in that order, the output is count 2, then key 2
		// with its value, then key 4 with its value.
		output.writeCompactInt(properties.size());
		for (Map.Entry<Integer, String> e : properties.entrySet())
		{
			output.writeCompactInt(e.getKey());
			output.writeString(e.getValue());
		}
	}
}
