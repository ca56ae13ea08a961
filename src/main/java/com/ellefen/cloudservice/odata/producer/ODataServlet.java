/*
 * Connects the servlet container to one Jersey 1 WebApplication. init builds a ResourceConfig from
 * the named Application class and the servlet's init parameters, then initiates Jersey once.
 * service turns each request into a ContainerRequest, and Jersey writes the status, headers and
 * body straight into the servlet response through a ContainerResponseWriter. The application field
 * is set once in init and is then read by every request thread; destroy releases it.
 */
package com.ellefen.cloudservice.odata.producer;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;

import com.sun.jersey.api.core.ApplicationAdapter;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.core.header.InBoundHeaders;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.container.ContainerResponseWriter;
import com.sun.jersey.spi.container.WebApplication;
import com.sun.jersey.spi.container.WebApplicationFactory;
import com.sun.jersey.spi.inject.SingletonTypeInjectableProvider;

/**
 * Runs a JAX-RS 1.1 (javax.ws.rs) application on Jersey 1 inside the server's servlet container
 * (jakarta.servlet): each request goes to Jersey with its method, URI (the base is the servlet's
 * path), headers and body, and Jersey's answer goes back as the response. The init parameter
 * javax.ws.rs.Application names the application; the others are properties of its ResourceConfig.
 * Resources take the servlet context with @Context jakarta.servlet.ServletContext.
 */
public class ODataServlet extends HttpServlet {
  private static final String APPLICATION_PARAM = "javax.ws.rs.Application";

  private WebApplication application;

  @Override
  public void init() throws ServletException {
    try {
      // The class named by the parameter is loaded and built through its no-argument constructor.
      // Any reflective failure is wrapped in a ServletException, so the servlet does not go into
      // service.
      Application app = (Application) Class.forName(getInitParameter(APPLICATION_PARAM)).getDeclaredConstructor().newInstance();
      ResourceConfig config = new ApplicationAdapter(app);
      // Every init parameter becomes a ResourceConfig property, including javax.ws.rs.Application
      // itself. This is how ODataApplication's ProducerProvider receives the factory name.
      for (String name : Collections.list(getInitParameterNames())) {
        config.getProperties().put(name, getInitParameter(name));
      }
      // The empty body makes an anonymous subclass, which the abstract Jersey provider class
      // requires. It hands the same ServletContext to every @Context injection of that type.
      config.getSingletons().add(new SingletonTypeInjectableProvider<Context, ServletContext>(ServletContext.class, getServletContext()) {
      });
      // With WADL turned off, Jersey serves no generated description of the resources.
      config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
      // The config must be complete before initiate, because Jersey reads its classes, singletons,
      // properties and features at that point.
      application = WebApplicationFactory.createWebApplication();
      application.initiate(config);
    } catch (ReflectiveOperationException e) {
      throw new ServletException(e);
    }
  }

  @Override
  protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    String url = req.getRequestURL().toString();
    // the servlet's path is the base, or the root for a servlet mapped to a path of its own
    String root = url.substring(0, url.length() - req.getRequestURI().length()) + req.getContextPath();
    URI base = URI.create(root + (req.getPathInfo() == null ? "" : req.getServletPath()) + "/");
    // getRequestURL leaves out the query string, so it is added back here for Jersey's query
    // parameters.
    URI uri = URI.create(req.getQueryString() == null ? url : url + "?" + req.getQueryString());
    InBoundHeaders headers = new InBoundHeaders();
    // A header that arrives several times is added once per value, so Jersey sees all of them.
    for (String name : Collections.list(req.getHeaderNames())) {
      for (String value : Collections.list(req.getHeaders(name))) {
        headers.add(name, value);
      }
    }
    ContainerRequest request = new ContainerRequest(application, req.getMethod(), base, uri, headers, req.getInputStream());
    // handleRequest runs on this thread, and the response is complete once it returns.
    application.handleRequest(request, new ContainerResponseWriter() {
      @Override
      public OutputStream writeStatusAndHeaders(long contentLength, ContainerResponse response) throws IOException {
        resp.setStatus(response.getStatus());
        for (Map.Entry<String, List<Object>> header : response.getHttpHeaders().entrySet()) {
          for (Object value : header.getValue()) {
            // getHeaderValue turns each header object into its string form.
            resp.addHeader(header.getKey(), ContainerResponse.getHeaderValue(value));
          }
        }
        return resp.getOutputStream();
      }

      @Override
      public void finish() {
      }
    });
  }

  @Override
  public void destroy() {
    // application stays null when init failed before creating it.
    if (application != null) {
      application.destroy();
    }
  }
}
