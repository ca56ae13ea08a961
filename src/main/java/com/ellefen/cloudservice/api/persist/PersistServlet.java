/*
 * Serves POST requests on an internal persistence API. Each request must arrive on one of the
 * environment's internal ports and carry a header token equal to the persistence database's token;
 * its path is then mapped through PersistRoute to one handler object. Each handler reads a JSON
 * body or a header, checks session and data source where needed, and calls the persistence
 * manager, the message dispatcher or an internal log handler. A shared base class writes handler
 * failures back as an OData JSON error. doPost logs an outcome record in its finally block when
 * the context has config logging on, and initialize must have run first because it fills every
 * collaborator field.
 */
package com.ellefen.cloudservice.api.persist;

import com.ellefen.cloud.message.ContinuationToken;
import com.ellefen.cloudservice.api.persist.internal.InternalHandler;
import com.ellefen.cloudservice.api.persist.json.RequestAssureChunk;
import com.ellefen.cloudservice.api.persist.json.RequestCancelQuery;
import com.ellefen.cloudservice.api.persist.json.RequestFetchChunk;
import com.ellefen.cloudservice.api.internal.logs.DataSourceLogsHandler;
import com.ellefen.cloudservice.api.internal.logs.SystemLogsHandler;
import com.ellefen.cloudservice.odata.jdbc.JdbcServlet;
import com.ellefen.cloudservice.servlets.DataSourceManager;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ErrorManager;
import com.ellefen.cloudservice.servlets.PersistenceManager;
import com.ellefen.cloudservice.servlets.RowCounts;
import com.ellefen.cloudservice.servlets.SessionManager;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.servlets.messagequeue.MessageQueueDispatcher;
import com.ellefen.cloudservice.servlets.messagequeue.json.Message;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.olingo.commons.api.ex.ODataError;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.commons.api.http.HttpStatusCode;

public class PersistServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;

  private Environment environment;
  private PersistenceManager persistenceManager;
  private DataSourceManager persistenceDB;
  private ErrorManager errorManager;
  private SessionManager sessionManager;
  private MessageQueueDispatcher messageQueueManager;

  /**
   * Ports whose requests are accepted; doPost compares the request's local port with each entry,
   * so an empty array rejects every request with 403.
   */
  private int[] internalPorts;
  /**
   * Internal handlers keyed by lower-cased topic, created on the first request for a known topic
   * and then reused, so one instance serves all later requests for that topic.
   */
  private final Map<String, InternalHandler> internalRequestHandlerMap = new HashMap<String, InternalHandler>();

  /**
   * The three row headers are response headers filled by FetchChunkHandler from RowCounts; the
   * token and topic headers are read from incoming requests.
   */
  public static final String ROWS_AFFECTED_HEADER = "ddcloud-rows-affected";
  public static final String ROWS_INSERTED_HEADER = "ddcloud-rows-inserted";
  public static final String ROWS_FETCHED_HEADER = "ddcloud-rows-fetched";
  public static final String DAS_TOKEN_HEADER = "ddcloud-das-token";
  public static final String DAS_TOPIC_HEADER = "ddcloud-das-topic";

  // Topics
  public static final String FETCH_SYSTEM_LOGS = "fetch_system_logs";
  public static final String FETCH_DATASOURCE_LOGS = "fetch_datasource_logs";

  /**
   * Messages passed to sendError when a request is rejected before or instead of handling.
   */
  public static final String INVALID_URL = "Invalid URL";
  public static final String INVALID_PORT = "Invalid port";
  public static final String INVALID_AUTHORIZATION="Invalid authorization";
  public static final String MISSING_TOPIC="Missing topic";

  /**
   * Releases the shared Environment and drops this servlet's reference to it.
   */
  @Override
  public void destroy() {
    Environment.release();
    environment = null;
  }

  @Override
  public void init() throws ServletException {
    super.init();
    initialize(Environment.getInstance());
  }

  /**
   * Takes the Environment as a parameter, so a caller can supply one directly instead of going
   * through init; it copies out each collaborator doPost and the handlers use.
   */
  public void initialize(Environment environment) {
    this.environment = environment;
    this.persistenceManager = environment.getPersistenceManager();
    this.persistenceDB = environment.persistenceDB;
    this.errorManager = environment.getErrorManager();
    this.sessionManager = environment.getSessionManager();
    this.internalPorts = environment.internalPorts;
    // The environment keeps its dispatcher beside its queue manager. While it has none this stays
    // null, and MessageHandler then drops messages.
    this.messageQueueManager = environment.getMessageQueueDispatcher();
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    // The context is created before the try so the finally block can log even requests rejected by
    // the port, token or route checks.
    ThreadLocalContext c = environment.systemContext("[persist_api]");
    // Stays false for every early return and for any handler that does not set completed,
    // including a fetch that ends with 204 because no chunk stream came back.
    boolean success = false;
    RequestHandler handler = null;
    String pathInfo = null;
    // Declared outside the try so the finally block can log the port when no handler was created.
    int port = 0;

    try {
      boolean validPort = false;

      port = req.getLocalPort();

      // Linear scan of the allowed ports; for example, with ports {8081, 8082} and a local port of
      // 8082, the second entry matches and the loop stops.
      for (int i = 0; i < this.internalPorts.length; ++i) {
        if (this.internalPorts[i] == port) {
          validPort = true;
          break;
        }
      }

      if (validPort == false) {
        resp.sendError(HttpServletResponse.SC_FORBIDDEN, INVALID_PORT);
        return;
      }

      String token = req.getHeader(DAS_TOKEN_HEADER);

      // The expected token is read from the persistence database on each request; a missing header
      // or any mismatch gives 403 before the path is looked at.
      String e = persistenceDB.getDasToken();

      if (token == null || !token.equals(e)) {
        resp.sendError(HttpServletResponse.SC_FORBIDDEN, INVALID_AUTHORIZATION);
        return;
      }

      pathInfo = req.getPathInfo();

      // A null route means the path matched no known route, which is answered with 404.
      PersistRoute route = PersistRoute.fromPath(pathInfo);

      if (route == null) {
        resp.sendError(HttpServletResponse.SC_NOT_FOUND, INVALID_URL);
        return;
      }

      switch (route) {
        case INTERNAL_REQUEST:
          handler = new InternalRequestHandler(req, resp);
          break;

        case ASSURE_CHUNK:
          handler = new AssureChunkHandler(req, resp);
          break;

        case CANCEL_QUERY:
          handler = new CancelQueryHandler(req, resp);
          break;

        case FETCH_CHUNK:
          handler = new FetchChunkHandler(req, resp);
          break;

        case MESSAGE:
          handler = new MessageHandler(req, resp);
          break;

        default:
          // Should never happen
          resp.sendError(HttpServletResponse.SC_NOT_FOUND, INVALID_URL);
          return;
      }

      // Each handler catches its own exceptions and writes the error through handleError, so only
      // a ServletException raised there escapes from here.
      handler.process(c);

      success = handler.completed;
    } finally {
      // The status logged is whatever sendError or setStatus left on the response, whether the
      // request was rejected, failed or succeeded.
      if (c.isConfig()) {
        c.addResultSinceStart(success);
        c.appendField("statusCode", resp.getStatus());

        if (pathInfo != null) {
          c.appendField("pathInfo", pathInfo);
        }

        // A null handler means the request stopped at the port, token or route check, so the port
        // is logged in place of handler details.
        if (handler != null) {
          handler.logDetails(c);
        } else {
          c.appendField("port", port);
        }

        c.logConfig();
      }
    }
  }

  /**
   * Holds the request and response for one call; subclasses set completed only when their work
   * finished fully, and doPost reports that flag as the result.
   */
  private abstract class RequestHandler {
    final HttpServletRequest request;
    final HttpServletResponse response;

    boolean completed;

    RequestHandler(HttpServletRequest request, HttpServletResponse response) {
      this.request = request;
      this.response = response;
    }

    abstract void process(ThreadLocalContext c) throws ServletException;

    /**
     * Defaults to status 500 and a fault log; a ServiceException with code 222206054, 222206080 or
     * 222206012 becomes 400 and is not logged as a fault. For example, a ServiceException with
     * code 222206054 yields status 400, an error code of "222206054" and no log entry, while any
     * other exception yields 500 with a null code. A failure while writing the error is logged and
     * rethrown as ServletException.
     */
    void handleError(ThreadLocalContext c, Exception e) throws ServletException {
      try {
        boolean fault = true;
        int httpCode = HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode();
        String code = null;

        if (e instanceof ServiceException) {
          ServiceException se = (ServiceException) e;
          int serviceCode = se.getErrorCode();

          code = Integer.toString(serviceCode);

          if (serviceCode == 222206054 || serviceCode == 222206080
              || serviceCode == 222206012) {
            httpCode = HttpStatusCode.BAD_REQUEST.getStatusCode();
            fault = false;
          }
        }

        String message = e.getMessage();

        // Falls back to toString so the JSON error always carries a message.
        if (message == null) {
          message = e.toString();
        }

        response.setStatus(httpCode);
        response.setContentType(ContentType.APPLICATION_JSON.toContentTypeString());

        ODataError err = new ODataError();

        err.setMessage(message);
        err.setCode(code);

        ServletOutputStream os = response.getOutputStream();

        JdbcServlet.serializeErrorAsJson(err, os);
        os.close();

        if (fault && c.isConfig()) {
          c.beginMessage("Error handling distributed persistence file request");
          c.logConfigException(e);
        }
      } catch (Exception e2) {
        if (c.isConfig()) {
          c.beginMessage("Error while handling odata4 exception");
          c.logConfigException(e2);
        }

        throw new ServletException(e2);
      }
    }

    void logDetails(ThreadLocalContext c) {
    }

    /**
     * Borrows an ObjectMapper from the pool for the context's runtime and returns it in the
     * finally block, so a parse failure still releases the mapper.
     */
    protected <T> T readBody(ThreadLocalContext c, Class<T> clazz) throws ServiceException, IOException {
      ObjectMapper om = environment.mapperPool.acquireMapper(c.runtime);

      try {
        return om.readValue(request.getInputStream(), clazz);
      } finally {
        environment.mapperPool.releaseMapper(om, c.runtime);
      }
    }
  }

  /**
   * Cancels a running query named by session and execution ids from the JSON body.
   */
  private class CancelQueryHandler extends RequestHandler {
    RequestCancelQuery body;

    CancelQueryHandler(HttpServletRequest request, HttpServletResponse response) {
      super(request, response);
    }

    @Override
    void process(ThreadLocalContext c) throws ServletException {
      try {
        body = readBody(c, RequestCancelQuery.class);

        // The session lookup runs before the data source check below, which compares the context's
        // runtime data source with the one in the body.
        sessionManager.getSession(body.getSessionId(), false, true, body.getIsOData(), null, c);

        // A data source mismatch is thrown as warning 222206054, which handleError turns into a
        // 400 response.
        if (c.runtime.dataSourceId != body.getDataSourceId()) {
          throw errorManager.createWarning(222206054);
        }

        persistenceManager.cancelQuery(c, body.getDataSourceId(), body.getSessionId(), body.getExecutionId());

        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        completed = true;
      } catch (Exception e) {
        handleError(c, e);
      }
    }

    @Override
    void logDetails(ThreadLocalContext c) {
      super.logDetails(c);

      if (body != null) {
        body.describe(c);
      }
    }
  }

  /**
   * Asks the persistence manager to keep a result chunk available for the given session timeout.
   */
  private class AssureChunkHandler extends RequestHandler {
    RequestAssureChunk body;

    AssureChunkHandler(HttpServletRequest request, HttpServletResponse response) {
      super(request, response);
    }

    @Override
    void process(ThreadLocalContext c) throws ServletException {
      try {
        body = readBody(c, RequestAssureChunk.class);

        ContinuationToken token = body.getChunkToken();

        // The chunk token is validated before the session lookup, so an invalid token gives 400
        // without touching the session.
        if (!persistenceManager.isValidChunk(token)) {
          throw errorManager.createWarning(222206054);
        }

        sessionManager.getSession(body.getSessionId(), false, true, body.getIsOData(), null, c);

        if (c.runtime.dataSourceId != body.getDataSourceId()) {
          throw errorManager.createWarning(222206054);
        }

        persistenceManager.assureChunk(c, body.getDataSourceId(), body.getSessionId(), token, body.getSessionTimeout());

        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        completed = true;
      } catch (Exception e) {
        handleError(c, e);
      }
    }

    @Override
    void logDetails(ThreadLocalContext c) {
      super.logDetails(c);

      if (body != null) {
        body.describe(c);
      }
    }
  }

  /**
   * Streams one stored result chunk to the caller as raw bytes, with row counts in response
   * headers.
   */
  private class FetchChunkHandler extends RequestHandler {
    RequestFetchChunk body;
    /**
     * Filled by fetchChunk, then read both for the response headers and for logging.
     */
    RowCounts stats = new RowCounts();
    int bytesRead;

    FetchChunkHandler(HttpServletRequest request, HttpServletResponse response) {
      super(request, response);
    }

    @Override
    void process(ThreadLocalContext c) throws ServletException {
      try {
        body = readBody(c, RequestFetchChunk.class);

        ContinuationToken token = body.getChunkToken();

        if (!persistenceManager.isValidChunk(token)) {
          throw errorManager.createWarning(222206054);
        }

        String sessionId = body.getSessionId();

        sessionManager.getSession(sessionId, false, true, body.getIsOData(), null, c);

        if (c.runtime.dataSourceId != body.getDataSourceId()) {
          throw errorManager.createWarning(222206054);
        }

        InputStream is = persistenceManager.fetchChunk(c, sessionId, token, stats, body.getSessionTimeout());

        // No stream means there is nothing to send: the answer is 204 and completed stays false.
        if (is == null) {
          response.setStatus(HttpServletResponse.SC_NO_CONTENT);
          return;
        }

        // Headers and status are set before getOutputStream and the first write, because they
        // cannot change once the body is committed.
        response.addIntHeader(ROWS_AFFECTED_HEADER, stats.rowsAffected);
        response.addIntHeader(ROWS_INSERTED_HEADER, stats.rowsInserted);
        response.addIntHeader(ROWS_FETCHED_HEADER, stats.rowsFetched);

        response.setContentType("application/octet-stream");
        response.setStatus(HttpServletResponse.SC_OK);

        ServletOutputStream os = response.getOutputStream();

        // Copies in 4 KiB blocks until read returns 0 or -1, summing the total; a 10000-byte chunk
        // is read as 4096, 4096 and 1808 bytes, leaving bytesRead at 10000.
        byte[] buf = new byte[1024 * 4];
        int bytesReadNow;

        try {
          while ((bytesReadNow = is.read(buf)) > 0) {
            bytesRead += bytesReadNow;
            os.write(buf, 0, bytesReadNow);
          }
        } finally {
          // The chunk stream is closed even when writing to the client fails.
          is.close();
        }

        completed = true;
      } catch (Exception e) {
        handleError(c, e);
      }
    }

    @Override
    void logDetails(ThreadLocalContext c) {
      super.logDetails(c);

      if (body != null) {
        body.describe(c);

        // Byte and row counts are logged only when the whole stream was copied.
        if (completed) {
          c.appendField("bytesRead", bytesRead);
          c.appendField("rowsAffected", stats.rowsAffected);
          c.appendField("rowsInserted", stats.rowsInserted);
          c.appendField("rowsFetched", stats.rowsFetched);
        }
      }
    }
  }

  /**
   * Forwards a JSON message from the body to the dispatcher under the topic given in a header.
   */
  private class MessageHandler extends RequestHandler {
    String topic;
    Message message;

    MessageHandler(HttpServletRequest request, HttpServletResponse response) {
      super(request, response);
    }

    @Override
    void process(ThreadLocalContext c) throws ServletException {
      try {
        topic = request.getHeader(DAS_TOPIC_HEADER);

        // A missing topic header gives 400 before the body is read, and completed stays false.
        if (topic == null) {
          response.sendError(HttpServletResponse.SC_BAD_REQUEST, MISSING_TOPIC);
          return;
        }

        message = readBody(c, Message.class);

        // When the environment has no MessageQueueDispatcher, this field is null. The message is
        // then read, not sent, and still answered with 204.
        if (PersistServlet.this.messageQueueManager != null) {
          PersistServlet.this.messageQueueManager.send(c, topic, message);
        }

        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        completed = true;
      } catch (Exception e) {
        handleError(c, e);
      }
    }

    @Override
    void logDetails(ThreadLocalContext c) {
      super.logDetails(c);

      if (topic != null) {
        c.appendField("topic", topic);
      }

      if (message != null) {
        c.appendField("Type", message.getType().name());

        // A serialization failure is recorded as text so it does not break the logging in doPost's
        // finally block.
        try {
          c.appendField("Message", message.toJSONString());
        } catch (Exception e) {
          c.appendField("Message", "Error parsing message - " + e);
        }
      }
    }
  }

  /**
   * Routes the request by topic header to a cached InternalHandler, which writes the response
   * itself.
   */
  private class InternalRequestHandler extends RequestHandler {
    String topic;

    InternalRequestHandler(HttpServletRequest request, HttpServletResponse response) {
      super(request, response);
    }

    @Override
    void process(ThreadLocalContext c) throws ServletException {
      boolean bad = false;

      try {
        topic = request.getHeader(DAS_TOPIC_HEADER);

        if (topic == null) {
          response.sendError(HttpServletResponse.SC_BAD_REQUEST, MISSING_TOPIC);
          return;
        }

        // Lookup uses the lower-cased topic, so "Fetch_System_Logs" and "fetch_system_logs" share
        // one cached handler.
        InternalHandler handler = internalRequestHandlerMap.get(topic.toLowerCase());

        if (handler == null) {
          // Unknown topics are never cached, so each such request reaches this switch again and is
          // answered with 404.
          switch (topic.toLowerCase()) {
            case FETCH_SYSTEM_LOGS:
              handler = new SystemLogsHandler(environment, errorManager);
              break;
            case FETCH_DATASOURCE_LOGS:
              handler = new DataSourceLogsHandler(environment, errorManager);
              break;
            default:
              handler = null;
              bad = true;
              break;
          }

          if (handler != null) {
            internalRequestHandlerMap.put(topic.toLowerCase(), handler);
          }
        }

        if (bad) {
          response.sendError(HttpServletResponse.SC_NOT_FOUND, INVALID_URL);
        } else {
          // completed is set only after the internal handler returns without throwing.
          handler.handle(request, response, c);
          completed = true;
        }
      } catch (Exception e) {
        handleError(c, e);
      }
    }
  }
}
