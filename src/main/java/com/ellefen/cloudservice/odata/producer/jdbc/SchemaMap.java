/*
 * Reads a JSON schema map into a list of Schema objects (table aliases, search modes, excluded
 * tables and columns, and key column positions) and writes that list back out as JSON. init walks
 * the token stream from a Reader: a top-level "odata_mapping_v2" field hands the rest of the
 * stream to Jackson data binding of a "schemas" array, while any other first field goes to a
 * hand-written parser for the older flat layout that builds a single Schema. Malformed input
 * surfaces as BAD_REQUEST ODataProducerExceptions. The schemas list is the shared state: the v2
 * path replaces it, the v1 path and addSchema append to it, and the first entry serves as the
 * default schema.
 */
package com.ellefen.cloudservice.odata.producer.jdbc;

import com.ellefen.cloudservice.odata.model.SearchMode;
import com.ellefen.cloudservice.servlets.Environment;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.odata4j.exceptions.ODataProducerException;
import org.pellara.exceptions.ODataProducerExceptions;

/**
 * container is the JSON Schema Map in java object. 
 */
public class SchemaMap {
  //fields in the Schema Map content
    static final String SCHEMA_FIELD = "schemaName";
    private static final String INCLUDED_FIELD = "includedTables";
    private static final String EXCLUDED_FIELD = "excludedTables";
    private static final String TABLEMAPPING_FIELD = "tableMapping";
    private static final String NAME_FIELD = "name";
    private static final String ENTITYNAME_FIELD = "entityName";
    private static final String PLURALENTITYNAME_FIELD = "pluralEntityName";
    private static final String KEY_FIELD = "key";
    /**
     * Top-level field whose presence selects the v2 layout; any other first field selects the v1
     * layout.
     */
    private static final String VERSION2_FIELD = "odata_mapping_v2";
    private static final String SCHEMAS_FIELD = "schemas";
    /**
     * A schema named "-" is stored with a null name, so it is never matched by hasSchema.
     */
    private static final String NULL_SCHEMA_NAME = "-";

    /**
     * Null fields are left out when a schema is written, so unset lists and maps do not appear in
     * the output.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Schema {
        /**
         * Stays 2 for Jackson-bound schemas because binding ignores it; only the v1 parser lowers
         * it to 1, and isMappedTable chooses its rule from this value.
         */
        @JsonIgnore
        private int version = 2;

        private String name;

        /**
         * Ignored by Jackson, so only the v1 parser ever fills this set.
         */
        @JsonIgnore
        private Collection<String> includedTables;

        private Collection<String> excludedTables;
        /**
         * map of Table name to Table 
         */
        private Map<String, Table> tables;

        /**
         * Returns null both when no mapping was given and when the table has no entry.
         */
        public Table getTable(String table) {
            if (this.tables == null) {
                return null;
            }
            return this.tables.get(table);
        }
        
        /**
         * Read-only view, so callers cannot add mappings after parsing.
         */
        public Map<String, Table> getTables(){
          if(this.tables == null){
            return null;
          }
          return Collections.unmodifiableMap(this.tables);
        }
        
        public void setExcludedTables(Collection<String> tables){
          excludedTables = tables;
        }

        @JsonIgnore
        public String getName() {
            return this.name;
        }

        @JsonProperty(SchemaMap.NAME_FIELD)
        public void setName(String name) {
            // Translates the "-" placeholder into a null name before storing it.
            if (SchemaMap.NULL_SCHEMA_NAME.equals(name)) {
                name = null;
            }
            this.name = name;
        }

        /**
         * Example: a v1 schema with includedTables {A} maps "A" but not "B"; a v2 schema with
         * mappings for A and B maps only those two; a schema with neither falls through to the
         * exclusion list.
         */
        @JsonIgnore
        public boolean isMappedTable(String table) {
            // A v1 schema with an empty include list, or with only tableMapping entries, skips
            // both membership rules and is decided by the exclusion list alone.
            if (this.version == 1 && (this.includedTables != null && !this.includedTables.isEmpty())) {
                return includedTables.contains(table);
            }
            if (this.version > 1 && (this.tables != null && !this.tables.isEmpty())) {
                return this.tables.containsKey(table);
            }

            // Without an exclusion list every table counts as mapped.
            if (excludedTables == null) {
                return true;
            }
            return !excludedTables.contains(table);
        }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Table {
        /**
         * These JSON names are used for both reading and writing; v1 input fills them from
         * entityName and pluralEntityName instead.
         */
        @JsonProperty("ODataAlias")
        private String alias;
        @JsonProperty("ODataPluralAlias")
        private String pluralAlias;
        /**
         * Read and written as a string through the custom SearchMode converters registered in the
         * read and write mappers.
         */
        private SearchMode searchMode;
        private Map<String, Column> columns;
        private Collection<String> excludedColumns;

        public String getAlias() {
            return alias;
        }

        public void setAlias(final String alias) {
            this.alias = alias;
        }

        public String getPluralAlias() {
            return pluralAlias;
        }

        public void setPluralAlias(final String pluralAlias) {
            this.pluralAlias = pluralAlias;
        }

        public SearchMode getSearchMode() {
            return searchMode;
        }

        public void setSearchMode(final SearchMode searchMode) {
            this.searchMode = searchMode;
        }

        /**
         * Returns null when the table has no column entries or the column is not listed.
         */
        public Column getColumn(final String column) {
            if (this.columns == null) {
                return null;
            }
            return this.columns.get(column);
        }

        public void setColumns(final Map<String, Column> columns) {
            this.columns = columns;
        }
        
        public Map<String, Column> getColumns(){
          if(this.columns == null){
            return null;
          }
          return Collections.unmodifiableMap(this.columns);
        }

        public void setExcludedColumns(final Collection<String> excludedColumns) {
            this.excludedColumns = excludedColumns;
        }

        public Collection<String> getExcludedColumns() {
            // Read-only view, or null when no exclusions were given.
            return this.excludedColumns == null ? null : Collections.unmodifiableCollection(this.excludedColumns);
        }

        @JsonIgnore
        public boolean isExcludedColumn(final String col) {
            // With no exclusion list no column is excluded.
            return excludedColumns == null ? false : excludedColumns.contains(col);
        }

        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            builder.append("{ODataAlias: ").append(alias).append("\n");
            builder.append("ODataPluralAlias: ").append(pluralAlias).append("\n");
            builder.append("SearchMode: ").append(searchMode).append("\n");
            builder.append("Columns: ").append(columns == null ? null : columns.toString()).append("}\n");
            return builder.toString();
        }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Column {
        /**
         * 1-based position of the column within the table's key, written as "primaryKeyComponent";
         * the v1 parser sets it from the order of the key array.
         */
        @JsonProperty("primaryKeyComponent")
        private Integer primaryKey;
        private Boolean searchable;
        private String indexType;
        
        public Integer getPrimaryKey(){
          return primaryKey;
        }
        
        public void setPrimaryKey(Integer i){
          primaryKey = i;
        }
        
        public Boolean getSearchable(){
          return searchable;
        }
        
        public void setSearchable(Boolean b){
          searchable = b;
        }
        
        public String getIndexType(){
          return indexType;
        }
        
        public void setIndexType(String str){
          indexType = str;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("{PrimaryKeyComponent: ").append(primaryKey).append("\n");
            builder.append("Searchable: ").append(searchable).append("}\n");
            return builder.toString();
        }

    }

    /**
     * The first entry is the default schema; the v2 path swaps in a new list, while v1 parsing and
     * addSchema append.
     */
    private List<Schema> schemas = new ArrayList<Schema>();
    // This is for test
    static String test = "{  \"schemaName\":\"test01\",  \"includedTables\":    [      \"TYPESTABLE\",      \"OrderDetail\",      \"Order$Detail\",      \"Order Detail\",      \"123Order Detail\"    ],  \"excludedTables\":    [    ],  \"tableMapping\":    [      {        \"name\": \"TYPESTABLE\",        \"entityName\": \"Type\",        \"pluralEntityName\": \"Types\"      },      \t\t {        \"name\": \"Order$Detail\",        \"key\":          [            \"col1\",            \"col2\"          ]      },      {        \"name\": \"Order Detail\",        \"entityName\": \"OrderDetail2\",        \"pluralEntityName\": \"OrderDetail2s\",        \"key\":          [            \"col1\",            \"col2\"          ]      }    ]}";

    /**
     * Command-line check: parses a file or the built-in sample and prints the default schema name
     * and the JSON form of all schemas.
     */
    public static void main(String[] args) {
        SchemaMap map = new SchemaMap();
        Reader reader;
        // Falls back to the embedded sample when no argument is given or the named file does not
        // exist.
        if (args.length > 0 && new File(args[0]).exists()) {
            try {
                reader = new FileReader(args[0]);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            }
        } else {
            reader = new StringReader(SchemaMap.test);
        }
        try {
            map.init(reader);
            Schema defaultSchema = map.getDefaultSchema();
            if(defaultSchema != null)
              System.out.println("default schema name ===> " + defaultSchema.getName());
            else
              System.out.println("No default schema");
            
            System.out.println(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns null when no schema has been loaded.
     */
    public Schema getDefaultSchema(){
      Schema rst = null;
      if(this.schemas != null && this.schemas.size() != 0){
        rst = this.schemas.get(0);
      }
      return rst;
    }

    public void init(Reader reader) throws ODataProducerException {
        try {
            ObjectMapper objMapper = getReadObjectMapper();
            // Building the factory around the mapper gives the parser a codec, which the v2 path
            // needs to call readValueAs.
            JsonFactory factory = new JsonFactory(objMapper);

            JsonParser parser = factory.createParser(reader);
            JsonToken currentToken = null;
            // Only field names at the current position are acted on; every other token is skipped.
            while (!parser.isClosed()) {
                currentToken = parser.nextToken();

                if (JsonToken.FIELD_NAME.equals(currentToken)) {
                    String name = parser.getCurrentName();
                    if (name.equals(SchemaMap.VERSION2_FIELD)) {
                        // The v2 parser reads until the stream closes, so the loop ends right
                        // after it returns.
                        parseSchemaMapV2(parser);
                        continue;
                    }
                    // In a server outside cloud mode only the v2 format is accepted; any other
                    // first field fails as a bad request naming that field. Outside a server (main)
                    // the thread's context has no environment, and both formats are read.
                    Environment environment = Environment.getThreadLocalContext().environment;
                    if (environment != null && !environment.cloudMode)
                        throw ODataProducerExceptions.create(Response.Status.BAD_REQUEST,
                                222206342, name);

                    // The field token just read is passed on so the v1 parser handles this first
                    // field itself.
                    parseSchemaMapV1(parser, currentToken);
                }
            }

        } catch (JsonParseException exc) {
            // Caught before IOException because a parse exception is a subclass of it and would
            // otherwise be reported with the general I/O code.
            throw ODataProducerExceptions.create(Response.Status.BAD_REQUEST, 222206323);
        } catch (IOException exc) {
            throw ODataProducerExceptions.create(Response.Status.BAD_REQUEST, 222206324,
                    exc.toString());
        }

    }

    private ObjectMapper getReadObjectMapper() {
        ObjectMapper objMapper = new ObjectMapper();
        SimpleModule module = new SimpleModule();
        // Turns the string value into a SearchMode through SearchMode.fromString.
        JsonDeserializer<SearchMode> searchModeDeserializer = new JsonDeserializer<SearchMode>() {
            @Override
            public SearchMode deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException,
                    JsonProcessingException {
                return SearchMode.fromString(jp.getValueAsString());
            }
        };
        module.addDeserializer(SearchMode.class, searchModeDeserializer);
        objMapper.registerModule(module);

        return objMapper;
    }

    /**
     * Mirror of the read mapper: writes a SearchMode as its toString value.
     */
    private ObjectMapper getWriteObjectMapper() {
        ObjectMapper objMapper = new ObjectMapper();
        SimpleModule module = new SimpleModule();
        JsonSerializer<SearchMode> searchModeSerializer = new JsonSerializer<SearchMode>() {
            @Override
            public void serialize(SearchMode searchMode, JsonGenerator jg, SerializerProvider serializerProvider)
                    throws IOException, JsonProcessingException {
                jg.writeString(searchMode.toString());
            }
        };

        module.addSerializer(SearchMode.class, searchModeSerializer);
        objMapper.registerModule(module);

        return objMapper;
    }

    /**
     * Consumes the rest of the stream, accepting only schemaName, includedTables, excludedTables
     * and tableMapping; any other field name ends parsing with BAD_REQUEST naming it. The Schema
     * is created by whichever known field comes first.
     */
    private void parseSchemaMapV1(JsonParser parser, JsonToken token) throws JsonParseException, IOException {
        Schema s = null;
        while (!parser.isClosed()) {
            // Non-field tokens such as a closing brace are passed over; each branch above advances
            // onto its own value first.
            if (token == JsonToken.FIELD_NAME) {
                String name = parser.getCurrentName();
                if (name.equals(SchemaMap.SCHEMA_FIELD)) {
                    parser.nextToken();
                    if (s == null)
                        s = new Schema();
                    s.setName(parser.getValueAsString());
                } else if (name.equals(SchemaMap.INCLUDED_FIELD)) {
                    Set<String> included = parseTableNameArray(parser, SchemaMap.INCLUDED_FIELD);
                    if (s == null)
                        s = new Schema();
                    s.includedTables = included;
                } else if (name.equals(SchemaMap.EXCLUDED_FIELD)) {
                    Set<String> excluded = parseTableNameArray(parser, SchemaMap.EXCLUDED_FIELD);
                    if (s == null)
                        s = new Schema();
                    s.excludedTables = excluded;
                } else if (name.equals(SchemaMap.TABLEMAPPING_FIELD)) {
                    if (s == null)
                        s = new Schema();
                    parseTableInfo(parser, s);
                } else
                    throw ODataProducerExceptions.create(Response.Status.BAD_REQUEST,
                            222206342, name);
            }
            // Advances after the branch has consumed the value, so the next loop pass sees the
            // following field name.
            token = parser.nextToken();
        }

        if (s != null) {
            // Marked as version 1 only after parsing, so isMappedTable applies the include-list
            // rule to it.
            s.version = 1;
            this.schemas.add(s);
        }
    }

    private void parseSchemaMapV2(JsonParser parser) throws JsonParseException, IOException {
        // Moves onto the opening brace of the "odata_mapping_v2" value so the loop below reads the
        // fields inside it.
        parser.nextToken();
        
        boolean isSchemaInit = false;
        while (!parser.isClosed()) {
            if (parser.nextToken() == JsonToken.FIELD_NAME) {
                String name = parser.getCurrentName();
                if (name.equals(SchemaMap.SCHEMAS_FIELD)) {
                    parser.nextToken();
                    // Moves to the start of the array and lets Jackson bind every schema, table
                    // and column; the result replaces whatever list was there.
                    this.schemas = parser.readValueAs(new TypeReference<List<Schema>>() {
                    });
                    isSchemaInit = true;
                } else
                    throw ODataProducerExceptions.create(Response.Status.BAD_REQUEST,
                            222206342, name);
            }
        }
        
        // The v2 object must contain "schemas"; otherwise the request fails naming that field.
        if(!isSchemaInit)
          throw ODataProducerExceptions.create(Response.Status.BAD_REQUEST, 222206325, SCHEMAS_FIELD);
    }

    /**
     * Requires the value to be an array and collects each element's string value; duplicates
     * collapse, and an empty array yields an empty set, not null.
     */
    private Set<String> parseTableNameArray(JsonParser parser, String fieldName) throws IOException,
            ODataProducerException {
        JsonToken token = parser.nextToken();
        if (token != JsonToken.START_ARRAY)
            throw ODataProducerExceptions.create(Response.Status.BAD_REQUEST, 222206323, fieldName,
                    token.toString());
        token = parser.nextToken();
        Set<String> includedTables = new HashSet<String>();
        while (token != JsonToken.END_ARRAY) {
            includedTables.add(parser.getValueAsString());
            token = parser.nextToken();
        }
        return includedTables;

    }

    /**
     * Reads an array of table objects into s.tables. Each object needs "name"; entityName and
     * pluralEntityName set the aliases and "key" sets the columns, while other fields are passed
     * over.
     */
    private void parseTableInfo(JsonParser parser, Schema s) throws IOException, ODataProducerException {
        JsonToken token = parser.nextToken();
        if (token != JsonToken.START_ARRAY)
            throw ODataProducerExceptions.create(Response.Status.BAD_REQUEST, 222206323,
                    TABLEMAPPING_FIELD, token.toString());
        token = parser.nextToken();

        // Array elements that are not objects are skipped.
        while (token != JsonToken.END_ARRAY) {
            if (token == JsonToken.START_OBJECT) {
                token = parser.nextToken();
                String tableName = null;
                Table t = new Table();

                while (token != JsonToken.END_OBJECT) {

                    if (token == JsonToken.FIELD_NAME) {

                        String fieldName = parser.getCurrentName();
                        if (fieldName.equals(SchemaMap.NAME_FIELD)) {
                            parser.nextToken();
                            tableName = parser.getValueAsString();
                        } else if (fieldName.equals(SchemaMap.ENTITYNAME_FIELD)) {
                            parser.nextToken();
                            t.setAlias(parser.getValueAsString());
                        } else if (fieldName.equals(SchemaMap.PLURALENTITYNAME_FIELD)) {
                            parser.nextToken();
                            t.setPluralAlias(parser.getValueAsString());
                        } else if (fieldName.equals(SchemaMap.KEY_FIELD)) {
                            // Each key column gets its 1-based position: ["col1","col2"] gives
                            // col1 position 1 and col2 position 2. A repeated name keeps its last
                            // position, so ["a","b","a"] gives a 3 and b 2.
                            List<String> pks = parseKeyColumnArray(parser);
                            Map<String, Column> colMap = new HashMap<String, Column>();
                            for (int i = 0; i < pks.size(); i++) {
                                Column col = new Column();
                                String colName = pks.get(i);
                                col.setPrimaryKey(i + 1);
                                colMap.put(colName, col);
                            }
                            // A second "key" field in the same object replaces the column map
                            // built by the first.
                            t.setColumns(colMap);
                        }
                    }

                    token = parser.nextToken();
                } // end of one table info field
                // Checked after the whole object is read, so "name" may appear after the other
                // fields.
                if (tableName == null) {
                    throw ODataProducerExceptions.create(Response.Status.BAD_REQUEST,
                            222206325, NAME_FIELD);

                }
                if (s.tables == null)
                    s.tables = new HashMap<String, Table>();
                s.tables.put(tableName, t);

            } // end of table info object
            token = parser.nextToken();
        } // end of table info array
    }

    /**
     * Keeps array order and duplicates, because position in this list becomes the key component
     * number.
     */
    private List<String> parseKeyColumnArray(JsonParser parser) throws IOException, ODataProducerException {
        JsonToken token = parser.nextToken();
        if (token != JsonToken.START_ARRAY)
            throw ODataProducerExceptions.create(Response.Status.BAD_REQUEST, 222206323,
                    KEY_FIELD, token.toString());
        token = parser.nextToken();
        List<String> keyColumns = new ArrayList<String>();
        while (token != JsonToken.END_ARRAY) {
            keyColumns.add(parser.getValueAsString());
            token = parser.nextToken();
        }
        return keyColumns;

    }

    /**
     * Read-only view of the loaded schemas.
     */
    public List<Schema> getSchemas() {
        return Collections.unmodifiableList(this.schemas);
    }

    protected void setSchemas(List<Schema> schemas) {
        this.schemas = schemas;
    }

    /**
     * This method is not thread safe and should be used during initializing stage. 
     * @param defaultName not used; the first one added is default schema
     * @param schema the schema to add
     */
    public void addSchema(String defaultName, Schema schema) {
        // Adds the list on demand when setSchemas left it null; appending keeps the first schema
        // added as the default.
        if (this.schemas == null) {
            this.schemas = new ArrayList<Schema>();
        }
        this.schemas.add(schema);
    }
    
    /**
     * Matches names exactly and case-sensitively; schemas with a null name are never matched, so
     * hasSchema(null) is false.
     */
    public boolean hasSchema(String name){
      if (this.schemas == null) {
          return false;
      }
      for(Schema s : this.schemas){
        if(s.getName() != null && s.getName().equals(name))
          return true;
      }
      
      return false;
    }

    /**
     * Writes the schema list as a JSON array with the write mapper, omitting fields marked ignored
     * such as version and includedTables; returns null if writing fails.
     */
    @Override
    public String toString() {
        StringWriter w = new StringWriter();
        ObjectMapper objMapper = getWriteObjectMapper();
        JsonGenerator gen = null;
        try {
            gen = new JsonFactory(objMapper).createGenerator(w);
            gen.writeObject(schemas);
            return w.toString();
        } catch (IOException e) {
            return null;
        }
    }

}
