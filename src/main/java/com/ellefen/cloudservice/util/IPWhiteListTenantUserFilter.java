/*
 * Servlet filter that checks the caller's IP against the whitelist scoped to the authenticated
 * principal's tenant and user. It reads an AuthPrincipal from the thread-local context, using the
 * attribute key of the resource type set in init. It then passes the principal's tenant id and
 * login id to the five-argument IpAccessChecker.isAllowed, and the chain runs only if that returns
 * true. A ServletException or ServiceException is turned into an HTTP 500 JSON error.
 */
package com.ellefen.cloudservice.util;

import com.ellefen.cloudservice.api.admin.ipFiltering.IpFilterResourceType;
import com.ellefen.cloudservice.plugins.auth.AuthPrincipal;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks the caller's IP against the whitelist for the tenant and user of the principal. A request
 * that IPWhiteListFilter let through unchecked (a valid token header) passes.
 */
public class IPWhiteListTenantUserFilter implements Filter 
{
  private static final String INIT_PARAM_RESOURCE_LEVEL = "RESOURCE_LEVEL";
  private String            filterName    = "Unknown";
  private Environment       env;
  private Logger            logger;
  private IpFilterResourceType ipWhiteListResourceType;

  /*
   * (non-Javadoc)
   * @see jakarta.servlet.Filter#destroy()
   */
  @Override
  public void destroy()
  {
    // Called on destroy, balancing the Environment.getInstance call made in init.
    Environment.release();
  }

  /*
   * (non-Javadoc)
   * @see jakarta.servlet.Filter#doFilter(jakarta.servlet.ServletRequest, jakarta.servlet.ServletResponse, jakarta.servlet.FilterChain)
   */
  @Override
  public void doFilter( ServletRequest req, ServletResponse resp, FilterChain filterChain ) throws IOException,
    ServletException
  {
    final ThreadLocalContext context = env.filterContext( "[IPWhiteListTenantUserFilter]" );
    HttpServletResponse      httpResponse = (HttpServletResponse) resp;
    try
    {
      // Precondition: earlier processing must have stored an AuthPrincipal under this key. A
      // missing principal makes the next line throw a NullPointerException, which the catch does
      // not handle.
      AuthPrincipal principal = (AuthPrincipal) context.getAttribute(ipWhiteListResourceType.getAttributeKey());
      long tenantId = principal.getTenantId();
      // The login id is what goes to isAllowed as the user id.
      long userId = principal.getLoginId();
      if (IpAccessChecker.isAllowed(ipWhiteListResourceType, httpResponse, context, tenantId, userId)) { 
          // The try also covers this call, so a ServletException thrown further down the chain is
          // reported as a 500 here.
          filterChain.doFilter( req, resp );
      } 
    }
    catch( ServletException  | ServiceException e ) {
      // There is an error running this task. Send http 500
      httpResponse.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
      httpResponse.setContentType( "application/json" );
      // Unlike IPWhiteListFilter, this path only formats the message and does not call createError
      // first.
      JsonErrorWriter.write( httpResponse.getWriter(), 222206058,
                             env.getErrorManager().formatMessage( 222206058, new Object[]{ e.getMessage() } ) );
    }

  }

  /*
   * (non-Javadoc)
   * @see jakarta.servlet.Filter#init(jakarta.servlet.FilterConfig)
   */
  @Override
  public void init( FilterConfig config ) throws ServletException
  {
    env    = Environment.getInstance();
    Logger logger = env.getLogger();
    
    //filter logger
    this.logger = env.getFilterLogger();
    try
    {
      filterName = config.getFilterName();
      String restrictionLevel = config.getInitParameter(INIT_PARAM_RESOURCE_LEVEL);
      if(restrictionLevel == null) 
          throw new ServletException(
                  "Error initializing filter " + filterName + "INIT_PARAM_RESOURCE_LEVEL Init Parameter was not specified");
      // If valueOf throws, the catch below wraps the exception in a ServletException.
      ipWhiteListResourceType = IpFilterResourceType.valueOf(restrictionLevel);
      if (ipWhiteListResourceType==null) {
        throw new ServletException(
                "Error initializing filter " + filterName + "INIT_PARAM_RESOURCE_LEVEL Init Parameter was not correct");
      }
    }
    catch( Exception e )
    {
      logger.logp( Level.SEVERE, logger.getName(), filterName + ".init", "ERROR initializing filter " + filterName, e );
      // A ServletException built above is rethrown as is, so its specific message survives. Any
      // other exception is wrapped, so init fails only with a ServletException.
      if (e instanceof ServletException)
          throw (ServletException) e;
      throw new ServletException("Error initializing filter " + filterName, e);
    }
  }

}
