/*
 * Wraps another filter, named by the WrappedFilterClass init parameter, and logs around it. Init
 * creates and initializes the wrapped instance and logs the init parameters at INFO. DoFilter logs
 * the request before delegating and the response after it when the filter logger allows FINE, and
 * destroy passes straight through. The fields are set only in init, so the container must call
 * init before doFilter or destroy. Init messages go to the environment's general logger, while
 * per-request messages go to its separate filter logger.
 */
package com.ellefen.cloudservice.odata.auth;

import com.ellefen.cloudservice.servlets.Environment;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Filter Logger wraps a configured filter to log filter activity.
 */
public class FilterLogger
    implements Filter
{

  /**
   * Created reflectively in init from the class named in the init parameter; it receives the same
   * FilterConfig, so its own parameters sit beside WrappedFilterClass.
   */
  Filter wrappedFilter;
  /**
   * Replaced by the configured filter name in init and used as the prefix of the source method in
   * every log record written here.
   */
  String filterName = "Unknown";
  /**
   * The environment's filter logger, null until init runs.
   */
  Logger logger;

  private static final String INIT_PARAM_WRAPPED_FILTER_CLASS = "WrappedFilterClass";
  
  @Override
  public void destroy()
  {
    wrappedFilter.destroy();
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
  {
    // The level is checked separately before and after delegating, so each dump is built only when
    // FINE is enabled at that moment.
    if (logger.isLoggable(Level.FINE))
    {
      logger.logp(Level.FINE, logger.getName(), filterName + ".doFilter", "Filter " + filterName + " invoked");
      logRequestInfo(request);
    }
    // If the wrapped filter throws, the exception propagates and the response is not logged.
    wrappedFilter.doFilter(request, response, chain);

    if (logger.isLoggable(Level.FINE))
    {
      // Logged after the wrapped filter returns, so the status and headers shown are those the
      // filter and the rest of the chain set.
      logResponseInfo(response);
    }
  }

  @Override
  public void init(FilterConfig config) throws ServletException
  {
    Environment env = (Environment) config.getServletContext().getAttribute(
        "cloud.environment");
    Logger l = env.getLogger();
    // Init messages use l; the per-request messages in doFilter use this separate filter logger.
    logger = env.getFilterLogger();

    try
    {
      filterName = config.getFilterName();

      String className = config.getInitParameter(INIT_PARAM_WRAPPED_FILTER_CLASS);

      // A missing class name fails init with a ServletException, which the catch below logs at
      // SEVERE and rethrows unchanged.
      if (className == null)
        throw new ServletException("Error initializing filter "
            + filterName + INIT_PARAM_WRAPPED_FILTER_CLASS + " Init Parameter was not specified");

      if (l.isLoggable(Level.INFO))
      {
        l.logp(Level.INFO, l.getName(), filterName + ".init", "Initializing filter " + filterName + " - Filter Class: " + className);
        logInitParams(config, l);
      }

      // The class needs a public no-argument constructor; a reflection failure or a
      // ClassCastException is wrapped in a ServletException below.
      wrappedFilter = (Filter) Class.forName(className).newInstance();
      wrappedFilter.init(config);

      if (l.isLoggable(Level.INFO))
      {
        l.logp(Level.INFO, l.getName(), filterName + ".init", "Filter " + wrappedFilter.getClass().getName() + " initialized");
      }
    }
    catch (Exception e)
    {
      l.logp(Level.SEVERE, l.getName(), filterName + ".init", "ERROR initializing filter " + filterName, e);
      // ServletExceptions keep their identity and other exceptions are wrapped, so init only
      // throws ServletException to the container.
      if(e instanceof ServletException)
        throw (ServletException) e;
      else
        throw new ServletException("Error initializing filter " + filterName, e);
      
    }
  }

  private void logInitParams(FilterConfig config, Logger l)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("Initialization Parameters: ");
    if(config != null)
    {
      // Each parameter, including WrappedFilterClass, is appended as name=value; with no
      // parameters only the prefix is logged.
      for (Enumeration names = config.getInitParameterNames(); names.hasMoreElements();)
      {
        String parName = (String)names.nextElement();
        sb.append(parName + "=" + config.getInitParameter(parName) + "; ");
      }
    }
    l.logp(Level.INFO, l.getName(), filterName + ".init", sb.toString());
  }

  private void logRequestInfo(ServletRequest request)
  {
    if (request instanceof HttpServletRequest)
    {
      HttpServletRequest httpRequest = (HttpServletRequest) request;

      StringBuilder sb = new StringBuilder();
      sb.append("HTTP Servlet Request Info\n");
      sb.append("Request Path Info: " + httpRequest.getPathInfo() + "\n");
      sb.append("Request Method:    " + httpRequest.getMethod() + "\n");
      sb.append("Request Headers: \n");
      String headerName, headerValue;
      Enumeration enm;
      // A header with several values produces one line per value.
      for (enm = httpRequest.getHeaderNames(); enm.hasMoreElements();)
      {
        headerName = (String) enm.nextElement();
        Enumeration enmVals = httpRequest.getHeaders(headerName);
        while (enmVals.hasMoreElements())
        {
          headerValue = (String) enmVals.nextElement();
          // Credentials are not written to the log.
          if ("authorization".equalsIgnoreCase(headerName))
            headerValue = "****";
          sb.append("   " + headerName + "=" + headerValue + "\n");
        }
      }
      logger.logp(Level.FINE, logger.getName(), filterName + ".doFilter", sb.toString());
    }
  }

  private void logResponseInfo(ServletResponse response)
  {
    if (response instanceof HttpServletResponse)
    {
      HttpServletResponse httpResponse = (HttpServletResponse) response;
      StringBuilder sb = new StringBuilder();
      sb.append("HTTP Servlet Response Info\n");
      sb.append("Response Status:  " + httpResponse.getStatus() + "\n");
      sb.append("Response Headers: \n");
      String headerName, headerValue;
      // A response returns its header names as a collection, unlike the request's enumeration,
      // hence the iterators here.
      for (Iterator iter = httpResponse.getHeaderNames().iterator(); iter.hasNext();)
      {
        headerName = (String) iter.next();
        for (Iterator iterVals = httpResponse.getHeaders(headerName).iterator(); iterVals.hasNext();)
        {
          headerValue = (String) iterVals.next();
          sb.append("   " + headerName + "=" + headerValue + "\n");
        }
      }
      logger.logp(Level.FINE, logger.getName(), filterName + ".doFilter", sb.toString());
    }
  }

}
