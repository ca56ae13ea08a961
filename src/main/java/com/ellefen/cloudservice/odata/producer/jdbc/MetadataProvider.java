/*
 * Builds the producer's metadata once per request session and caches it on the session. execute
 * reuses the cached mapping or has generateModel read schemas, tables, columns and keys over the
 * session's connection. modelToMapping then hands the model to the EntityTypeMapper registered
 * with the producer. Tables in a schema other than the connection's get a "schema." prefix, which
 * EntityTypeMapper strips again when it looks up aliases.
 */
package com.ellefen.cloudservice.odata.producer.jdbc;

import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.RequestSession;
import com.ellefen.cloudservice.servlets.ServiceSource;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.odata4j.command.CommandResult;
import org.odata4j.producer.command.GetMetadataCommandContext;
import org.odata4j.producer.jdbc.JdbcGetMetadataCommand;
import org.odata4j.producer.jdbc.JdbcMetadataMapping;
import org.odata4j.producer.jdbc.JdbcModel;
import org.odata4j.producer.jdbc.JdbcProducerCommandContext;

/**
 * The metadata of the producer: the model of the request session's data source, read once for the
 * session (its model) over the session's connection. The schemas and tables are those the stored
 * model maps (SchemaMap, as ModelVersions gave it to the data source: a schema without name is the
 * one the connection starts in; its tables but excludedTables, or those it names; their columns but
 * excludedColumns; keyed by the columns' primaryKeyComponent), else the tables and views of the
 * schema the connection starts in (the catalog where the driver has no schemas). A table without
 * key is keyed by all its columns. EntityTypeMapper names and types them.
 */
public class MetadataProvider extends JdbcGetMetadataCommand {

  /**
   * The table types asked of getTables, so that views become entity sets as well as tables.
   */
  private static final String[] TABLE_TYPES = { "TABLE", "VIEW" };

  @Override
  public CommandResult execute(GetMetadataCommandContext context) throws Exception {
    RequestSession session = Environment.getThreadLocalContext().runtime;
    // The session keeps the built mapping, so only the first metadata request of a session reads
    // the database. Later requests in that session reuse the result.
    JdbcMetadataMapping mapping = (JdbcMetadataMapping) session.getModel();
    if (mapping == null) {
      JdbcProducerCommandContext jdbcContext = (JdbcProducerCommandContext) context;
      // The library hands the JDBC producer's own command context here, which is why this cast
      // holds.
      mapping = modelToMapping(jdbcContext, generateModel(jdbcContext));
      session.resetModel(mapping);
    }
    context.setResult(mapping);
    return CommandResult.COMPLETE;
  }

  @Override
  public JdbcModel generateModel(JdbcProducerCommandContext context) {
    ServiceSource source = Environment.getThreadLocalContext().runtime.getModelDataSource();
    SchemaMap map = source == null ? null : (SchemaMap) source.getModel();
    // The read runs through the producer's Jdbc, which ProducerBuilder sets to SessionJdbc, so it
    // uses the session's connection.
    return context.getJdbc().execute(connection -> read(connection, map));
  }

  @Override
  public JdbcMetadataMapping modelToMapping(JdbcProducerCommandContext context, JdbcModel model) {
    // Takes the mapper that ProducerBuilder.register put into the producer.
    return context.get(EntityTypeMapper.class).apply(model);
  }

  private static JdbcModel read(Connection connection, SchemaMap map) throws SQLException {
    DatabaseMetaData md = connection.getMetaData();
    JdbcModel model = new JdbcModel();
    String defaultSchema = connection.getSchema();
    // When the driver reports a schema, the catalog stays null, which tells the JDBC metadata
    // calls not to narrow by catalog.
    String catalog = defaultSchema == null ? connection.getCatalog() : null;
    // Without a stored model, a list holding one null runs the loop once: the default schema with
    // all its tables and views.
    List<SchemaMap.Schema> schemas = map == null ? Collections.<SchemaMap.Schema>singletonList(null) : map.getSchemas();
    for (SchemaMap.Schema mapped : schemas) {
      String schema = mapped == null || mapped.getName() == null ? defaultSchema : mapped.getName();
      // Example: with default schema "public" and mapped schema "sales", the prefix is "sales."
      // and table Orders is modelled as "sales.Orders". A schema without a name, or one equal to
      // the default, gets no prefix.
      String prefix = schema == null || schema.equals(defaultSchema) ? "" : schema + ".";
      // A driver without schemas gives a null schema, so the catalog names the model schema.
      String modelSchema = schema == null ? catalog : schema;
      model.getOrCreateSchema(modelSchema).catalogName = catalog;
      // Names are gathered first so that the getTables result set is closed before the column and
      // key queries begin.
      List<String> tables = new ArrayList<String>();
      try (ResultSet rs = md.getTables(catalog, schema, "%", TABLE_TYPES)) {
        while (rs.next()) {
          String table = rs.getString("TABLE_NAME");
          if (mapped == null || mapped.isMappedTable(table)) {
            tables.add(table);
            model.getOrCreateTable(modelSchema, prefix + table).tableType = rs.getString("TABLE_TYPE");
          }
        }
      }
      for (String table : tables) {
        SchemaMap.Table mappedTable = mapped == null ? null : mapped.getTable(table);
        JdbcModel.JdbcTable jdbcTable = model.getTable(modelSchema, prefix + table);
        // The database knows the table by its unprefixed name within the schema, so the prefix is
        // used only for the model.
        try (ResultSet rs = md.getColumns(catalog, schema, table, "%")) {
          while (rs.next()) {
            String name = rs.getString("COLUMN_NAME");
            if (mappedTable == null || !mappedTable.isExcludedColumn(name)) {
              JdbcModel.JdbcColumn column = model.getOrCreateColumn(modelSchema, prefix + table, name);
              column.columnType = rs.getInt("DATA_TYPE");
              column.columnTypeName = rs.getString("TYPE_NAME");
              // getObject keeps COLUMN_SIZE null where the driver gives no size, instead of
              // turning it into 0.
              column.columnSize = (Integer) rs.getObject("COLUMN_SIZE");
              // Only columnNullable counts, so a column whose nullability is unknown is treated as
              // not nullable.
              column.isNullable = rs.getInt("NULLABLE") == DatabaseMetaData.columnNullable;
              column.ordinalPosition = rs.getInt("ORDINAL_POSITION");
            }
          }
        }
        // Keys are chosen in order: the model's primaryKeyComponent values, then the database's
        // primary key, then every column. The later sources run only while no key has been found.
        if (mappedTable != null && mappedTable.getColumns() != null) {
          for (Map.Entry<String, SchemaMap.Column> column : mappedTable.getColumns().entrySet()) {
            if (column.getValue().getPrimaryKey() != null) {
              addKey(jdbcTable, column.getKey(), column.getValue().getPrimaryKey());
            }
          }
        }
        if (jdbcTable.primaryKeys.isEmpty()) {
          try (ResultSet rs = md.getPrimaryKeys(catalog, schema, table)) {
            while (rs.next()) {
              addKey(jdbcTable, rs.getString("COLUMN_NAME"), rs.getInt("KEY_SEQ"));
            }
          }
        }
        if (jdbcTable.primaryKeys.isEmpty()) {
          // Only columns that were not excluded are in the model, so they alone make the key.
          // Example: a view with columns A, B and C and no key gets A (1), B (2) and C (3) by
          // ordinal position.
          for (JdbcModel.JdbcColumn column : jdbcTable.columns) {
            addKey(jdbcTable, column.columnName, column.ordinalPosition);
          }
        }
      }
    }
    return model;
  }

  private static void addKey(JdbcModel.JdbcTable table, String column, int sequence) {
    JdbcModel.JdbcPrimaryKey key = new JdbcModel.JdbcPrimaryKey();
    key.columnName = column;
    key.sequenceNumber = sequence;
    table.primaryKeys.add(key);
  }
}
