/*
 * ODataResourceProcessor is built with this object and reaches back through the package-private
 * accessors for the context, the model and the connection; it also adds its totals to cpuTime and
 * waitTime. Olingo calls init before the read and error methods, which then serialize with the
 * stored OData and ServiceMetadata. attachContext can replace the context passed at construction,
 * and getModel and getConnection read whichever context is current. finishRequest writes the
 * method, path, status and host into a context's log fields once the answer is set.
 */
package com.ellefen.cloudservice.odata.jdbc;

import com.ellefen.cloudservice.odata.model.ServiceModel;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.Connection;

import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.commons.api.http.HttpHeader;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataLibraryException;
import org.apache.olingo.server.api.ODataResponse;
import org.apache.olingo.server.api.ODataServerError;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.api.processor.ErrorProcessor;
import org.apache.olingo.server.api.processor.MetadataProcessor;
import org.apache.olingo.server.api.processor.ServiceDocumentProcessor;
import org.apache.olingo.server.api.serializer.SerializerResult;
import org.apache.olingo.server.api.uri.UriInfo;

/**
 * One request of JdbcServlet: the processor of the service document, the metadata document and
 * the errors that Olingo's handler answers, and what the request's processors share: its
 * context, whose runtime is the session (its service and data source connection), the CPU and
 * database time they took and whether the request succeeded.
 */
public class ODataRequest implements ServiceDocumentProcessor, MetadataProcessor, ErrorProcessor
{
  private final HttpServletRequest request;
  private final HttpServletResponse response;
  private final String hostName;
  /**
   * The field is not final: attachContext swaps it, and every later getModel, getConnection and
   * CPU reading uses the new context.
   */
  private ThreadLocalContext ctxt;
  private OData odata;
  private ServiceMetadata serviceMetadata;

  /** CPU time of the processors in nanoseconds. */
  long cpuTime;
  /** Time the database statements took in milliseconds. */
  long waitTime;
  /** False once the request is answered with an error. */
  boolean success = true;

  public ODataRequest(ThreadLocalContext ctxt, HttpServletRequest request, HttpServletResponse response, String hostName)
  {
    this.ctxt = ctxt;
    this.request = request;
    this.response = response;
    this.hostName = hostName;
  }

  /**
   * The context the processors run in.
   */
  void attachContext(ThreadLocalContext ctxt)
  {
    this.ctxt = ctxt;
  }

  ThreadLocalContext getContext()
  {
    return ctxt;
  }

  /**
   * The model of the session's service.
   */
  ServiceModel getModel()
  {
    // The cast requires the runtime's service to be an ODataService. The model comes from that
    // service, not from Olingo's ServiceMetadata.
    return ((ODataService) ctxt.runtime.getService()).getModel();
  }

  /**
   * The session's connection to its data source.
   */
  Connection getConnection() throws ServiceException
  {
    // Every statement of ODataResourceProcessor gets its connection here, through withConnection,
    // using the context current at that moment.
    return ctxt.runtime.openConnection(ctxt);
  }

  @Override
  public void init(OData odata, ServiceMetadata serviceMetadata)
  {
    // Olingo calls this before any process method; until then odata is null, and the methods below
    // would fail.
    this.odata = odata;
    this.serviceMetadata = serviceMetadata;
  }

  @Override
  public void readServiceDocument(org.apache.olingo.server.api.ODataRequest request, ODataResponse response, UriInfo uriInfo,
      ContentType format) throws ODataLibraryException
  {
    answer(response, odata.createSerializer(format).serviceDocument(serviceMetadata, request.getRawBaseUri()), format);
  }

  @Override
  public void readMetadata(org.apache.olingo.server.api.ODataRequest request, ODataResponse response, UriInfo uriInfo,
      ContentType format) throws ODataLibraryException
  {
    answer(response, odata.createSerializer(format).metadataDocument(serviceMetadata), format);
  }

  private static void answer(ODataResponse response, SerializerResult result, ContentType format)
  {
    // Answers status 200 with the requested format's content type; the service document and the
    // metadata document both use this.
    response.setContent(result.getContent());
    response.setStatusCode(HttpStatusCode.OK.getStatusCode());
    response.setHeader(HttpHeader.CONTENT_TYPE, format.toContentTypeString());
  }

  /**
   * The OData error document, in the request's format.
   */
  @Override
  public void processError(org.apache.olingo.server.api.ODataRequest request, ODataResponse response, ODataServerError serverError,
      ContentType format)
  {
    // This is set first, so the request counts as failed even when writing the error document
    // fails.
    success = false;
    try
    {
      response.setContent(odata.createSerializer(format).error(serverError).getContent());
      response.setHeader(HttpHeader.CONTENT_TYPE, format.toContentTypeString());
    }
    catch (ODataLibraryException e)
    {
      // The status alone then tells the client.
    }
    // The status is set after the try, so the server error's status is sent whether or not the
    // body could be serialized.
    response.setStatusCode(serverError.getStatusCode());
  }

  /**
   * Adds the request to the context's log message.
   */
  void finishRequest(ThreadLocalContext ctxt)
  {
    // This reads the servlet response's status at the time of the call, so it must run after the
    // answer is written to log the final status. It logs into the context it is given, which need
    // not be the field ctxt.
    ctxt.appendField("method", request.getMethod());
    ctxt.appendField("path", request.getPathInfo());
    ctxt.appendField("status", response.getStatus());
    ctxt.appendField("host", hostName);
  }
}
