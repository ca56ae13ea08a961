package com.ellefen.cloudservice.odata.producer.jdbc;

import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ServiceSource;

import java.sql.Types;

import org.odata4j.edm.EdmSimpleType;
import org.odata4j.edm.EdmType;
import org.odata4j.producer.jdbc.JdbcModelToMetadata;

/**
 * Maps the tables of the JDBC model to entity types and sets (the served library's
 * JdbcModelToMetadata): a table the stored model gives an ODataAlias or ODataPluralAlias (SchemaMap
 * of the request session's data source) is named by them; a column is typed by its JDBC type as the
 * driver's values are (types the library does not know become strings).
 */
public class EntityTypeMapper extends JdbcModelToMetadata {

  @Override
  public String getEntityTypeName(String tableName) {
    SchemaMap.Table table = mappedTable(tableName);
    return table != null && table.getAlias() != null ? table.getAlias() : super.getEntityTypeName(unqualified(tableName));
  }

  @Override
  public String getEntitySetName(String tableName) {
    SchemaMap.Table table = mappedTable(tableName);
    return table != null && table.getPluralAlias() != null ? table.getPluralAlias() : super.getEntitySetName(unqualified(tableName));
  }

  @Override
  public EdmType getEdmType(int jdbcType, String columnTypeName, Integer columnSize) {
    switch (jdbcType) {
      case Types.BIT:
      case Types.BOOLEAN:
        return EdmSimpleType.BOOLEAN;
      case Types.TINYINT:
      case Types.SMALLINT:
      case Types.INTEGER:
        return EdmSimpleType.INT32;
      case Types.BIGINT:
        return EdmSimpleType.INT64;
      case Types.REAL:
        return EdmSimpleType.SINGLE;
      case Types.FLOAT:
      case Types.DOUBLE:
        return EdmSimpleType.DOUBLE;
      case Types.NUMERIC:
      case Types.DECIMAL:
        return EdmSimpleType.DECIMAL;
      case Types.DATE:
      case Types.TIMESTAMP:
        return EdmSimpleType.DATETIME;
      case Types.TIME:
        return EdmSimpleType.TIME;
      case Types.BINARY:
      case Types.VARBINARY:
      case Types.LONGVARBINARY:
        return EdmSimpleType.BINARY;
      default:
        return EdmSimpleType.STRING;
    }
  }

  /**
   * The table of the stored model of this name (unqualified) in the schemas of the model; for a
   * name schema.table, in the schema of that name.
   */
  private static SchemaMap.Table mappedTable(String tableName) {
    ServiceSource source = Environment.getThreadLocalContext().runtime.getModelDataSource();
    SchemaMap map = source == null ? null : (SchemaMap) source.getModel();
    if (map == null) {
      return null;
    }
    int dot = tableName.lastIndexOf('.');
    for (SchemaMap.Schema schema : map.getSchemas()) {
      SchemaMap.Table table = schema.getTable(unqualified(tableName));
      if (table != null && (dot < 0 || tableName.substring(0, dot).equals(schema.getName()))) {
        return table;
      }
    }
    return null;
  }

  /**
   * A table of a schema other than the connection's is named schema.table in the model.
   */
  static String unqualified(String tableName) {
    return tableName.substring(tableName.lastIndexOf('.') + 1);
  }
}
