/*
 * Builds the OData view of a database from JDBC metadata. read walks the stored map's schemas (or
 * the connection's own schema without a map), lists their tables and views, names each through
 * names, singular, plural and identifier, and fills its EntitySet through readColumns, which picks
 * property types through type. Sets are kept in the order they were found, keyed by set name; only
 * read adds to them, so a model is complete once read returns and is then only read by
 * ODataService and the request handling.
 */
package com.ellefen.cloudservice.odata.model;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;

/**
 * What an OData service serves of a data source: each table or view an entity set of an entity
 * type, each column a property, the table's primary key the key (all its columns for a table
 * without one). The tables and columns are those of the data source's JDBC metadata that the
 * stored model (SchemaMap) maps, named as it names them; without a model, every table and view of
 * the schema a connection starts in. An empty model serves nothing.
 */
public class ServiceModel {
  /** The namespace of the entity types and the name of the entity container. */
  public static final String NAMESPACE = "Model";
  public static final String CONTAINER = "Container";

  /**
   * Only these table types are listed; system tables and synonyms are left out.
   */
  private static final String[] TABLE_TYPES = { "TABLE", "VIEW" };
  /** A NUMERIC or DECIMAL column with a larger size (PostgreSQL's numeric without precision) is unbound. */
  private static final int MAX_BOUND_PRECISION = 1000;

  /**
   * Keyed by entity set name; the order of insertion is the order of $metadata.
   */
  private final Map<String, EntitySet> entitySets = new LinkedHashMap<String, EntitySet>();

  /** A table as an entity set: its names, its name in SQL (quoted, with its schema) and its columns. */
  public static class EntitySet {
    public final String name;
    public final String typeName;
    /**
     * Used as is in SQL, for example "sales"."orders".
     */
    public final String table;
    public final List<Column> columns = new ArrayList<Column>();
    /**
     * A subset of columns in key order; every column when the table has no key.
     */
    public final List<Column> keys = new ArrayList<Column>();

    EntitySet(String name, String typeName, String table) {
      this.name = name;
      this.typeName = typeName;
      this.table = table;
    }

    /** The column of the property of this name, or null. */
    public Column getColumn(String property) {
      // Exact, case-sensitive match on the property name, not on the column name.
      for (Column column : columns) {
        if (column.name.equals(property)) {
          return column;
        }
      }
      return null;
    }
  }

  /** A column as a property: its name, the column's name (as is and quoted for SQL), its type and facets. */
  public static class Column {
    public final String name;
    public final String columnName;
    public final String sqlName;
    public final EdmPrimitiveTypeKind type;
    public final boolean nullable;
    public Integer maxLength;
    public Integer precision;
    public Integer scale;

    Column(String name, String columnName, String sqlName, EdmPrimitiveTypeKind type, boolean nullable) {
      this.name = name;
      this.columnName = columnName;
      this.sqlName = sqlName;
      this.type = type;
      this.nullable = nullable;
    }
  }

  public Collection<EntitySet> getEntitySets() {
    // A read-only view of the live sets.
    return Collections.unmodifiableCollection(entitySets.values());
  }

  public EntitySet getEntitySet(String name) {
    return entitySets.get(name);
  }

  /** The entity set of the entity type of this name, or null. */
  public EntitySet getEntitySetOfType(String typeName) {
    // read keeps type names unique, so the first match is the only one.
    for (EntitySet set : entitySets.values()) {
      if (set.typeName.equals(typeName)) {
        return set;
      }
    }
    return null;
  }

  /**
   * The model of the data source the connection reaches, as the stored model (null for none)
   * maps it; pDefaultMode names the entities where there is no model.
   */
  static ServiceModel read(Connection pConnection, SchemaMap pMap, EntityNameMode pDefaultMode) throws SQLException {
    ServiceModel model = new ServiceModel();
    DatabaseMetaData md = pConnection.getMetaData();
    // where the driver has catalogs and no schemas (MariaDB) its catalogs are the schemas
    boolean catalogs = !md.supportsSchemasInTableDefinitions();
    // Drivers give a space when they cannot quote; trimmed, it becomes empty and quote leaves
    // names unchanged.
    String quote = md.getIdentifierQuoteString().trim();
    EntityNameMode mode = (pMap == null) ? pDefaultMode : pMap.getEntityNameMode();
    String suffix = (pMap == null) ? SchemaMap.DEFAULT_ENTITY_TYPE_SUFFIX : pMap.getSingularSuffix();
    // No map means one null entry for the connection's own schema; a map without schemas serves
    // nothing.
    List<SchemaMap.Schema> schemas = (pMap == null) ? Collections.<SchemaMap.Schema> singletonList(null)
        : (pMap.getSchemas() == null) ? Collections.<SchemaMap.Schema> emptyList() : pMap.getSchemas();
    for (SchemaMap.Schema entry : schemas) {
      String schema = (entry != null && entry.getName() != null) ? entry.getName() : catalogs ? pConnection.getCatalog() : pConnection.getSchema();
      List<String> tables = new ArrayList<String>();
      // Tables are collected first so this listing is closed before readColumns opens its own
      // metadata queries.
      try (ResultSet rs = md.getTables(catalogs ? schema : null, catalogs ? null : schema, "%", TABLE_TYPES)) {
        while (rs.next()) {
          String table = rs.getString("TABLE_NAME");
          // The schema is passed as a pattern, where '_' matches any character, so rows from other
          // schemas are dropped here.
          if (schema.equals(rs.getString(catalogs ? "TABLE_CAT" : "TABLE_SCHEM")) && (entry == null || entry.isMappedTable(table))) {
            tables.add(table);
          }
        }
      }
      for (String table : tables) {
        SchemaMap.Table mapped = (entry == null) ? null : entry.getTable(table);
        String[] names = names(table, mapped, mode, suffix);
        // The first table to claim a name wins: in GUESS mode "orders" gives type order and set
        // orders, so a later table "order" (type order, set orders) is skipped.
        if (model.entitySets.containsKey(names[1]) || model.getEntitySetOfType(names[0]) != null) {
          continue;
        }
        EntitySet set = new EntitySet(names[1], names[0], quote(quote, schema) + "." + quote(quote, table));
        readColumns(md, catalogs, schema, table, mapped, pMap, quote, set);
        model.entitySets.put(set.name, set);
      }
    }
    return model;
  }

  /**
   * The columns of the table that the model does not exclude, named by its aliases; the key is
   * the model's primaryKeyComponent columns, else the table's primary key, else every column.
   */
  private static void readColumns(DatabaseMetaData pMetaData, boolean pCatalogs, String pSchema, String pTable, SchemaMap.Table pMapped,
                                  SchemaMap pMap, String pQuote, EntitySet pSet) throws SQLException {
    String catalog = pCatalogs ? pSchema : null;
    String schema = pCatalogs ? null : pSchema;
    // Ordered by the map's primaryKey position, not by column order.
    TreeMap<Integer, Column> mappedKeys = new TreeMap<Integer, Column>();
    try (ResultSet rs = pMetaData.getColumns(catalog, schema, pTable, "%")) {
      while (rs.next()) {
        String name = rs.getString("COLUMN_NAME");
        // The table name is also a pattern, so columns of other tables it matches are dropped
        // here.
        if (!pTable.equals(rs.getString("TABLE_NAME")) || (pMapped != null && pMapped.isExcludedColumn(name))) {
          continue;
        }
        SchemaMap.Column mapped = (pMapped == null) ? null : pMapped.getColumn(name);
        String property = identifier((mapped != null && mapped.getAlias() != null) ? mapped.getAlias() : name);
        int size = rs.getInt("COLUMN_SIZE");
        int digits = rs.getInt("DECIMAL_DIGITS");
        // wasNull tells a missing DECIMAL_DIGITS from a real 0, so only reported fractional digits
        // set a time precision.
        boolean hasDigits = !rs.wasNull();
        EdmPrimitiveTypeKind type = type(rs.getInt("DATA_TYPE"), rs.getString("TYPE_NAME"), size, pMap);
        Column column = new Column(property, name, quote(pQuote, name), type, rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls);
        // Columns of Types.OTHER that fall to String get no maxLength, since their size does not
        // count characters.
        if (type == EdmPrimitiveTypeKind.String && size > 0 && size < Integer.MAX_VALUE && rs.getInt("DATA_TYPE") != Types.OTHER) {
          column.maxLength = size;
        } else if (type == EdmPrimitiveTypeKind.Decimal) {
          // type returns Decimal for an unbound number only when there is a map, so pMap is set on
          // that path; NUMERIC(10,2) reports size 10 and digits 2 and gets precision 10, scale 2.
          boolean unbound = size <= 0 || size > MAX_BOUND_PRECISION;
          column.precision = unbound ? pMap.getUnboundNumberPrecision() : Integer.valueOf(size);
          column.scale = unbound ? pMap.getUnboundNumberScale() : Integer.valueOf(digits);
        } else if ((type == EdmPrimitiveTypeKind.DateTimeOffset || type == EdmPrimitiveTypeKind.TimeOfDay) && hasDigits) {
          // Fractional-second digits are clamped to 0..12, so a reported 6 stays 6.
          column.precision = Math.min(Math.max(digits, 0), 12);
        }
        pSet.columns.add(column);
        if (mapped != null && mapped.getPrimaryKey() != null) {
          mappedKeys.put(mapped.getPrimaryKey(), column);
        }
      }
    }
    // A key given by the map replaces the table's primary key, which is then not read.
    if (!mappedKeys.isEmpty()) {
      pSet.keys.addAll(mappedKeys.values());
      return;
    }
    TreeMap<Integer, Column> keys = new TreeMap<Integer, Column>();
    try (ResultSet rs = pMetaData.getPrimaryKeys(catalog, schema, pTable)) {
      while (rs.next()) {
        for (Column column : pSet.columns) {
          // Keys are matched by column name, so a key column the map excludes is not part of the
          // key.
          if (column.columnName.equals(rs.getString("COLUMN_NAME"))) {
            keys.put(rs.getInt("KEY_SEQ"), column);
          }
        }
      }
    }
    // A table or view without a primary key is keyed by all its columns, in column order.
    pSet.keys.addAll(keys.isEmpty() ? pSet.columns : keys.values());
  }

  /**
   * The OData type of a column of this JDBC type; the model's timeAsString, guidAsString and
   * unboundNumberAsDouble choose a String, or a Double for an unbound number.
   */
  private static EdmPrimitiveTypeKind type(int pSqlType, String pTypeName, int pSize, SchemaMap pMap) {
    switch (pSqlType) {
    case Types.BIT:
    case Types.BOOLEAN:
      return EdmPrimitiveTypeKind.Boolean;
    case Types.TINYINT:
    case Types.SMALLINT:
      return EdmPrimitiveTypeKind.Int16;
    case Types.INTEGER:
      return EdmPrimitiveTypeKind.Int32;
    case Types.BIGINT:
      return EdmPrimitiveTypeKind.Int64;
    case Types.REAL:
      return EdmPrimitiveTypeKind.Single;
    case Types.FLOAT:
    case Types.DOUBLE:
      return EdmPrimitiveTypeKind.Double;
    case Types.NUMERIC:
    case Types.DECIMAL:
      boolean unbound = pSize <= 0 || pSize > MAX_BOUND_PRECISION;
      // An unbound number is a Double without a map, and with one when unboundNumberAsDouble is
      // set; otherwise it is a Decimal with the map's unbound precision and scale.
      return (unbound && (pMap == null || pMap.getUnboundNumberAsDouble())) ? EdmPrimitiveTypeKind.Double : EdmPrimitiveTypeKind.Decimal;
    case Types.DATE:
      return EdmPrimitiveTypeKind.Date;
    case Types.TIME:
    case Types.TIME_WITH_TIMEZONE:
      return (pMap != null && pMap.getTimeAsString()) ? EdmPrimitiveTypeKind.String : EdmPrimitiveTypeKind.TimeOfDay;
    case Types.TIMESTAMP:
    case Types.TIMESTAMP_WITH_TIMEZONE:
      return EdmPrimitiveTypeKind.DateTimeOffset;
    case Types.BINARY:
    case Types.VARBINARY:
    case Types.LONGVARBINARY:
    case Types.BLOB:
      return EdmPrimitiveTypeKind.Binary;
    default:
      // Every other type, Types.OTHER included, becomes a String, except those named uuid, which
      // are a Guid unless guidAsString is set.
      return ("uuid".equalsIgnoreCase(pTypeName) && (pMap == null || !pMap.getGuidAsString())) ? EdmPrimitiveTypeKind.Guid
          : EdmPrimitiveTypeKind.String;
    }
  }

  /**
   * The entity type's and entity set's names of a table: the model's ODataAlias and
   * ODataPluralAlias; else the table's name, in GUESS mode as the set's when it ends in s (the
   * type's then without it), else as the type's, and its plural as the set's. A type named as
   * its set gets the singular suffix.
   */
  private static String[] names(String pTable, SchemaMap.Table pMapped, EntityNameMode pMode, String pSuffix) {
    String alias = (pMapped == null) ? null : pMapped.getAlias();
    String type = (alias != null) ? alias : pTable;
    String set = (pMapped == null) ? null : pMapped.getPluralAlias();
    if (set == null) {
      // In GUESS mode "customers" gives set customers and type customer; "address" ends in ss, so
      // its set is plural("address"), "addresses". In PLURALIZE mode "customer" gives set
      // customers.
      if (alias == null && pMode == EntityNameMode.GUESS && pTable.endsWith("s") && !pTable.endsWith("ss")) {
        set = pTable;
        type = singular(pTable);
      } else {
        set = plural(type);
      }
    }
    // Type and set names must differ, for example when ODataPluralAlias equals ODataAlias, so the
    // suffix is appended.
    if (type.equals(set)) {
      type = type + pSuffix;
    }
    return new String[] { identifier(type), identifier(set) };
  }

  private static String singular(String pName) {
    // "categories" gives "category".
    if (pName.endsWith("ies")) {
      return pName.substring(0, pName.length() - 3) + "y";
    }
    // "boxes" gives "box" and "classes" gives "class"; any other name just loses its final s, so
    // "users" gives "user".
    if (pName.endsWith("sses") || pName.endsWith("xes") || pName.endsWith("ches") || pName.endsWith("shes")) {
      return pName.substring(0, pName.length() - 2);
    }
    return pName.substring(0, pName.length() - 1);
  }

  private static String plural(String pName) {
    // The length check keeps charAt in range; "city" gives "cities", but "key", with a vowel
    // before y, gives "keys".
    if (pName.length() > 1 && pName.endsWith("y") && "aeiou".indexOf(pName.charAt(pName.length() - 2)) < 0) {
      return pName.substring(0, pName.length() - 1) + "ies";
    }
    if (pName.endsWith("s") || pName.endsWith("x") || pName.endsWith("z") || pName.endsWith("ch") || pName.endsWith("sh")) {
      return pName + "es";
    }
    return pName + "s";
  }

  /** The name as an OData identifier: letters, digits and underscores, not starting with a digit. */
  private static String identifier(String pName) {
    // Any character that is not a letter, digit or underscore becomes an underscore, so
    // "order-line" gives "order_line"; non-ASCII letters are kept.
    StringBuilder name = new StringBuilder();
    for (int i = 0; i < pName.length(); i++) {
      char c = pName.charAt(i);
      name.append(Character.isLetterOrDigit(c) || c == '_' ? c : '_');
    }
    // A leading digit or an empty name gets an underscore in front, so "1st_q" gives "_1st_q" and
    // "" gives "_".
    if (name.length() == 0 || Character.isDigit(name.charAt(0))) {
      name.insert(0, '_');
    }
    return name.toString();
  }

  private static String quote(String pQuote, String pName) {
    // A quote inside the name is doubled, so my"tab gives "my""tab".
    return pQuote + pName.replace(pQuote, pQuote + pQuote) + pQuote;
  }
}
