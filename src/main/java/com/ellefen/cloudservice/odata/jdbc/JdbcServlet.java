/*
 * Serves OData v4 requests with Apache Olingo, using the runtime session found in the current
 * thread's context. Each request reuses the ODataService cached in that session, or builds one
 * from a model chosen by whether the request is local, and hands the wrapped request and response
 * to an Olingo handler. Byte counters around both streams, the thread's CPU time, and the timings
 * kept by ODataRequest feed the session's metrics once the request ends. HandleException turns
 * failures into an OData error document in JSON or XML. After every request the context's runtime
 * is reset to the environment's system context.
 */
package com.ellefen.cloudservice.odata.jdbc;

import com.ellefen.cloudservice.odata.model.ModelManager;
import com.ellefen.cloudservice.odata.model.ServiceModel;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.RequestSession;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ServiceSource;
import com.ellefen.cloudservice.servlets.SessionManager;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.util.DateFormats;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.olingo.commons.api.ex.ODataError;
import org.apache.olingo.commons.api.ex.ODataErrorDetail;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataHttpHandler;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.api.serializer.SerializerException;
import org.apache.olingo.server.core.serializer.json.ODataErrorSerializer;

/**
 * Implements the OData v4 servlet
 */
public class JdbcServlet extends HttpServlet
{
  private static final long serialVersionUID = 1L;
  /**
   * Set by initialize and cleared in destroy after the shared environment is released.
   */
  private Environment environment;
  private SessionManager sessionManager;
  /**
   * Created once per servlet in initialize; it supplies the model whenever a session has no cached
   * service.
   */
  private ModelManager modelManager;
  /**
   * Local host name, or "unknown" when it cannot be resolved; it is passed to each ODataRequest.
   */
  private String hostName;

  /**
   * Gets initial data for the OData Service from the environment configuration.
   * 
   * @param config -
   *          Servlet configuration
   * @throws ServletException
   */
  @Override
  public void init(ServletConfig config) throws ServletException
  {
    // The environment obtained here is released in destroy.
    environment = Environment.getInstance();
    initialize(environment);
  }
  
  /**
   * Initialize the servlet. This method is the main initialization method.
   * 
   * @param environment the environment to use.
   */
  public void initialize(Environment environment)
  {
    // Saved data.
    this.environment = environment;
    // Kept so persistent sessions can be released at the end of each request.
    this.sessionManager = environment.getSessionManager();
    
    // Create and initialize model manager.
    modelManager = new ModelManager(environment);
    
    try
    {
      // Resolved once at initialization; a lookup failure falls back to "unknown" instead of
      // failing init.
      hostName = InetAddress.getLocalHost().getHostName();
    }
    catch (UnknownHostException e)
    {
      hostName = "unknown";
    }
  }

  @Override
  public void destroy()
  {
    // Release the environment.
    Environment.release();
    this.environment = null;
  }

  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    // The thread's context keeps the session that the OData AuthenticationFilter set up.
    ThreadLocalContext ctxt = environment.prepareContext("[odata4_api]", Environment.getThreadLocalContext().runtime, null);
    
    // CPU time of the thread at request start.
    long startTime = ctxt.threadBean.getCurrentThreadCpuTime();
    // Get request start time
    long requestStartTime = DateFormats.currentTimeMillis;

    // Set by the authentication filter only when the client address was known, so this may be
    // null; it is still passed to the metrics.
    final String clientIP = ctxt.getStringAttribute("cloud.clientip");

    // Created before the try so the finally block can read its cpuTime, waitTime and success even
    // when setup fails.
    ODataRequest odRequest = new ODataRequest(ctxt, request, response, hostName);
    // These stay null if an exception comes before they are built, and the finally block then
    // records zero bytes.
    RequestBodyCounter requestBodyContainer = null;
    ResponseBodyCounter responseBodyContainer = null;
    boolean success = false;

    try
    {
      odRequest.attachContext(ctxt);
      
      // Attach request to metrics.
      ctxt.runtime.metrics.record(clientIP, false);

      // Get the service cached in the session.
      RequestSession session = ctxt.runtime;
      // The service is cached on the session, so the model lookup and service creation below run
      // only while the session holds no service.
      ODataService service = (ODataService) session.getService();
      if (service == null)
      {
        // Lookup a model.
        ServiceModel model = null;
        // Local requests take the local model; other requests take the model of the session's
        // service source, falling back to an empty model when getModel returns null.
        if (session.getRequestInfo().isLocal())
        {
          // Local requests do not use sources.
          model = modelManager.getLocalModel(ctxt);
        }
        else
        {
          // Requests with sources.
          ServiceSource source = session.getServiceSource();
          model = modelManager.getModel(ctxt, source);
          if (model == null)
          {
            // Service source is incompatible with model, create empty model.
            model = modelManager.createEmptyModel(ctxt);
          }
        }

        // Save model and service to the session.
        service = ODataService.forModel(model).create(ctxt);
        session.setService(service);
      }

      OData odata = OData.newInstance();
      // Service metadata is rebuilt from the cached service on every request, with an empty list
      // of references to other schemas.
      ServiceMetadata edm = odata.createServiceMetadata(service, new ArrayList<>());
      ODataHttpHandler handler = odata.createHandler(edm);
      // With split 1 the first path segment below the servlet mapping belongs to the service root,
      // the same segment the authentication filter takes as the data source name; for a path info
      // of /sales/Orders the OData resource path is Orders.
      handler.setSplit(1);
      // The ODataRequest is registered as a handler component alongside the ODataResourceProcessor
      // built on it.
      handler.register(odRequest);
      handler.register(new ODataResourceProcessor(odRequest));

      // The counters wrap the servlet streams so the bytes Olingo reads and writes can be
      // recorded; the request wrapper also receives the external host name.
      requestBodyContainer = new RequestBodyCounter(ctxt, request, environment.getExternalHostName());
      responseBodyContainer = new ResponseBodyCounter(ctxt, response);

      handler.process(requestBodyContainer, responseBodyContainer);

      // Set only when Olingo's processing returned without throwing; the finally block combines it
      // with odRequest.success.
      success = true;
    }
    catch (RuntimeException e)
    {
      handleException(ctxt, request, response, e);
    }
    catch (Exception e)
    {
      handleException(ctxt, request, response, e);
    }
    finally
    {
      // Runs for success and failure alike; the CPU usage is the thread's delta since service
      // began.
      long usage = ctxt.threadBean.getCurrentThreadCpuTime() - startTime;
      long bytesIn = requestBodyContainer != null ? requestBodyContainer.getByteCount() : 0;
      long bytesOut = responseBodyContainer != null ? responseBodyContainer.getByteCount() : 0; 
      ctxt.runtime.metrics.record(usage, bytesIn, bytesOut, odRequest.cpuTime, odRequest.waitTime);

      // Release persistent sessions to the session manager.
      if(ctxt.runtime.isPersistent())
        sessionManager.releaseSession(ctxt.runtime);
      
      // The result line is built only at info level, and the success it reports is true only when
      // processing finished and the ODataRequest itself reports success.
      if (ctxt.isInfo())
      {
        if (success)
          success = odRequest.success;
        ctxt.addResultWithElapsed(success, requestStartTime);
        // Zero counts, including the case where the counters were never created, are left out of
        // the log line.
        if (bytesIn != 0)
          ctxt.appendField("bytesIn", bytesIn);
        if (bytesOut != 0)
          ctxt.appendField("bytesOut", bytesOut);
        odRequest.finishRequest(ctxt);
        ctxt.logInfo();
      }

      // Reset the context to the default session.
      ctxt.runtime = environment.systemContext;
    }
  }

  /**
   * Writes an OData error for any failure in service. A ServiceException of error type 1 becomes
   * 400 with its error code and is not logged, while any other exception becomes 500, with a
   * ServiceException still supplying its code. A failure while writing the error is logged at
   * config level and rethrown as a ServletException.
   */
  private void handleException(
		  ThreadLocalContext ctxt,
		  HttpServletRequest request, HttpServletResponse response, 
		  Exception e)
	throws ServletException
  {
    try
    {
      // Set HTTP status code.
      boolean logException = true;
      int httpStatusCode = HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode();
      String errorCode = null;
      if (e instanceof ServiceException)
      {
        ServiceException se = (ServiceException) e;
        errorCode = Integer.toString(se.getErrorCode());
        if (se.getErrorType() == 1)
        {
          httpStatusCode = HttpStatusCode.BAD_REQUEST.getStatusCode();
          logException = false;
        }
      }
      String msg = e.getMessage();
      // An exception without a message falls back to its toString, so the error message is never
      // null.
      if (msg == null)
        msg = e.toString();
      response.setStatus(httpStatusCode);
      response.setContentType(ContentType.APPLICATION_JSON.toContentTypeString());
      
      // Build ODataError object and response/exception.
      ODataError error = new ODataError();
      error.setMessage(msg);
      error.setCode(errorCode);
      
      // Determine Accept type of response.
      boolean isAcceptXml = false;
      String accept = request.getHeader("accept");
      // Only an Accept header equal to application/xml, ignoring case, selects XML; a list or a
      // value with parameters such as application/xml;q=0.9 gets JSON.
      if (accept != null && accept.equalsIgnoreCase("application/xml"))
        isAcceptXml = true;
      
      // Generate response.
      ServletOutputStream outs = response.getOutputStream();
      if (isAcceptXml)
        serializeErrorAsXml(error, outs);
      else
        serializeErrorAsJson(error, outs);
      outs.close();
      
      // Trace exception.
      if (logException && ctxt.isConfig())
      {
        ctxt.beginMessage("Error initializing odata4 request");
        ctxt.logConfigException(e);
      }
    }
    catch (Exception e1)
    {
      if (ctxt.isConfig())
      {
    	ctxt.beginMessage("Error while handling odata4 exception");
    	ctxt.logConfigException(e1);
      }
      throw new ServletException(e1);
    }
  }

  /**
   * Writes Olingo's standard JSON error document; closing the generator also closes the servlet
   * stream, because Jackson's AUTO_CLOSE_TARGET feature is on by default.
   */
  public static void serializeErrorAsJson(ODataError error, ServletOutputStream outs)
      throws IOException, SerializerException
  {
    JsonFactory factory = new JsonFactory();
    JsonGenerator json = factory.createGenerator(outs);
    ODataErrorSerializer serializer = new ODataErrorSerializer();

    serializer.writeErrorDocument(json, error);
    json.close();
  }

  static void serializeErrorAsXml(ODataError error, ServletOutputStream outs)
      throws XMLStreamException, FactoryConfigurationError, IOException
  {
    XMLOutputFactory factory = XMLOutputFactory.newInstance();
    XMLStreamWriter writer = factory.createXMLStreamWriter(outs, "UTF-8");
    writer.writeStartDocument("UTF-8", "1.0");
    writer.writeStartElement("error");
    // Declares the OData v4 metadata namespace as the default for the error element and its
    // children.
    writer.writeDefaultNamespace("http://docs.oasis-open.org/odata/ns/metadata");
    // String.valueOf turns a null code into the text null, so the top-level error always gets a
    // code element, while a detail skips it when its code is null.
    writeErrorDetails(String.valueOf(error.getCode()), error.getMessage(), error.getTarget(), writer);
    // A details element is written only for a non-empty detail list.
    if (error.getDetails() != null && !error.getDetails().isEmpty())
    {
      writer.writeStartElement("details");
      for (ODataErrorDetail detail : error.getDetails())
        writeErrorDetails(detail.getCode(), detail.getMessage(), detail.getTarget(), writer);
      writer.writeEndElement();
    }
    writer.writeEndElement();
    writer.writeEndDocument();
    writer.flush();
    writer.close();
    outs.close();
  }

  /**
   * Writes code, message and target in that order; code and target are omitted when null, while
   * message is always written.
   */
  private static void writeErrorDetails(String code, String message, String target, XMLStreamWriter writer) throws XMLStreamException
  {
    if (code != null)
    {
      writer.writeStartElement("code");
      writer.writeCharacters(code);
      writer.writeEndElement();
    }
    writer.writeStartElement("message");
    writer.writeCharacters(message);
    writer.writeEndElement();
    if (target != null)
    {
      writer.writeStartElement("target");
      writer.writeCharacters(target);
      writer.writeEndElement();
    }
  }
}
