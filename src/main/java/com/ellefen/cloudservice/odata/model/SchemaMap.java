/*
 * Turns a JSON schema-mapping document into a list of OData schemas plus service-wide naming and
 * type options, which callers then read through getters. parse drives a Jackson streaming parser
 * over the stored text: the single top-level key picks format version 2 or 3 and the starting
 * entity name mode, then parseSchemaMap walks the nested object. Within it, the "schemas" array is
 * bound in one step to Schema, Table, Column, ColumnTypeInfo and Operation objects through the
 * mapper from getReadObjectMapper, while other keys go to parseV3TopLevelItem only under version
 * 3. Until parse succeeds, the getters return the field defaults.
 */
package com.ellefen.cloudservice.odata.model;

import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SchemaMap {
  public final static String SCHEMA_FIELD = "schemaName";

  static final String SCHEMAS_FIELD = "schemas";
  static final String ENTITY_NAME_MODE = "entityNameMode";
  static final String SINGULAR_SUFFIX = "singularSuffix";
  static final String TIME_AS_STRING = "timeAsString";
  static final String GUID_AS_STRING = "guidAsString";
  static final String UNBOUND_NUMBER_AS_DOUBLE = "unboundNumberAsDouble";
  static final String UNBOUND_NUMBER_PRECISION = "unboundNumberPrecision";
  static final String UNBOUND_NUMBER_SCALE = "unboundNumberScale";

  /**
   * Schema.setName stores this placeholder name as null, so a mapping can declare a schema with no
   * name.
   */
  static final String NULL_SCHEMA_NAME = "-";

  static final String VERSION2_FIELD = "odata_mapping_v2";
  static final String VERSION3_FIELD = "odata_mapping_v3";

  public static final String DEFAULT_ENTITY_TYPE_SUFFIX = "_type";

  /**
   * Raw JSON text, kept unparsed until parse is called; each call re-reads it from the start.
   */
  final String schemaMapString;
  private List<Schema> schemas = new ArrayList<Schema>();
  // Version of the schema mapping format: 2, or 3 for the format with additional top-level options
  private int version;

  /**
   * Overwritten in parse: version 3 starts from the service-wide default in the context settings,
   * version 2 forces PLURALIZE; a version 3 entityNameMode key is read afterwards and so wins over
   * both.
   */
  private EntityNameMode entityNameMode = EntityNameMode.GUESS;
  /**
   * Replaced only by a non-empty suffix made entirely of identifier characters; null or "" keeps
   * "_type".
   */
  private String singularSuffix = DEFAULT_ENTITY_TYPE_SUFFIX;
  private boolean timeAsString = false;
  private boolean guidAsString = false;
  /**
   * Unlike the other flags this defaults to true, so a version 2 mapping or a version 3 mapping
   * without the key treats unbound numbers as doubles.
   */
  private boolean unboundNumberAsDouble = true;
  /**
   * Null here and in unboundNumberScale means the mapping did not set the value.
   */
  private Integer unboundNumberPrecision;
  private Integer unboundNumberScale;

  public SchemaMap(String schemaMapString) {
    this.schemaMapString = schemaMapString;
  }

  /**
   * Example input {"odata_mapping_v3": {"entityNameMode": ..., "schemas": [...]}}: the outer loop
   * finds the version key, sets version 3 and the default mode, and hands the parser to
   * parseSchemaMap, which reads to the end of input, so the outer loop then stops.
   */
  public void parse(ThreadLocalContext context) throws ServiceException {
    final StringReader sr = new StringReader(this.schemaMapString);
    try {
      final ObjectMapper mapper = getReadObjectMapper();
      // The mapper is passed as the factory's codec; without it readValueAs in parseSchemaMap has
      // no databinder and fails.
      try (final JsonParser parser = new JsonFactory(mapper).createParser(sr)) {
        JsonToken token = null;
        while (!parser.isClosed()) {
          token = parser.nextToken();

          // Only field names matter here; start/end object tokens and the end-of-input null just
          // advance the loop.
          if (JsonToken.FIELD_NAME.equals(token)) {
            String currentName = parser.getCurrentName();

            if (currentName.equals(VERSION3_FIELD)) {
              version = 3;
              entityNameMode = context.environment.getODataSettings().getDefaultEntityNameMode();
              parseSchemaMap(context, parser);
            }
            else if (currentName.equals(VERSION2_FIELD)) {
              version = 2;
              entityNameMode = EntityNameMode.PLURALIZE;
              parseSchemaMap(context, parser);
            }
            else {
              // Any other top-level key, including a misspelled version key, is rejected with that
              // key as the message argument.
              throw context.createError(222206342, currentName);
            }
          }
        }
      }
    }
    catch (IOException io) {
      // Jackson syntax errors are IOExceptions too, so malformed JSON and wrong-typed values
      // surface here as one service error.
      throw context.createError(222206324, (Throwable) io);
    }
  }

  private void parseSchemaMap(ThreadLocalContext context, JsonParser parser) throws IOException, ServiceException {
    // Steps past the START_OBJECT that opens the version key's value.
    parser.nextToken();
    boolean foundSchemas = false;
    while (!parser.isClosed()) {
      // The loop runs until the stream closes, so it also sees any keys after the version object
      // ends; each must pass the same checks as keys inside it.
      JsonToken token = parser.nextToken();
      if (JsonToken.FIELD_NAME == token) {
        String fieldName = parser.getCurrentName();
        if (fieldName.equals(SCHEMAS_FIELD)) {
          // Moves onto START_ARRAY; readValueAs then consumes the whole array and leaves the
          // parser on its END_ARRAY, so nested keys are never seen by this loop.
          parser.nextToken();
          this.schemas = parser.readValueAs(new TypeReference<List<Schema>>() {
          });
          foundSchemas = true;
          continue;
        }
        // Version 2 allows only "schemas"; version 3 routes any other key to the option parser,
        // which rejects unknown ones.
        if (version > 2) {
          parseV3TopLevelItem(context, parser);
        }
        else {
          throw context.createError(222206342, fieldName);
        }
      }
    }
    // Checked after the loop so options may come before or after "schemas"; an empty array still
    // counts as found.
    if (!foundSchemas) {
      throw context.createError(222206325, "schemas");
    }
  }

  /**
   * Called with the parser on a FIELD_NAME; each branch advances once to the value token and reads
   * that scalar, leaving the parser on it for the caller's next nextToken.
   */
  private void parseV3TopLevelItem(ThreadLocalContext context, JsonParser parser) throws IOException, ServiceException {
    String currentName = parser.getCurrentName();
    if (currentName.equals(ENTITY_NAME_MODE)) {
      parser.nextToken();
      String entityNameString = parser.getValueAsString();
      this.entityNameMode = EntityNameMode.fromString(entityNameString);
      // An INVALID result means the string matched no mode; the offending string is reported.
      if (this.entityNameMode == EntityNameMode.INVALID) {
        throw context.createError(222206342, entityNameString);
      }
    }
    else if (currentName.equals(SINGULAR_SUFFIX)) {
      parser.nextToken();
      String suffix = parser.getValueAsString();
      // Example: "_Entity" is kept, while "-type" fails because '-' is not a Unicode identifier
      // part.
      if (suffix != null && suffix.length() > 0) {
        int len = suffix.length();
        for (int i = 0; i < len; i++) {
          if (!Character.isUnicodeIdentifierPart(suffix.charAt(i)))
            throw context.createError(222206342, suffix);
        }
        this.singularSuffix = suffix;
      }
    }
    else if (currentName.equals(TIME_AS_STRING)) {
      parser.nextToken();
      // getBooleanValue throws a JsonParseException if the value is not true or false, which parse
      // wraps.
      this.timeAsString = parser.getBooleanValue();
    }
    else if (currentName.equals(GUID_AS_STRING)) {
      parser.nextToken();
      this.guidAsString = parser.getBooleanValue();
    }
    else if (currentName.equals(UNBOUND_NUMBER_AS_DOUBLE)) {
      parser.nextToken();
      this.unboundNumberAsDouble = parser.getBooleanValue();
    }
    else if (currentName.equals(UNBOUND_NUMBER_PRECISION)) {
      parser.nextToken();
      // getIntValue throws if the value is not numeric or does not fit in an int.
      this.unboundNumberPrecision = parser.getIntValue();
    }
    else if (currentName.equals(UNBOUND_NUMBER_SCALE)) {
      parser.nextToken();
      this.unboundNumberScale = parser.getIntValue();
    }
    else {
      // Unknown keys are rejected rather than skipped, whatever their value type.
      throw context.createError(222206342, currentName);
    }
  }

  /**
   * The first schema in input order; null when the list is null or empty.
   */
  public Schema getDefaultSchema() {
    return (this.schemas == null || this.schemas.isEmpty()) ? null : this.schemas.get(0);
  }

  /**
   * Every schema in input order (OData service models); null when the input had none.
   */
  public List<Schema> getSchemas() {
    return this.schemas;
  }

  public EntityNameMode getEntityNameMode() {
    return this.entityNameMode;
  }

  public String getSingularSuffix() {
    return this.singularSuffix;
  }

  public boolean getTimeAsString() {
    return this.timeAsString;
  }

  public boolean getGuidAsString() {
    return this.guidAsString;
  }

  public boolean getUnboundNumberAsDouble() {
    return this.unboundNumberAsDouble;
  }

  public Integer getUnboundNumberPrecision() {
    return this.unboundNumberPrecision;
  }

  public Integer getUnboundNumberScale() {
    return this.unboundNumberScale;
  }

  /**
   * One schema's table and operation mapping; NON_NULL keeps absent maps out of serialized output.
   */
  @JsonInclude(value=JsonInclude.Include.NON_NULL)
  public static class Schema {
    private Map<String, Table> tables;
    private String name;
    private Collection<String> excludedTables;
    private Map<String, Operation> operations;

    /**
     * Exact-case lookup; use findTableCaseInsensitive for a case-insensitive match.
     */
    public Table getTable(String name) {
      if (this.tables == null)
        return null;

      return this.tables.get(name);
    }

    /**
     * Read-only view over the bound map; null when the schema listed no tables.
     */
    public Map<String, Table> getTables() {
      if (this.tables == null)
        return null;

      return Collections.unmodifiableMap(this.tables);
    }

    public void setExcludedTables(Collection<String> excludedTables) {
      this.excludedTables = excludedTables;
    }

    public boolean hasOperations() {
      return this.operations != null && this.operations.size() > 0;
    }

    public Operation getOperation(String name) {
      if(this.operations == null)
        return null;

      return this.operations.get(name);
    }

    /**
     * Because Operation defaults jdbcType to "UDF", an operation that omits jdbcType counts as a
     * function here.
     */
    public boolean hasFunctions() {
      if (this.operations != null) {
        for (Map.Entry<String, Operation> mapEntry : operations.entrySet()) {
          Operation operation = mapEntry.getValue();
          if ("UDF".equals(operation.getJdbcType())) {
            return true;
          }
        }
      }

      return false;
    }

    /**
     * Only operations whose jdbcType is exactly "SP" count; comparison is case-sensitive.
     */
    public boolean hasProcedures() {
      if (this.operations != null) {
        for (Map.Entry<String, Operation> mapEntry : operations.entrySet()) {
          Operation operation = mapEntry.getValue();
          if ("SP".equals(operation.getJdbcType())) {
            return true;
          }
        }
      }

      return false;
    }

    public Map<String, Operation> getOperations() {
      if (this.operations == null) {
        return null;
      }

      return Collections.unmodifiableMap(this.operations);
    }

    @JsonIgnore
    public String getName() {
      return this.name;
    }

    /**
     * Schema names are read from JSON through this setter, so the "-" placeholder is turned into
     * null on the way in.
     */
    @JsonProperty(value = "name")
    public void setName(String name) {
      if (NULL_SCHEMA_NAME.equals(name)) {
        name = null;
      }
      this.name = name;
    }

    /**
     * A non-empty tables map acts as an allow-list and makes excludedTables irrelevant. Example:
     * tables {A} with excluded {B} maps only A; empty tables with excluded {B} maps everything
     * except B; neither given maps everything.
     */
    @JsonIgnore
    public boolean isMappedTable(String tableName) {
      if (this.tables != null && !this.tables.isEmpty()) {
        // Filter based on the specified tables.
        return this.tables.containsKey(tableName);
      }
      else if (this.excludedTables == null) {
        // schemaMap does not filter anything.
        return true;
      }
      else {
        return !this.excludedTables.contains(tableName);
      }
    }

    /* Returns the matching table name if found. Null otherwise */
    @JsonIgnore
    public String findTableCaseInsensitive(String tableName) {
      if (this.tables != null && !this.tables.isEmpty()) {
        for (String name : this.tables.keySet()) {
          if (name.equalsIgnoreCase(tableName)) {
            return name;
          }
        }
      }

      return null;
    }

    @JsonIgnore
    public boolean isMappedOperation(String operationName) {
      // Exact-case key match; false when the schema has no operations.
      return this.operations != null ? this.operations.containsKey(operationName) : false;
    }
  }

  /**
   * Per-table mapping; the two aliases bind from the JSON keys ODataAlias and ODataPluralAlias,
   * and searchMode goes through the custom deserializer in getReadObjectMapper.
   */
  @JsonInclude(value=JsonInclude.Include.NON_NULL)
  public static class Table {
    @JsonProperty(value="ODataAlias")
    private String alias;
    @JsonProperty(value="ODataPluralAlias")
    private String pluralAlias;
    private SearchMode searchMode;
    private Map<String, Column> columns;
    private Collection<String> excludedColumns;

    public String getAlias() {
      return alias;
    }

    public void setAlias(String alias) {
      this.alias = alias;
    }

    public String getPluralAlias() {
      return pluralAlias;
    }

    public void setPluralAlias(String pluralAlias) {
      this.pluralAlias = pluralAlias;
    }

    public SearchMode getSearchMode() {
      return searchMode;
    }

    public void setSearchMode(SearchMode searchMode) {
      this.searchMode = searchMode;
    }

    public Column getColumn(String name) {
      if (this.columns == null)
        return null;

      return this.columns.get(name);
    }

    public void setColumns(Map<String, Column> columns) {
      this.columns = columns;
    }

    public Map<String, Column> getColumns() {
      if (this.columns == null)
        return null;

      return Collections.unmodifiableMap(this.columns);
    }

    public void setExcludedColumns(Collection<String> excludedColumns) {
      this.excludedColumns = excludedColumns;
    }

    /**
     * Read-only view, or null when no exclusions were given.
     */
    public Collection<String> getExcludedColumns() {
      return (this.excludedColumns == null)
          ? null : Collections.unmodifiableCollection(this.excludedColumns);
    }

    @JsonIgnore
    public boolean isExcludedColumn(String colName) {
      // Null exclusions mean no column is excluded.
      return (this.excludedColumns != null && this.excludedColumns.contains(colName));
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append("{ODataAlias: ").append(alias).append("\n");
      sb.append("ODataPluralAlias: ").append(pluralAlias).append("\n");
      sb.append("SearchMode: ").append(searchMode).append("\n");
      sb.append("Columns: ").append(columns == null ? null : columns.toString()).append("}\n");
      return sb.toString();
    }
 }

  /**
   * Per-column mapping; primaryKey binds from "primaryKeyComponent" and columnAlias from "alias".
   */
  @JsonInclude(value=JsonInclude.Include.NON_NULL)
  public static class Column {
    @JsonProperty("primaryKeyComponent")
    private Integer primaryKey;
    @JsonProperty("alias")
    private String columnAlias;
    private Boolean searchable;
    private String indexType;
    private ColumnTypeInfo typeInfo;

    public Integer getPrimaryKey() {
      return primaryKey;
    }

    public void setPrimaryKey(Integer primaryKey) {
      this.primaryKey = primaryKey;
    }

    public Boolean getSearchable() {
      return searchable;
    }

    public void setSearchable(Boolean searchable) {
      this.searchable = searchable;
    }

    public String getIndexType() {
      return indexType;
    }

    public void setIndexType(String indexType) {
      this.indexType = indexType;
    }

    public ColumnTypeInfo getTypeInfo() {
      return typeInfo;
    }

    public void setTypeInfo(ColumnTypeInfo typeInfo) {
      this.typeInfo = typeInfo;
    }

    public String getAlias() {
      return columnAlias;
    }

    public void setAlias(String alias) {
      this.columnAlias = alias;
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append("{PrimaryKeyComponent: ").append(primaryKey).append("\n");
      sb.append("alias: ").append(columnAlias).append("\n");
      sb.append("Searchable: ").append(searchable).append("}\n");
      return sb.toString();
    }
  }

  /**
   * Boxed fields keep values missing from the JSON as null, so NON_NULL leaves them out when
   * serialized.
   */
  @JsonInclude(value=JsonInclude.Include.NON_NULL)
  public static class ColumnTypeInfo {
    private Boolean isNullable;
    private Boolean isAutoIncrement;
    private Boolean isGenerated;
    private Integer columnSize;
    private Integer scale;
    private String dataType;

    public Boolean getIsNullable() {
      return isNullable;
    }

    public void setIsNullable(Boolean isNullable) {
      this.isNullable = isNullable;
    }

    public Boolean getIsAutoIncrement() {
      return isAutoIncrement;
    }

    public void setIsAutoIncrement(Boolean isAutoIncrement) {
      this.isAutoIncrement = isAutoIncrement;
    }

    public Boolean getIsGenerated() {
      return isGenerated;
    }

    public void setIsGenerated(Boolean isGenerated) {
      this.isGenerated = isGenerated;
    }

    public Integer getColumnSize() {
      return columnSize;
    }

    public void setColumnSize(Integer columnSize) {
      this.columnSize = columnSize;
    }

    public Integer getScale() {
      return scale;
    }

    public void setScale(Integer scale) {
      this.scale = scale;
    }

    public String getDataType() {
      return dataType;
    }

    public void setDataType(String dataType) {
      this.dataType = dataType;
    }
  }

  @JsonInclude(value=JsonInclude.Include.NON_NULL)
  public static class Operation {
    private String alias;
    private String odataType;
    /**
     * Default that hasFunctions relies on; only an explicit jdbcType such as "SP" changes the
     * operation's kind.
     */
    private String jdbcType = "UDF";
    private String importAlias;

    public String getAlias() {
      return alias;
    }

    public void setAlias(String name) {
      this.alias = name;
    }

    public String getImportAlias() {
      return importAlias;
    }

    public void setImportAlias(String alias) {
      this.importAlias = alias;
    }

    public String getOdataType() {
      return odataType;
    }

    public void setOdataType(String type) {
      this.odataType = type;
    }

    public String getJdbcType() {
      return jdbcType;
    }

    public void setJdbcType(String jdbcType) {
      this.jdbcType = jdbcType;
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append("{ODataAlias: ").append(alias).append(",").append("\n");
      sb.append("importAlias: ").append(importAlias).append(",").append("\n");
      sb.append("odataType: ").append(odataType).append(",").append("\n");
      sb.append("jdbcType: ").append(jdbcType).append("}\n");
      return sb.toString();
    }
  }

  /**
   * A fresh mapper per parse call; the only customisation maps a SearchMode value through
   * SearchMode.fromString on its string form instead of Jackson's default enum-name matching.
   */
  private ObjectMapper getReadObjectMapper() {
    ObjectMapper mapper = new ObjectMapper();
    SimpleModule module = new SimpleModule();

    module.addDeserializer(SearchMode.class, new JsonDeserializer<SearchMode>() {
      @Override
      public SearchMode deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException {
        return SearchMode.fromString(parser.getValueAsString());
      }
    });
    mapper.registerModule(module);
    return mapper;
  }
}
