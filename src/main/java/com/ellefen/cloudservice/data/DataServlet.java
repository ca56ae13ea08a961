/*
 * Routes data requests to a handler chosen by servlet path and HTTP method. GET accepts /http and
 * /file, POST also accepts /opc, and PUT and DELETE always go to DataWriteHandler whatever the
 * path. A new handler is built for each request. A ServiceException becomes a 500 carrying its
 * error code, and an unknown path gets a 400 with a formatted message that is logged at info
 * level.
 */
package com.ellefen.cloudservice.data;

import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ErrorManager;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.util.DateFormats;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public class DataServlet extends HttpServlet
{
	protected Environment environment;
	protected ErrorManager errorManager;

	@Override
	public void init(ServletConfig config) throws ServletException
	{
		try
		{
			environment = Environment.getInstance();
			errorManager = environment.getErrorManager();
		}
		catch (Exception e)
		{
			// Any failure here aborts servlet start-up, with the cause's text in the message.
			throw new ServletException("Error initializing Data Servlet - " + e);
		}
	}
	
	@Override
	public void destroy()
	{
		// Release happens only when init got as far as getting an environment, so a failed
		// start-up does not release one it never acquired.
		if (environment != null)
		{
			environment = null;
			Environment.release();
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			String servletPath = request.getServletPath();
			// The switch matches exact strings. Any other path, such as /opc on GET, falls to the
			// 400 reply.
			switch (servletPath)
			{
				case "/http":
					(new DataHttpHandler(environment, errorManager)).handleGet(request, response);
					break;
				case "/file":
					(new DataFileHandler(environment, errorManager)).handleGet(request, response);
					break;
				default:
					sendInvalidRequestType(request, response, servletPath);
			}
		}
		catch (ServiceException e)
		{
			// Only ServiceException is turned into an error reply here. Other exceptions propagate
			// to the container.
			ErrorResponder.sendError(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getErrorCode(), e.getMessage());
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			String servletPath = request.getServletPath();
			switch (servletPath)
			{
				case "/http":
					(new DataHttpHandler(environment, errorManager)).handlePost(request, response);
					break;
				case "/file":
					(new DataFileHandler(environment, errorManager)).handlePost(request, response);
					break;
				case "/opc":
					(new OPDataHandler(environment, errorManager)).handlePost(request, response);
					break;
				default:
					sendInvalidRequestType(request, response, servletPath);
			}
		}
		catch (ServiceException e)
		{
			ErrorResponder.sendError(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getErrorCode(), e.getMessage());
		}
	}

	@Override
	protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			(new DataWriteHandler(environment, errorManager)).handlePut(request, response);
		}
		catch (ServiceException e)
		{
			ErrorResponder.sendError(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getErrorCode(), e.getMessage());
		}
	}

	@Override
	protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			(new DataWriteHandler(environment, errorManager)).handleDelete(request, response);
		}
		catch (ServiceException e)
		{
			ErrorResponder.sendError(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getErrorCode(), e.getMessage());
		}
	}

	// -------------------------------------------------------------------------
	// Utility methods 
	// -------------------------------------------------------------------------

	private void sendInvalidRequestType(HttpServletRequest request, HttpServletResponse response, String servletPath)
	{
		ThreadLocalContext context = environment.systemContext("[Data Service]");

		// The start time is taken before the reply is sent, so the logged elapsed time includes
		// sending the error.
		long start = DateFormats.currentTimeMillis;
		// The error code is used both to look up the message text and in the reply, with the
		// servlet path filled in as its only argument.
		String message = errorManager.formatMessage(222208803, new String[]{servletPath});
		
		ErrorResponder.sendError(request, response, HttpServletResponse.SC_BAD_REQUEST, 222208803, message);

		// The context and message are built even when info logging is off. Only the log write is
		// skipped.
		if (context.isInfo())
		{
			context.addResultWithElapsed(false, start);
			context.appendField("message", message);
			context.logInfo();
		}
	}
}
