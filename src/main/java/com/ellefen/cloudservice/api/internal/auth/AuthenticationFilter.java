/*
 * Authenticates each request to the internal API before the servlet runs, and keeps the resulting
 * AuthPrincipal in the thread-local context under "internal.principal" only while the chain runs.
 * A PUT to the password change or password info path is authenticated with the hidden password
 * reset flag set. A failed authentication sends a challenge and becomes a ServiceException, which
 * is written as a 401 JSON error. Afterwards any attributes still on the context are logged as
 * severe.
 */
package com.ellefen.cloudservice.api.internal.auth;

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

/**
 * AuthenticationFilter authenticates inbound requests using basic http authentication
 *
 */
public class AuthenticationFilter implements Filter {

	protected static final String AUTHENTICATION_REALM = "DataDirect Internal API";
	
	/**
	 * Value of the WWW-Authenticate header on every 401 written by writeErrorResponse.
	 */
	protected static final String AUTHENTICATE_BASIC_RESPONSE ="BASIC realm=\"" + AUTHENTICATION_REALM +  "\", charset=\"UTF-8\"";
	
    private static final String PATH_CHANGE_PASSWORD = "/login/password";

    private static final String PATH_CHANGE_PASSWORD_INFO = "/login/passwordinfo";
    
	private Environment env;

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
			ServletException {
		// Anything other than an HTTP request and response fails before a context is taken.
		if (!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)){
			throw new ServletException("Invalid request scheme");
		}
		ThreadLocalContext context = env.filterContext("[InternalAuthenticationFilter]");
		HttpServletRequest httpReq = (HttpServletRequest) request;
		HttpServletResponse httpResp = (HttpServletResponse) response;
		try {
			RequestAuthenticator authenticator = RequestAuthenticator.create(httpReq, env, env.getErrorManager());
			
            boolean hiddenNeedPasswordReset = false;
            // The path match is exact against getPathInfo, so "/login/password/" with a trailing
            // slash does not set the flag.
            if (httpReq.getMethod().equals("PUT") && (PATH_CHANGE_PASSWORD.equals(httpReq.getPathInfo()) ||
                                                      PATH_CHANGE_PASSWORD_INFO.equals(httpReq.getPathInfo()))) {
                hiddenNeedPasswordReset = true;
            }
			AuthPrincipal principal = authenticator.authenticate(context, httpReq, httpResp, false, hiddenNeedPasswordReset);
			// With no principal, a challenge is sent and an error with the authenticator's failure
			// code is thrown. The catch below turns it into a 401 carrying the same realm header.
			if (principal == null){
				authenticator.sendChallenge(httpResp);
				throw env.getErrorManager().createError(authenticator.getFailureCode());
			}
			context.setAttribute("internal.principal",  principal);
			chain.doFilter(request, response);
		} catch (ServiceException se){
			writeErrorResponse(httpResp, se, context);
		} finally {
			// Removing the principal in finally keeps it off the thread's context after the
			// request, even when the chain throws.
			context.removeAttribute("internal.principal");
		}
		if (context.getAttributeCount() > 0 && context.isSevere()) {
			String [] attributeNames = context.getAttributeNames();
			if (attributeNames.length > 0){
				context.beginMessage("Found attributes attached to thread local context when there should be none");
				for (String attributeName : attributeNames){
					// Each leftover value is replaced by its toString form before logSevere, so
					// the log shows readable values.
					context.setAttribute(attributeName, context.getAttribute(attributeName).toString());
				}
				context.logSevere();
			}
		}
	}
	
	private void writeErrorResponse(HttpServletResponse resp, ServiceException se, ThreadLocalContext context) {
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(resp.getOutputStream());
			resp.setContentType("application/json");
			resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			resp.setHeader("WWW-Authenticate", AUTHENTICATE_BASIC_RESPONSE);
			// Write failures are logged as severe and not rethrown. The writer is still closed
			// afterward if it was created.
			JsonErrorWriter.write(writer, se.getErrorCode(), se.getMessage());
		} catch (Exception e) {
			context.beginMessage("Error writing error response: " + e);
			context.logSevere();
		}
		if (writer != null) {
			writer.close();
		}
	}	

	@Override
	public void init(FilterConfig config) throws ServletException {
		// The filter takes the shared Environment at init and gives it up in destroy.
		env = Environment.getInstance();
	}
	
	@Override
	public void destroy() {
		Environment.release();
	}
}
