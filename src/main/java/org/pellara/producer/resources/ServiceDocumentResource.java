package org.pellara.producer.resources;

import com.ellefen.cloudservice.servlets.ThreadLocalContext;

import jakarta.servlet.ServletContext;

import java.io.StringWriter;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Providers;

import org.odata4j.core.ODataConstants;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.format.FormatWriter;
import org.odata4j.format.FormatWriterFactory;
import org.odata4j.producer.ODataProducer;

@Path("{datasource}")
public class ServiceDocumentResource extends BaseResource {

  @GET
  @Produces({
      "application/xml;charset=utf-8",
      "text/javascript;charset=utf-8",
      "application/json;charset=utf-8",
      "application/atom+xml;charset=utf-8",
      "application/atomsvc+xml;charset=utf-8"
  })
  public Response getServiceDocument(
      @Context HttpHeaders headers, @Context UriInfo uriInfo,
      @Context Providers providers,
      @Context SecurityContext sc,
      @Context ServletContext servletContext,
      @QueryParam("$format") String format,
      @QueryParam("$callback") String callback,
      @PathParam("datasource") String datasource) {

    boolean success = false;

    // Set up the thread-local request context.
    ThreadLocalContext context = getInitializedThreadLocalContext(servletContext, "[odata_api][getServiceDocument]");

    // Capture CPU time for operation metrics.
    long cpuStart = context.threadBean.getCurrentThreadCpuTime();

    // Initialize the response object for logging if enabled.
    Response response = null;

    try {

      // Establish the session.
      establishSession(context, uriInfo, headers, sc, servletContext, datasource, null, null);

      String clientIp = context.getStringAttribute("cloud.clientip");
      context.runtime.metrics.record(clientIp, false);

      // Reuse the session's producer, creating one if needed.
      ODataProducer dataProducer = getSessionProducer(context, providers);

      // get data
      EdmDataServices metadata = dataProducer.getMetadata();

      StringWriter sw = new StringWriter();
      List<MediaType> acceptTypes = headers.getAcceptableMediaTypes();
      // The writer is chosen from the Accept headers, $format and $callback; its links start at
      // the data source's service root.
      FormatWriter<EdmDataServices> fw = FormatWriterFactory.getFormatWriter(EdmDataServices.class, acceptTypes, format, callback);
      fw.write(ServiceRoot.of(uriInfo, datasource), sw, metadata);

      response = Response.ok(sw.toString(), fw.getContentType())
          .header("DataServiceVersion", ODataConstants.DATA_SERVICE_VERSION_HEADER)
          .cookie(getResponseCookies(context))
          .build();

      // Set only after the response is built, so any earlier exception leaves success false and
      // response null when the finally block logs it.
      success = true;

      return response;
    } finally {

      // Capture CPU usage to track API cost.
      long cpuEnd = context.threadBean.getCurrentThreadCpuTime();
      // Charged even when the request throws. The start time was taken before session setup, so
      // setup cost is included.
      context.runtime.metrics.record(cpuEnd - cpuStart, 0, 0, 0, 0);

      // Log API request/response details to logs.
      if (context.isInfo()) {

        // Indicate whether successful and set query parameters for logging.
        context.addResultSinceStart(success);
        context.appendField("datasource", datasource);
        if (format != null)
          context.appendField("format", format);
        if (callback != null)
          context.appendField("callback", callback);


        // Include the response data for logging.
        describeResponse(context, response);

        describeRequestHeaders(context, headers);

        // Data source metrics are written only at fine level and when a model data source exists.
        if (modelDataSource != null && context.isFine()) {
          modelDataSource.describe(context);
        }

        // Write log entry.
        context.logInfo();
      }

      // Runs on every path, including exceptions, and passes the outcome so the session is closed
      // either way.
      closeSession(context, success);
    }
  }

}
