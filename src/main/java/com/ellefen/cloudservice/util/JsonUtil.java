/*
 * Parses a request body into a Jackson tree and reads single fields out of it, using one shared
 * mapper. Some readers are strict: they throw JsonException naming the field when it is absent or
 * of the wrong JSON type. The others are lenient and return null or a flag instead. Call parse
 * first and pass its node to the readers; they do not check that the node is an object or an array
 * before calling get.
 */
package com.ellefen.cloudservice.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Reads values out of small JSON request bodies.
 */
public class JsonUtil
{
	/**
	 * This mapper is never reconfigured after construction, so a single instance serves every call
	 * from any thread.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper ();

	private JsonUtil ()
	{
	}

	/**
	 * An empty body or one that is not JSON throws JsonException.
	 */
	public static JsonNode parse (String pJson) throws JsonException
	{
		try
		{
			JsonNode node = MAPPER.readTree (pJson);
			// readTree reports input with no content, such as an empty or whitespace-only body, as
			// null or a missing node rather than throwing, so both cases are turned into an
			// exception here.
			if ((node == null) || node.isMissingNode ())
			{
				throw new JsonException ("Empty JSON document", null);
			}
			return node;
		}
		catch (JsonProcessingException ex)
		{
			// getOriginalMessage leaves out the location text that Jackson appends to its message;
			// the full exception stays attached as the cause.
			throw new JsonException (ex.getOriginalMessage (), ex);
		}
	}

	/**
	 * The text of the named field (of an array or object, its JSON); null when the field is absent
	 * or JSON null.
	 */
	public static String getString (JsonNode pNode, String pKey)
	{
		JsonNode value = pNode.get (pKey);

		// For {"a":[1,2]} this returns "[1,2]"; for {"a":5} it returns "5", because asText
		// converts scalars instead of requiring a JSON string.
		return ((value == null) || value.isNull ()) ? null : value.isContainerNode () ? value.toString () : value.asText ();
	}

	/**
	 * The text of the named field, which must be present and a JSON string.
	 */
	public static String getText (JsonNode pNode, String pKey) throws JsonException
	{
		JsonNode value = pNode.get (pKey);

		// Unlike getString, a number such as 5 is rejected here, since isTextual is true only for
		// JSON strings.
		if ((value == null) || !value.isTextual ())
		{
			throw new JsonException ("\"" + pKey + "\" is not a JSON string", null);
		}
		return value.textValue ();
	}

	/**
	 * The named field, or null when it is absent.
	 */
	public static JsonNode getField (JsonNode pNode, String pKey)
	{
		return pNode.get (pKey);
	}

	/**
	 * The named field, which must be a JSON object.
	 */
	public static JsonNode getObjectField (JsonNode pNode, String pKey) throws JsonException
	{
		JsonNode value = pNode.get (pKey);

		if ((value == null) || !value.isObject ())
		{
			throw new JsonException ("\"" + pKey + "\" is not a JSON object", null);
		}
		return value;
	}

	// Authentication services: the OIDC plugin's readers of discovery and introspection
	// answers.

	/**
	 * True when the named field is absent or JSON null.
	 */
	public static boolean isMissing (JsonNode pNode, String pKey)
	{
		JsonNode value = pNode.get (pKey);

		return (value == null) || value.isNull ();
	}

	/**
	 * The named field, which must be a JSON boolean.
	 */
	public static boolean getBoolean (JsonNode pNode, String pKey) throws JsonException
	{
		JsonNode value = pNode.get (pKey);

		if ((value == null) || !value.isBoolean ())
		{
			throw new JsonException ("\"" + pKey + "\" is not a JSON boolean", null);
		}
		return value.booleanValue ();
	}

	/**
	 * The named field, which must be a JSON integer.
	 */
	public static long getLong (JsonNode pNode, String pKey) throws JsonException
	{
		JsonNode value = pNode.get (pKey);

		// A value such as 3.0 is rejected because it is not an integral number node, and so is the
		// string "3".
		if ((value == null) || !value.isIntegralNumber ())
		{
			throw new JsonException ("\"" + pKey + "\" is not a JSON integer", null);
		}
		return value.longValue ();
	}

	/**
	 * The text of the array's element at the index; null when there is none or it is JSON null.
	 */
	public static String getStringAt (JsonNode pArray, int pIndex)
	{
		// get returns null when the index is out of range or the node is not an array, and that
		// case returns null as well.
		JsonNode value = pArray.get (pIndex);

		return ((value == null) || value.isNull ()) ? null : value.asText ();
	}
}
