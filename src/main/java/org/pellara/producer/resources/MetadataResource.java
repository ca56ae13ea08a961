/*
 * Serves GET on a data source's $metadata. It sets up the context and session, takes the
 * producer's EDM model and writes it as EDMX XML. Unlike the entity resources, the format is fixed
 * and Accept and $format play no part. CPU time, logging and closing the session happen in
 * finally, whatever the outcome.
 */
package org.pellara.producer.resources;

import com.ellefen.cloudservice.servlets.ThreadLocalContext;

import jakarta.servlet.ServletContext;

import java.io.StringWriter;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Providers;

import org.odata4j.core.ODataConstants;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.format.xml.EdmxFormatWriter;
import org.odata4j.producer.ODataProducer;

/**
 * The metadata document (EDMX) of a data source's service.
 */
@Path("{datasource}/$metadata")
public class MetadataResource extends BaseResource {

  /**
   * JAX-RS ranks a template with more literal characters first, so a request for $metadata reaches
   * this method rather than the entity set path, whose name pattern would also match it.
   */
  @GET
  @Produces(ODataConstants.APPLICATION_XML_CHARSET_UTF8)
  public Response getMetadata(
      @Context HttpHeaders headers, @Context UriInfo uriInfo,
      @Context Providers providers,
      @Context SecurityContext sc,
      @Context ServletContext servletContext,
      @PathParam("datasource") String datasource) {

    boolean success = false;
    ThreadLocalContext context = getInitializedThreadLocalContext(servletContext, "[odata_api][getMetadata]");
    long cpuStart = context.threadBean.getCurrentThreadCpuTime();
    Response response = null;

    try {
      establishSession(context, uriInfo, headers, sc, servletContext, datasource, null, null);
      context.runtime.metrics.record(context.getStringAttribute("cloud.clientip"), false);

      ODataProducer dataProducer = getSessionProducer(context, providers);

      EdmDataServices metadata = dataProducer.getMetadata();

      StringWriter sw = new StringWriter();
      EdmxFormatWriter.write(metadata, sw);

      // The content type is always application/xml, the only value in @Produces.
      response = Response.ok(sw.toString(), ODataConstants.APPLICATION_XML_CHARSET_UTF8)
          .header("DataServiceVersion", ODataConstants.DATA_SERVICE_VERSION_HEADER)
          .cookie(getResponseCookies(context))
          .build();
      success = true;
      return response;
    } finally {
      context.runtime.metrics.record(context.threadBean.getCurrentThreadCpuTime() - cpuStart, 0, 0, 0, 0);
      // Only the data source is logged here; there is no entity set.
      if (context.isInfo()) {
        context.addResultSinceStart(success);
        context.appendField("datasource", datasource);
        describeResponse(context, response);
        describeRequestHeaders(context, headers);
        context.logInfo();
      }
      closeSession(context, success);
    }
  }
}
