/*
 * Loads the stored OData model of a data source and attaches it to the source for the version that
 * serves it. applyVersion reads the text through readStoredModel, which runs one retried query
 * against the account database, and parses it with the producer's SchemaMap. A source already set
 * to the requested version is left alone, so repeated calls cost nothing.
 */
package com.ellefen.cloudservice.odata.model;

import com.ellefen.cloudservice.servlets.DbOperation;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.QueryType;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ServiceSource;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;

import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * The OData versions a data source is served in, and the model stored for it (its ODataModel)
 * as each reads it: version 2 (the org.pellara resources) with odata.producer.jdbc.SchemaMap,
 * which reads odata_mapping_v2 (and the first mapping form in cloud mode).
 */
public class ModelVersions {
  public static final int VERSION_2 = 2;

  /**
   * Gives the source its stored model as the version reads it (none when it has none), once for
   * each source object; a model the version cannot read raises the reader's error.
   */
  public static void applyVersion(ThreadLocalContext pContext, ServiceSource pSource, int pVersion) throws ServiceException {
    // The stored model is read only once for each source object and version.
    if (pSource.getModelVersion() == pVersion) {
      return;
    }
    Environment environment = pContext.environment;
    // Local mode never reads the account database, so the source gets no stored model.
    String stored = environment.localMode ? null : readStoredModel(environment, pSource);
    com.ellefen.cloudservice.odata.producer.jdbc.SchemaMap map = null;
    if (stored != null) {
      map = new com.ellefen.cloudservice.odata.producer.jdbc.SchemaMap();
      map.init(new StringReader(stored));
    }
    // Called even when there is no stored model, so the version is recorded and later calls return
    // early.
    pSource.setModel(pVersion, map);
  }

  /**
   * The model stored for the data source (its ODataModel in the account database), null for none.
   */
  static String readStoredModel(Environment pEnvironment, ServiceSource pSource) throws ServiceException {
    return new DbOperation<String>((conn, tlc) -> {
      // The DbOperation runs this up to the meter settings' retry count against the connection
      // manager's account database.
      PreparedStatement ps = conn.prepareStatement(QueryType.MGMT_SELECT_DATASOURCE_MODEL.ordinal());
      ps.setLong(1, pSource.getId());
      try (ResultSet rs = ps.executeQuery()) {
        // Only the first row's first column is used; no row gives null, meaning no stored model.
        return rs.next() ? rs.getString(1) : null;
      }
    }, pEnvironment.getMeterSettings().getDbRetryCount(), "Read OData model").run(pEnvironment.getConnectionManager());
  }
}
