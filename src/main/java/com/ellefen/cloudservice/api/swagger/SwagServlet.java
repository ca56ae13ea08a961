/*
 * Serves a stored, gzip-compressed Swagger document for the single path /odata4, looked up by the
 * token query parameter. doGet checks the path and hands the work to a per-request
 * SwaggerDocumentHandler. That handler fetches the buffer from the content store, streams it out
 * decompressed, and always returns the buffer to the pool. When config logging is on, doGet logs
 * the outcome, status and token in its finally block, including when an exception escapes.
 */
package com.ellefen.cloudservice.api.swagger;

import com.ellefen.cloudservice.servlets.ContentStore;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.util.UtilStreamBuffer;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class SwagServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	private Environment environment;

	// -------------------------------------------------------------------------
	// Constructors/destructors
	// -------------------------------------------------------------------------

	@Override
	public void init() throws ServletException
	{
		super.init();

		// This shared environment is released in destroy, so the two calls pair up for each
		// servlet instance.
		environment = Environment.getInstance();
	}
	
	@Override
	public void destroy()
	{
		Environment.release();
		environment = null;
	}

	// -------------------------------------------------------------------------
	// HTTP service entry points
	// -------------------------------------------------------------------------
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		ThreadLocalContext threadContext = environment.systemContext("[swagger_api]");

		// These start as false and null, so a path mismatch or an exception still logs a failed
		// result, and the token is skipped.
		boolean outcome = false;
		SwaggerDocumentHandler handler = null;
		
		try
		{
			String path = request.getPathInfo();
			if (path != null)
			{
				// The match is exact: /odata4/ or any other path gets a 404.
				if (path.equals("/odata4"))
				{
					handler = new SwaggerDocumentHandler(request, response);
					outcome = handler.writeDocument(threadContext);
				}
				else
				{
					response.sendError(HttpServletResponse.SC_NOT_FOUND, "Invalid URL");
				}
			}
			else
			{
				response.sendError(HttpServletResponse.SC_NOT_FOUND, "Invalid URL");
			}
		}
		finally
		{
			if (threadContext.isConfig())
			{
				threadContext.addResultSinceStart(outcome);
				threadContext.appendField("statusCode", response.getStatus());
				// The handler is null when the path did not match, and token is null when the
				// parameter was absent.
				if ((handler != null) && (handler.token != null))
				{
					threadContext.appendField("token", handler.token);
				}
				threadContext.logConfig();
			}
		}
	}

	// -------------------------------------------------------------------------
	// Inner Classes
	// -------------------------------------------------------------------------

	private class SwaggerDocumentHandler
	{
		HttpServletRequest request;
		HttpServletResponse response;
		
		String token;	// for logging purposes
		
		// -------------------------------------------------------------------------
		// Constructor
		// -------------------------------------------------------------------------
		
		SwaggerDocumentHandler(HttpServletRequest request, HttpServletResponse response)
		{
			this.request = request;
			this.response = response;
		}
		
		boolean writeDocument(ThreadLocalContext context) throws IOException
		{
			boolean outcome = false;

			// The token is stored on the handler before it is checked, so doGet can log it even
			// when the lookup fails.
			token = request.getParameter("token");
			if (token != null)
			{
				ContentStore store = context.environment.getDataSourceManager();
				UtilStreamBuffer item = null;

				try
				{
					item = store.get(context, token);
					// A null item means no document is stored under this token, which gives a 404
					// rather than an error.
					if (item != null)
					{
						response.setContentType("application/json");
						response.setCharacterEncoding("UTF-8");
						response.setStatus(HttpServletResponse.SC_OK);

						ServletOutputStream outStream = response.getOutputStream();
						// The stored document is gzip-compressed
						GZIPInputStream inStream = new GZIPInputStream(item.getInputStream(), 1024);
		 
						// read returns -1 at the end of the stream, which ends the loop. Each pass
						// copies at most 4096 decompressed bytes.
						byte[] buffer = new byte[4096];
						try
						{
						    int len;
						    while ((len = inStream.read(buffer)) > 0)
						    {
						    	outStream.write(buffer, 0, len);
						    }
						}
						finally
						{
							// Closing the GZIPInputStream also closes the item's input stream it
							// wraps. An IOException from the copy leaves outcome false and
							// propagates to doGet.
							inStream.close();
						}
						
						outcome = true;
					}
					else
					{
						response.sendError(HttpServletResponse.SC_NOT_FOUND, "Swagger document not found");
					}
				}
				catch (ServiceException e)
				{
					// ServiceException from the store becomes a 500 that carries its message.
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
				}
				finally
				{
					if (item != null)
					{
						// This runs on success and on failure alike, so a fetched buffer always
						// goes back to the pool.
						context.environment.getByteBufferPool().putBigBuffer(item);
					}
				}
			}
			else
			{
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "URL missing required parameter: token");
			}
			
			return outcome;
		}
		
	}
}
