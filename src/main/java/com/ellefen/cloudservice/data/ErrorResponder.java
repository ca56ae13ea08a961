/*
 * Sets the status and the content type before writing the body, then writes the JSON through a
 * UTF-8 writer over the response stream; the writer is flushed but not closed.
 */
package com.ellefen.cloudservice.data;

import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.util.JsonErrorWriter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Answers a data service request with an error: the status and the JSON error body
 * {"error":{"code":N,"message":"..."}}.
 */
public class ErrorResponder
{
	/**
	 * The class has no instances; its only member is the static sendError.
	 */
	private ErrorResponder()
	{
	}

	public static void sendError(HttpServletRequest request, HttpServletResponse response, int status, int code, String message)
	{
		try
		{
			response.setStatus(status);
			response.setContentType("application/json");
			Writer writer = new OutputStreamWriter(response.getOutputStream(), Environment.UTF8);
			JsonErrorWriter.write(writer, code, message);
			writer.flush();
		}
		catch (IOException e)
		{
			// The client is gone; there is no one left to tell.
		}
	}
}
