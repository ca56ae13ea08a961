package com.ellefen.cloudservice.odata.auth;

import com.ellefen.cloudservice.auth.RequestAuthenticator;
import com.ellefen.cloudservice.plugins.auth.AuthPrincipal;
import com.ellefen.cloudservice.servlets.ConnectionSlot;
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
import java.util.List;

import org.apache.commons.codec.Charsets;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Implements the OData Authentication Filter </br>
 * Authenticates calls to the OData Servlet.
 */
public class AuthenticationFilter  implements Filter
{
  private static final String CONTENT_TYPE_XML = "application/xml;charset=utf-8";
  private static final String ACCEPT_HEADER = "accept";
  private static final String FORMAT_QUERY_OPTION = "$format";
  private static final String FORMAT_JSON = "json";
  private static final String ELEMENT_ERROR_START = "<error xmlns=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\">";
  private static final String ELEMENT_ERROR_END = "</error>";
  private static final String ELEMENT_CODE_START = "<code>";
  private static final String ELEMENT_CODE_END = "</code>";
  private static final String ELEMENT_MESSAGE_START = "<message lang=\"en-US\">";
  private static final String ELEMENT_MESSAGE_END = "</message>";
  protected static final String AUTHENTICATION_REALM = "DataDirect OData API";
  protected static final String AUTHENTICATE_BASIC_RESPONSE = "BASIC realm=\"" + AUTHENTICATION_REALM + "\", charset=\"UTF-8\"";

  private static final int TOO_MANY_CONNECTIONS = 429; // "Too many requests"

/*
    @param request is the HttpServletRequest object that contains the request the client has made of the filter.
    @param response is the HttpServletResponse object that contains the response the filter sends to the client.
    @param chain is the FilterChain object provides access to the next filter in the chain for this request.
    Authenticates request based on the authenticator object.
    If the authentication fails the authenticator object's 
    sendErrorMessage method is called to send back the response code and the WWW authenticate
    challenge.
  */

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException,                                                                                                                          ServletException
  {
    // Only HTTP request/response pairs are filtered. Anything else raises ServletException and
    // never reaches the chain.
    if ((request instanceof HttpServletRequest) && (response instanceof HttpServletResponse))
    {
      Environment env = (Environment) request.getServletContext().getAttribute(
          "cloud.environment");

      ThreadLocalContext ctxt = env.filterContext("[ODataAuthenticationFilter]");
    
      HttpServletRequest req = (HttpServletRequest) request;
      HttpServletResponse resp = (HttpServletResponse) response;
      String clientAddr = req.getRemoteAddr();
      AuthPrincipal principal;
      try
      {
        RequestAuthenticator authenticator = RequestAuthenticator.create(req, env, env.getErrorManager());

        principal = authenticator.authenticate(ctxt, req, resp, false, false);
        if (principal == null)
        {
          // sendChallenge writes the authenticator's own status and challenge, and no body. The
          // exception thrown next is caught below, and that path answers 401 with the
          // authenticator's error code.
          authenticator.sendChallenge(resp);
          throw env.getErrorManager().createError(authenticator.getFailureCode());
        }
      }
      catch (ServiceException se)
      {
        writeErrorResponse(req, (HttpServletResponse) response, HttpServletResponse.SC_UNAUTHORIZED, se, ctxt);
        return;
      }

      // Set only after authentication succeeds, so the chain never sees these attributes for a
      // rejected request.
      if (null != clientAddr)
        ctxt.setAttribute("cloud.clientip", clientAddr);
      ctxt.setAttribute("odata.principal", principal);
      // the data source is the first part of the path, the last of the service root
      principal.setDataSourceName(dataSourceName(req));

      try
      {
        ConnectionSlot slot;
        try
        {
          // A failure to obtain a slot answers 500. A failure to enter an obtained slot answers
          // 429.
          slot = env.getDataSourceManagerNotifier().acquire(principal.getUserName(), principal.getDataSourceName());
        }
        catch (ServiceException e1)
        {
          writeErrorResponse(req, (HttpServletResponse) response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e1, ctxt);
          return;
        }
        // leave() is called only after enter() succeeds, because its try starts after this one. A
        // refused or interrupted entry therefore never releases a slot it did not take.
        try
        {
          slot.enter();
        }
        catch (ServiceException e1)
        {
          writeErrorResponse(req, (HttpServletResponse) response, TOO_MANY_CONNECTIONS, e1, ctxt);
          return;
        }
        catch (InterruptedException e)
        {
          // Restores the interrupt flag, which catching InterruptedException clears, so code
          // further up the thread still sees the interruption.
          Thread.currentThread().interrupt();
          writeErrorResponse(req, (HttpServletResponse) response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
              env.getErrorManager().createError(222208831, e), ctxt);
          return;
        }
        try
        {
          // the session of the user's data source, which JdbcServlet serves (the OData v2
          // resources at /api/odata find their own)
          if (!"/api/odata".equals(req.getServletPath()))
            env.getSessionManager().findOrCreateSession(principal, ctxt);
          chain.doFilter(request, response);
        }
        catch (ServiceException e1)
        {
          writeErrorResponse(req, (HttpServletResponse) response, e1.getErrorCode() == 222206001
              ? HttpServletResponse.SC_NOT_FOUND : HttpServletResponse.SC_BAD_REQUEST, e1, ctxt);
        }
        finally
        {
          slot.leave();
        }
      }
      finally
      {
        // Runs after the slot is left, so the principal and client IP stay on the context for the
        // whole chain and are cleared on every exit path, including exceptions.
        if (null != clientAddr)
          ctxt.removeAttribute("cloud.clientip");
        ctxt.removeAttribute("odata.principal");
      }
    }
    else
      throw new ServletException("Invalid request scheme");
  }

  /**
   * Picks JSON when Accept starts with application/json, ignoring case. Otherwise any $format
   * option equal to json, ignoring case, selects JSON, and later options never switch back. For
   * example, "?$format=xml&$format=JSON" gives JSON, and no query string gives XML.
   */
  private void writeErrorResponse(HttpServletRequest req, HttpServletResponse resp, int errorCode, ServiceException e, ThreadLocalContext ctxt)
  {
    boolean xml;
    String accept = req.getHeader(ACCEPT_HEADER);
    if (accept != null && accept.toLowerCase().startsWith("application/json"))
      xml = false;
    else
    {
      String qry = req.getQueryString();
      xml = true;
      if (qry != null)
      {
        List<NameValuePair> formats = URLEncodedUtils.parse(qry, Charsets.UTF_8);
        for (NameValuePair nvp : formats)
        {
          if (FORMAT_QUERY_OPTION.equalsIgnoreCase(nvp.getName()))
            if (FORMAT_JSON.equalsIgnoreCase(nvp.getValue()))
              xml = false;
        }
      }
    }
    writeErrorResponse(resp, errorCode, e, ctxt, xml);
  }

  private void writeErrorResponse(HttpServletResponse resp, int errorCode, ServiceException e, ThreadLocalContext ctxt, boolean xml)
  {
    PrintWriter writer = null;
    try
    {
      if(xml)
      {
        // Status and headers are set before anything is flushed; flushing commits the response,
        // and later header changes would be lost.
        writer = new PrintWriter(resp.getOutputStream());
        
        resp.setContentType(CONTENT_TYPE_XML);   
        resp.setStatus(errorCode);
        // The XML branch always sends the Basic challenge, including for 429 and 500. The JSON
        // branch sends none.
        resp.setHeader("WWW-Authenticate", AUTHENTICATE_BASIC_RESPONSE);
        
        writer.println(ELEMENT_ERROR_START);
            
        writer.println(ELEMENT_CODE_START + e.getErrorCode() + ELEMENT_CODE_END);
  
        //Escape &, < and > in error message because it will break the XML message.
        String eMessage = e.getMessage().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        writer.println(ELEMENT_MESSAGE_START + eMessage + ELEMENT_MESSAGE_END);
        
        writer.println(ELEMENT_ERROR_END);
        writer.flush();
      }
      else
      {
        writer = new PrintWriter(resp.getOutputStream());
        resp.setContentType("application/json");
        resp.setStatus(errorCode);
        JsonErrorWriter.write(writer, e.getErrorCode(), e.getMessage());
      }
    }
    catch (Exception ex)
    {
      // Write failures are only logged, not rethrown; the writer is still closed below.
      ctxt.beginMessage("Error writing error response: " + ex);
      ctxt.logSevere();
    }
    // Closing the PrintWriter also closes the response output stream.
    if (writer != null)
      writer.close();
  }

  /**
   * The first part of the path below the servlet's mapping: the data source's name (null for none).
   */
  private static String dataSourceName(HttpServletRequest req)
  {
    String path = req.getPathInfo();
    if (path == null || path.length() < 2)
      return null;
    int end = path.indexOf('/', 1);
    return end < 0 ? path.substring(1) : path.substring(1, end);
  }

  public void init(FilterConfig fConfig) throws ServletException
  {};

  public void destroy()
  {}
}
