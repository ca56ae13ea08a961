/*
 * Serves GET on one entity. After setting up the thread context and session, it parses the key
 * from the path and asks the session's producer for that entity with $expand and $select. The
 * entity is written in the negotiated format against the data source's service root. As in the
 * entity set resource, CPU time is recorded, the request is logged and the session is closed in
 * finally, whatever happened.
 */
package org.pellara.producer.resources;

import com.ellefen.cloudservice.servlets.ThreadLocalContext;

import jakarta.servlet.ServletContext;

import java.io.StringWriter;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Providers;

import org.odata4j.core.ODataConstants;
import org.odata4j.core.OEntityKey;
import org.odata4j.format.FormatWriter;
import org.odata4j.format.FormatWriterFactory;
import org.odata4j.producer.EntityQueryInfo;
import org.odata4j.producer.EntityResponse;
import org.odata4j.producer.ODataProducer;
import org.odata4j.producer.resources.OptionsQueryParser;

/**
 * One entity of an entity set of a data source's service, by its key.
 */
@Path("{datasource}/{entitySetName: [^/()]+?}{id: \\(.+?\\)}")
public class EntityRequestResource extends BaseResource {

  /**
   * The id group keeps its parentheses: for Orders(5), entitySetName is Orders and id is (5),
   * which is the form OEntityKey.parse reads after decodeID.
   */
  @GET
  @Produces({
      ODataConstants.APPLICATION_ATOM_XML_CHARSET_UTF8,
      ODataConstants.TEXT_JAVASCRIPT_CHARSET_UTF8,
      "application/json;charset=utf-8"
  })
  public Response getEntity(
      @Context HttpHeaders headers, @Context UriInfo uriInfo,
      @Context Providers providers,
      @Context SecurityContext sc,
      @Context ServletContext servletContext,
      @PathParam("datasource") String datasource,
      @PathParam("entitySetName") String entitySetName,
      @PathParam("id") String id,
      @QueryParam("$format") String format,
      @QueryParam("$callback") String callback,
      @QueryParam("$expand") String expand,
      @QueryParam("$select") String select) {

    boolean success = false;
    ThreadLocalContext context = getInitializedThreadLocalContext(servletContext, "[odata_api][getEntity]");
    long cpuStart = context.threadBean.getCurrentThreadCpuTime();
    Response response = null;

    try {
      establishSession(context, uriInfo, headers, sc, servletContext, datasource, null, null);
      context.runtime.metrics.record(context.getStringAttribute("cloud.clientip"), false);

      ODataProducer dataProducer = getSessionProducer(context, providers);

      EntityQueryInfo query = new EntityQueryInfo(null,
          OptionsQueryParser.parseCustomOptions(uriInfo),
          OptionsQueryParser.parseExpand(expand),
          OptionsQueryParser.parseSelect(select));
      // Both the set name and the key text are decoded before use. The key is parsed here, so a
      // malformed key fails before the producer is asked.
      EntityResponse entity = dataProducer.getEntity(decodeID(entitySetName), OEntityKey.parse(decodeID(id)), query);
      // A single entity counts as one; the count is set only after getEntity returned without
      // throwing.
      entitiesInResponse = 1;

      StringWriter sw = new StringWriter();
      FormatWriter<EntityResponse> fw = FormatWriterFactory.getFormatWriter(EntityResponse.class,
          headers.getAcceptableMediaTypes(), format, callback);
      fw.write(ServiceRoot.of(uriInfo, datasource), sw, entity);

      // The context's cookies go with the response, and the DataServiceVersion header is always
      // sent.
      response = Response.ok(sw.toString(), fw.getContentType())
          .header("DataServiceVersion", ODataConstants.DATA_SERVICE_VERSION_HEADER)
          .cookie(getResponseCookies(context))
          .build();
      success = true;
      return response;
    } finally {
      // Runs even when the key parse or the lookup throws, so a failed request still counts its
      // CPU time.
      context.runtime.metrics.record(context.threadBean.getCurrentThreadCpuTime() - cpuStart, 0, 0, 0, 0);
      if (context.isInfo()) {
        context.addResultSinceStart(success);
        context.appendField("datasource", datasource);
        context.appendField("entitySet", entitySetName);
        describeResponse(context, response);
        describeRequestHeaders(context, headers);
        context.logInfo();
      }
      // The session is closed after logging, and success tells it whether the entity was written.
      closeSession(context, success);
    }
  }
}
