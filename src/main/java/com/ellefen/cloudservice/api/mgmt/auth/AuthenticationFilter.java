package com.ellefen.cloudservice.api.mgmt.auth;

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
 * Servlet filter that authenticates incoming requests.
 * Authentication errors will be intercepted and an authentication
 * challenge ({@code WWW-Authenticate}) response will be returned if the request
 * is not authenticated.
 */
public class AuthenticationFilter implements Filter {

  // The authentication realm used in the "WWW-Authenticate" header.
  protected static final String AUTHENTICATION_REALM = "DataDirect Manage API";

  // The "WWW-Authenticate" header response.
  protected static final String AUTHENTICATE_BASIC_RESPONSE
    = "BASIC realm=\"" + AUTHENTICATION_REALM + "\", charset=\"UTF-8\"";

  /**
   * The path is matched with and without a trailing slash, and the lengths are computed once so a
   * URI of another length is rejected before any string comparison.
   */
  private static final String API_MGMT_PERMISSIONS = "/api/mgmt/permissions";
  private static final String API_MGMT_PERMISSIONS_SLASH = "/api/mgmt/permissions/";
  private static final int API_MGMT_PERMSSIONS_LENGTH = API_MGMT_PERMISSIONS.length();
  private static final int API_MGMT_PERMSSIONS_SLASH_LENGTH = API_MGMT_PERMISSIONS_SLASH.length();

  // The environment.
  private Environment env;
  
  /**
   * Process an incoming request and either simply invokes the next filter in
   * the chain or returns a {@code WWW-Authenticate} response if the request
   * could not be authenticated or an error occurred.
   *
   *
   * @param request the received request
   * @param response the response
   * @param chain the filter chain
   *
   * @throws java.io.IOException in case of I/O exceptions
   * @throws jakarta.servlet.ServletException in case of servlet exceptions
   */
  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
    throws IOException, ServletException {

    // Only HTTP request and response pairs are handled; anything else fails with a
    // ServletException instead of passing down the chain.
    if ((request instanceof HttpServletRequest)
      && (response instanceof HttpServletResponse)) {
      ThreadLocalContext tlc = env.filterContext("[MgmtAuthenticationFilter]");
      HttpServletRequest httpRequest = (HttpServletRequest)request;
      HttpServletResponse httpResponse = (HttpServletResponse)response;

      try {
        // Authenticate
        RequestAuthenticator authenticator = RequestAuthenticator.create(httpRequest, env,
          env.getErrorManager());

        // A null principal means the request could not be authenticated and is handled as a
        // failure below.
        AuthPrincipal authPrincipal = authenticator.authenticate(tlc, httpRequest, httpResponse,
          false, false);

        if (authPrincipal != null) {
          // Add the authenticated principal to the context.
          tlc.setAttribute("mgmt.principal", authPrincipal);

          // Call the next filter in the chain.
          chain.doFilter(request, response);
        } else {
          // The challenge is added before throwing; the thrown exception is caught below and
          // becomes a 401 JSON response.
          authenticator.sendChallenge(httpResponse);
          throw env.getErrorManager().createError(authenticator.getFailureCode());
        }
      } catch (ServiceException ex) {
        // Any ServiceException raised in the try block, including the failure thrown above, is
        // written as a 401 response instead of propagating.
        writeErrorResponse(httpResponse, ex, tlc);
      } finally {
        // The principal is removed on every path, so the thread's context does not keep it after
        // this request.
        tlc.removeAttribute("mgmt.principal");
      }
    } else {
      throw new ServletException("Invalid request scheme");
    }
  }

  /**
   * Write an error response.
   * 
   * @param response the response object
   * @param ex the exception to write
   * @param tlc the thread local context
   */
  private void writeErrorResponse(HttpServletResponse response, ServiceException ex,
    ThreadLocalContext tlc) {

    PrintWriter writer = null;

    try {
      writer = new PrintWriter(response.getOutputStream());
      response.setContentType("application/json");
      response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      response.setHeader("WWW-Authenticate",
        AuthenticationFilter.AUTHENTICATE_BASIC_RESPONSE);
      JsonErrorWriter.write(writer, ex.getErrorCode(), ex.getMessage());
    } catch (Exception exception) {
      // Failures while writing the error body are only logged; the writer is still closed below.
      tlc.beginMessage("Error writing error response: " + exception);
      tlc.logSevere();
    }

    // The writer is null only when getOutputStream failed.
    if (writer != null) {
      writer.close();
    }
  }
  
  /**
   * Initialize the filter.
   *
   * @param config the filter configuration
   *
   * @throws ServletException if an error occurs
   */
  @Override
  public void init(FilterConfig config) throws ServletException {
    // Set the environment

    env = Environment.getInstance();
  }

  /**
   * Destroy the filter.
   * <br>
   */
  @Override
  public void destroy() {
    // Pairs with the Environment.getInstance call in init.
    Environment.release();
  }

  /**
   * Checks if a request is an api/mgmt/permissions request.
   * 
   * @param httpRequest the request
   * @return {@code true} if the request is a {@code /api/mgmt/permissions}
   *         request; {@code false} otherwise
   */
  boolean isApiMgmtPermissionsRequest(HttpServletRequest httpRequest) {
    // getRequestURI includes any context path and excludes the query string, so a match needs the
    // exact path without a query.
    String uri = httpRequest.getRequestURI();

    // The length test is only a quick pre-check; equals alone gives the same result.
    return ((API_MGMT_PERMSSIONS_LENGTH == uri.length()) && (uri.equals(
      API_MGMT_PERMISSIONS)))
      || ((API_MGMT_PERMSSIONS_SLASH_LENGTH == uri.length()) && (uri.equals(
      API_MGMT_PERMISSIONS_SLASH)));
  }
}
