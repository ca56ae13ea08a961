/*
 * Static helpers: write streams the error object through a Jackson generator straight into the
 * caller's writer, and splitPath breaks a path into its non-empty segments.
 */
package com.ellefen.cloudservice.util;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;

/**
 * Writes the JSON error body of the servlets and filters: {"error":{"code":N,"message":"..."}};
 * splits the paths they route on.
 */
public class JsonErrorWriter
{
	private static final JsonFactory FACTORY = new JsonFactory ();

	private JsonErrorWriter ()
	{
	}

	public static void write (Writer pWriter, int pCode, String pMessage) throws IOException
	{
		JsonGenerator gen = FACTORY.createGenerator (pWriter);

		// The generator must not close the writer, which belongs to the caller or to the servlet
		// response.
		gen.disable (JsonGenerator.Feature.AUTO_CLOSE_TARGET);
		gen.writeStartObject ();
		gen.writeObjectFieldStart ("error");
		gen.writeNumberField ("code", pCode);
		gen.writeStringField ("message", pMessage);
		gen.writeEndObject ();
		gen.writeEndObject ();
		// Flushing pushes the buffered JSON into the writer; the generator itself is never closed.
		gen.flush ();
	}

	/**
	 * The parts of a servlet path: "/users/7/status" gives users, 7, status. Empty parts (of a
	 * leading, trailing or doubled slash) are left out. No path (null) gives null.
	 */
	public static String[] splitPath (String pPath)
	{
		if (pPath == null)
		{
			return null;
		}
		// Example: "a//b/" splits into a, "", b and the filter leaves a, b; "/" and "" both give
		// an empty array.
		return Arrays.stream (pPath.split ("/")).filter (part -> !part.isEmpty ()).toArray (String[]::new);
	}
}
