/*
 * Servlet filter that lets a request through only if its originating IP passes the whitelist check
 * for the resource type configured in init. The check is skipped when the environment is in local
 * mode, when the request carries a valid token header, or when the cache manager is not active.
 * While the check runs, the client address sits on the thread-local filter context, and the
 * finally block takes it off again. A ServiceException becomes an HTTP 500 JSON error, and
 * afterwards any attributes left on a severe context are logged.
 */
package com.ellefen.cloudservice.util;

import com.ellefen.cloudservice.api.admin.ipFiltering.IpFilterResourceType;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.whitelist.ClientAddress;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IPWhiteListFilter implements Filter 
{
  private static final String INIT_PARAM_RESOURCE_LEVEL = "RESOURCE_LEVEL";
  private static final String ERROR_INITIALIZING_FILTER = "Error initializing filter ";
  private String            filterName    = "Unknown";
  private Environment       env;
  private Logger            logger;
  private TokenHeaders      tokenUtility;
  private IpFilterResourceType ipWhiteListResourceType;

  /*
   * (non-Javadoc)
   * @see jakarta.servlet.Filter#destroy()
   */
  @Override
  public void destroy()
  {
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
    final ThreadLocalContext context = env.filterContext( "[IPWhiteListFilter]" );
    HttpServletRequest       httpRequest = (HttpServletRequest) req;
    HttpServletResponse      httpResponse = (HttpServletResponse) resp;
    // A null tokenUtility counts as no token, so the whitelist check still applies.
    boolean hasTokenHeader = tokenUtility != null ? tokenUtility.hasValidToken(httpRequest) : false;
      
    try
    {
      // If any of the three conditions fails, the else branch passes the request on unchecked.
      if( !env.localMode && !hasTokenHeader && env.getCacheManager().isActive())
      {
        try {
            try {
                // The address goes on the same context that isAllowed receives. An
                // IllegalArgumentException from extracting or parsing the address leaves the
                // attribute unset.
                context.setAttribute("cloud.originating.ipaddress", ClientAddress.of(IpAccessChecker.extractOriginatingIp(httpRequest)));
            } catch (IllegalArgumentException notAnAddress) {
                // No IP address (X-Forwarded-For: unknown): isAllowed refuses the missing address while filtering is on.
            }
            int originatingPort = 0;
            // When isAllowed returns false, the chain is not called and the request stops here.
            // isAllowed is given the response, so it can write the refusal.
            if(IpAccessChecker.isAllowed(ipWhiteListResourceType,httpResponse, context)) {
                filterChain.doFilter( req, resp );
            } 
        } finally {
            // Runs even if the check or a later filter throws, so the address never stays on this
            // thread's context for the next request or for the stray-attribute check below.
            context.removeAttribute("cloud.originating.ipaddress");
        }
      }
      else
      {
        filterChain.doFilter( req, resp );
      }
    }
    catch( ServiceException se )
    {
      // There is an error running this task. Send http 500
      httpResponse.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
      httpResponse.setContentType( "application/json" );
      // The error is registered and the message is formatted with the same code and arguments, so
      // the JSON body matches the recorded error.
      env.getErrorManager().createError( 222206058, new Object[]{ se.getMessage() } );
      JsonErrorWriter.write( httpResponse.getWriter(), 222206058,
                             env.getErrorManager().formatMessage( 222206058, new Object[]{ se.getMessage() } ) );
    }

    //
    // Make sure we don't have any stray attributes attached to our thread local context.
    //
    if( context.getAttributeCount() > 0 && context.isSevere() )
    {
      // Reached whether or not the whitelist branch ran, and also after the error path.
      final String[] attribNames = context.getAttributeNames();

      if( attribNames.length > 0 )
      {
        context.beginMessage( "Found attributes attached to thread local context when there should be none" );
        // Each attribute is overwritten with its toString form before logSevere is called.
        for( String name : attribNames )
          context.setAttribute( name, context.getAttribute( name ).toString() );
        context.logSevere();
      }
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
    // The local logger shadows the field, so init failures go to the general environment logger,
    // not the filter logger.
    Logger logger = env.getLogger();
    
    //filter logger
    this.logger = env.getFilterLogger();
    tokenUtility = env.tokenHeaders;
    try
    {
      filterName = config.getFilterName();
      String restrictionLevel = config.getInitParameter(INIT_PARAM_RESOURCE_LEVEL);
      if(restrictionLevel == null) 
          throw new ServletException(
                  ERROR_INITIALIZING_FILTER + filterName + "INIT_PARAM_RESOURCE_LEVEL Init Parameter was not specified");
      // If valueOf throws for an unknown name, the generic catch below wraps the exception.
      ipWhiteListResourceType = IpFilterResourceType.valueOf(restrictionLevel);
      if (ipWhiteListResourceType==null) {
        throw new ServletException(
                ERROR_INITIALIZING_FILTER + filterName + "INIT_PARAM_RESOURCE_LEVEL Init Parameter was not correct");
      }
    }
    catch( ServletException se ) {
      logger.logp( Level.SEVERE, logger.getName(), filterName + ".init", "ERROR initializing filter " + filterName, se );
      throw se;
    }
    catch( Exception e )
    {
      logger.logp( Level.SEVERE, logger.getName(), filterName + ".init", "ERROR initializing filter " + filterName, e );
      throw new ServletException(ERROR_INITIALIZING_FILTER + filterName, e);
    }
  }

}
