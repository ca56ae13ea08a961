/*
 * Authenticates every HTTP request to the admin API before letting it continue down the filter
 * chain. A RequestAuthenticator is built per request, and the principal it returns is stored in
 * the thread-local context under "admin.principal" for downstream handlers, then removed
 * afterwards. Failed authentication becomes a 401 JSON error carrying a Basic challenge. The
 * Environment is obtained in init and released in destroy, so doFilter depends on init having run.
 */
package com.ellefen.cloudservice.api.admin.auth;

import com.ellefen.cloudservice.auth.RequestAuthenticator;
import com.ellefen.cloudservice.plugins.auth.AuthPrincipal;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.util.JsonErrorWriter;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;

public class AuthenticationFilter implements Filter
{
	public static final String AUTHENTICATION_REALM = "DataDirect Admin API";
	public static final String AUTHENTICATE_BASIC_RESPONSE = "BASIC realm=\"" + AUTHENTICATION_REALM + "\", charset=\"UTF-8\"";

	private static final String PATH_CHANGE_PASSWORD = "/userdetails/changepassword";
	
	private Environment env;

	@Override
	/**
	 * Handle an authentication request.
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		if ((request instanceof HttpServletRequest) && (response instanceof HttpServletResponse))
		{
			ThreadLocalContext cxt = env.filterContext("[AdminAuthenticationFilter]");
			HttpServletRequest httpRequest = (HttpServletRequest) request;
			HttpServletResponse httpResponse = (HttpServletResponse) response;
			
			try
			{
				RequestAuthenticator reqAuthenticator = RequestAuthenticator.create(httpRequest, env, env.getErrorManager());
				// One-time passwords are allowed only for a PUT to the change-password path. The
				// path match ignores case but the method match does not, so "PUT
				// /UserDetails/ChangePassword" allows them and "put" does not.
				boolean allowOTP = PATH_CHANGE_PASSWORD.equalsIgnoreCase(httpRequest.getPathInfo()) && httpRequest.getMethod().equals("PUT");
				AuthPrincipal principal = reqAuthenticator.authenticate(cxt, httpRequest, httpResponse, false, allowOTP);
				if (principal != null)
				{
					cxt.setAttribute("admin.principal", principal);
					chain.doFilter(request, response);
				}
				else
				{
					// The failure code is thrown as a ServiceException so the catch below writes
					// the error body.
					reqAuthenticator.sendChallenge(httpResponse);
					throw env.getErrorManager().createError(reqAuthenticator.getFailureCode());
				}
			}
			catch (ServiceException ex)
			{
				writeErrorResponse(httpResponse, ex, cxt);
			}
			finally
			{
				// Runs on success and on failure, so the principal never lingers on a pooled
				// thread.
				cxt.removeAttribute("admin.principal");
			}
		}
		else
		{
			throw new ServletException("Invalid request scheme");
		}
	}

	private void writeErrorResponse(HttpServletResponse response, ServiceException ex, ThreadLocalContext cxt)
	{
		PrintWriter writer = null;
		try
		{
			writer = new PrintWriter(response.getOutputStream());
			response.setHeader("WWW-Authenticate", AUTHENTICATE_BASIC_RESPONSE);
			response.setContentType("application/json");
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			JsonErrorWriter.write(writer, ex.getErrorCode(), ex.getMessage());
		}
		catch (Exception jex)
		{
			cxt.beginMessage("Error writing error response: " + jex);
			cxt.logSevere();
		}
		// Closing flushes the JSON body to the output stream.
		if (writer != null)
			writer.close();
	}

	@Override
	/**
	 * Filter is initializing.
	 */
	public void init(FilterConfig config) throws ServletException
	{
		env = Environment.getInstance();
	}

	@Override
	/**
	 * Filter is being taken down.
	 */
	public void destroy()
	{
		Environment.release();
	}
}
