/*
 * Base of every authentication service's settings. PluginAuth makes a subclass through its
 * no-argument constructor, calls init once with the decrypted JSON and calls destroy later. The
 * static helpers serve subclasses that read that JSON.
 */
package com.ellefen.cloudservice.plugins.auth.hdp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The definition of an authentication service: the settings of its JSON (the Definition of its
 * AuthService row), which init reads. PluginAuth keeps a definition while it keeps its service
 * and calls destroy when the service changes or the server stops.
 */
public abstract class AuthDefinition
{
	/** What the toString helpers give for a list or map that is absent. */
	protected static final StringBuilder nullStringBuilder = new StringBuilder("null");

	/**
	 * Reads the definition's JSON; a definition that lacks a required field or has one of the
	 * wrong kind fails with 222206058.
	 */
	public abstract void init(ObjectMapper mapper, String content, ThreadLocalContext threadLocalContext) throws ServiceException;

	public abstract void destroy(ThreadLocalContext threadLocalContext);

	/**
	 * The text with each occurrence of the escape (such as ${serviceuser}) replaced by the value.
	 */
	public static String substituteEscapes(String text, String escape, String value)
	{
		// Every literal occurrence is replaced, with no pattern syntax: "uid=${user},ou=people"
		// with "${user}" and "jdoe" gives "uid=jdoe,ou=people".
		return text.replace(escape, value);
	}

	/**
	 * The fields of a JSON object, each value as its text (an object or array as its JSON).
	 */
	protected static HashMap<String, Object> jsonNodeToHashMap(JsonNode node)
	{
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();)
		{
			Map.Entry<String, JsonNode> field = it.next();
			JsonNode value = field.getValue();
			// Scalars keep their text (389 becomes "389", true becomes "true"); an object or array
			// keeps its JSON, so {"a":1} stays that string. A node that is not an object gives an
			// empty map.
			map.put(field.getKey(), value.isValueNode() ? value.asText() : value.toString());
		}
		return map;
	}
}
