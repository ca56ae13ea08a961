/*
 * Builds a session's ServiceModel: reads the stored model text through ModelVersions, parses it
 * into a SchemaMap and passes it with a fresh connection to ServiceModel.read. Sources without a
 * URL property get no model, and local sessions get an empty one.
 */
package com.ellefen.cloudservice.odata.model;

import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ServiceSource;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;

import java.sql.SQLException;

/**
 * Gives JdbcServlet the model of a session: that of its data source (ServiceModel), read over the
 * session's connection as the model stored in the data source's ODataModel maps it.
 */
public class ModelManager {
  private final Environment environment;

  public ModelManager(Environment pEnvironment) {
    environment = pEnvironment;
  }

  /**
   * The model of a local session: local mode has no data sources, so it serves nothing.
   */
  public ServiceModel getLocalModel(ThreadLocalContext pContext) {
    return createEmptyModel(pContext);
  }

  /**
   * The model of the data source, whose stored model SchemaMap reads (its error when it
   * cannot); null for a source without connection of its own (a group).
   */
  public ServiceModel getModel(ThreadLocalContext pContext, ServiceSource pSource) throws ServiceException {
    // A source without its own URL has no database to read, so no model is built for it.
    if (pSource.getProperties().getProperty("URL") == null) {
      return null;
    }
    String stored = ModelVersions.readStoredModel(environment, pSource);
    SchemaMap map = null;
    if (stored != null) {
      // parse reports a map it cannot read as an error, so a broken stored model fails the request
      // instead of serving everything.
      map = new SchemaMap(stored);
      map.parse(pContext);
    }
    try {
      // The configured default name mode only applies when no model is stored; a stored map brings
      // its own mode.
      return ServiceModel.read(pContext.runtime.openConnection(pContext), map, environment.getODataSettings().getDefaultEntityNameMode());
    } catch (ServiceException e) {
      // ServiceExceptions, such as from opening the connection, pass through unchanged; SQL errors
      // are converted by the error manager.
      throw e;
    } catch (SQLException e) {
      throw environment.getErrorManager().wrapSQLException(e);
    }
  }

  public ServiceModel createEmptyModel(ThreadLocalContext pContext) {
    return new ServiceModel();
  }
}
