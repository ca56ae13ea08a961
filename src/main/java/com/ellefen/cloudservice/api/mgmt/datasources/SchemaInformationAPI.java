/*
 * Answers what a data source's driver reports about its schemas and keeps its OData model. The
 * schema routes all go through read, which loads the data source row, picks the credentials,
 * connects, decides whether the driver's catalogs stand for schemas, checks a named table exists
 * and then serialises whatever the route's MetaDataRead lambda builds. The model routes load the
 * row, parse the stored model into a Jackson tree, change that tree in place and hand it to save,
 * which checks it with SchemaMap, checks mapped tables against the data source when the write
 * answers content, and stores it. The one ObjectMapper is the only state shared between calls.
 */
package com.ellefen.cloudservice.api.mgmt.datasources;

import com.ellefen.cloudservice.api.APIServlet.HttpMethod;
import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.api.ApiRequestInfo;
import com.ellefen.cloudservice.odata.model.SchemaMap;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.util.JsonErrorWriter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Management API for the data sources' schema information and models (README, "Management
 * API"). The schema reads (routes 20-24) look at the data source through its driver's
 * DatabaseMetaData, as the user and password of the headers datasourceuser and datasourcepassword
 * or the stored ones; where the driver has catalogs and no schemas (MariaDB) its catalogs are the
 * schemas. The model (routes 25-28) is the OData mapping that SchemaMap reads
 * ({"odata_mapping_v3":{"schemas":[...]}} or odata_mapping_v2), kept in the data source's row
 * (ODataModel, ModelStatus ready); a model that SchemaMap refuses is answered with SchemaMap's
 * error, one that maps a table the data source does not have with 222206718. The management
 * servlet serves the data source routes through it too (it is a DataSourceConfigAPI). Environment
 * builds it lazily.
 */
public class SchemaInformationAPI extends DataSourceConfigAPI
{
	/** The table types that a schema lists. */
	private static final String[] TABLE_TYPES = { "TABLE", "VIEW" };
	/** The keys of a model's two versions (SchemaMap). */
	private static final String[] MAPPING_FIELDS = { "odata_mapping_v3", "odata_mapping_v2" };
	/** The name of the schema without name in a model (SchemaMap). */
	private static final String NO_SCHEMA = "-";
	/** ModelStatus of a data source without model. */
	private static final int MODEL_NONE = 0;

	/**
	 * Shared by all calls; it parses stored models, serialises changed ones and builds new nodes,
	 * and is never reconfigured after construction.
	 */
	private final ObjectMapper mapper = new ObjectMapper ();

	public SchemaInformationAPI (Environment pEnvironment)
	{
		super (pEnvironment);
	}

	/** An index of a table, as route 23 answers it. */
	static class Index
	{
		public String name;
		public boolean unique;
		public List<String> columns = new ArrayList<String> ();
	}

	/** The primary key of a table, as route 24 answers it (its columns in key order). */
	static class Key
	{
		public String name;
		public List<String> columns = new ArrayList<String> ();
	}

	/** A foreign key of a table and the key of the table it refers to. */
	static class ForeignKey extends Key
	{
		public String referencedSchema;
		public String referencedTable;
		public List<String> referencedColumns = new ArrayList<String> ();
	}

	/** A read of the data source's metadata, giving the answer; pCatalogs as catalogs (). */
	private interface MetaDataRead
	{
		/**
		 * pCatalogs tells the read whether to pass the schema name as the catalog or the schema
		 * argument of the metadata lookups.
		 */
		Object read (DatabaseMetaData pMetaData, boolean pCatalogs) throws SQLException;
	}

	/**
	 * True where the driver names the schemas catalogs (MariaDB's databases).
	 */
	private static boolean catalogs (DatabaseMetaData pMetaData) throws SQLException
	{
		// A driver that cannot qualify tables with a schema is taken to have catalogs in their
		// place, and every lookup below then passes the schema name as the catalog.
		return !pMetaData.supportsSchemasInTableDefinitions ();
	}

	/**
	 * True when the row of a metadata result is of the schema and table (either null for any);
	 * the lookups take the names as patterns, in which _ and % match other names too.
	 */
	private static boolean matches (ResultSet pRow, boolean pCatalogs, String pSchema, String pTable) throws SQLException
	{
		// Looking up "user_1" also returns e.g. "userX1", because _ matches any character;
		// comparing the exact names here drops such rows.
		return ((pSchema == null) || pSchema.equals (pRow.getString (pCatalogs ? "TABLE_CAT" : "TABLE_SCHEM")))
			&& ((pTable == null) || pTable.equals (pRow.getString ("TABLE_NAME")));
	}

	private static boolean hasTable (DatabaseMetaData pMetaData, boolean pCatalogs, String pSchema, String pTable) throws SQLException
	{
		// The schema name goes to whichever argument catalogs() picked; the other stays null so it
		// does not narrow the lookup.
		try (ResultSet rs = pMetaData.getTables (pCatalogs ? pSchema : null, pCatalogs ? null : pSchema, pTable, TABLE_TYPES))
		{
			while (rs.next ())
			{
				if (matches (rs, pCatalogs, pSchema, pTable))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Connects to the data source as the user and password given, or the stored ones, and answers
	 * what pRead reads of its metadata; a table that the data source does not have is a 404, a
	 * group a 400, a failure of the connection or of the read a 400 with the driver's message.
	 */
	private void read (HttpServletResponse pResponse, PrintWriter pOut, long pCallerId, String pId, String pUser, String pPassword,
	                   ApiRequestInfo pRequestInfo, Map<String, String> pQuery, String pSchema, String pTable, MetaDataRead pRead)
		throws IOException
	{
		Answer answer = new Answer (pResponse, pOut, pRequestInfo);
		try
		{
			Row row = loadSimple (answer, pCallerId, pId, pQuery);
			if (row == null)
			{
				return;
			}
			// The header credentials win; the stored password is only decrypted when no header
			// password came, so a header user alone is tried with the stored password.
			String user = (pUser != null) ? pUser : row.user;
			String password = (pPassword != null) ? pPassword : crypt (false, row.password);
			// The connection is opened per call and closed as soon as the read is done.
			try (Connection connection = connect (row, user, password))
			{
				DatabaseMetaData metaData = connection.getMetaData ();
				boolean catalogs = catalogs (metaData);
				// Only routes that name a table get this check; route 21 passes only a schema, so
				// an unknown schema gives an empty list instead of a 404.
				if ((pTable != null) && !hasTable (metaData, catalogs, pSchema, pTable))
				{
					answer.error (404, 222206718, pTable, pSchema);
					return;
				}
				answer.json (pRead.read (metaData, catalogs));
			}
			catch (SQLException ex)
			{
				// Covers both connecting and the lambda's reads, since the lambda runs inside this
				// try.
				answer.error (400, 222206711, row.name, ex.getMessage ());
			}
		}
		catch (ServiceException ex)
		{
			answer.failed (ex);
		}
	}

	/**
	 * Route 20: the data source's schemas, {"schemas":[{"name"}]}.
	 */
	public void fetchSchema (HttpServletResponse pResponse, PrintWriter pOut, long pUserId, String pId, String pUserName, String pDataSourceUser,
	                         String pDataSourcePassword, ApiRequestInfo pRequestInfo, Map<String, String> pQuery) throws IOException
	{
		read (pResponse, pOut, pUserId, pId, pDataSourceUser, pDataSourcePassword, pRequestInfo, pQuery, null, null, (metaData, catalogs) -> {
			List<Map<String, Object>> schemas = new ArrayList<Map<String, Object>> ();
			// Column 1 of both result sets is the schema or catalog name.
			try (ResultSet rs = catalogs ? metaData.getCatalogs () : metaData.getSchemas ())
			{
				while (rs.next ())
				{
					schemas.add (Collections.singletonMap ("name", rs.getString (1)));
				}
			}
			return Collections.singletonMap ("schemas", schemas);
		});
	}

	/**
	 * Route 21: the tables and views of the schema, {"tables":[{"name","type"}]}.
	 */
	public void fetchSchemaTables (HttpServletResponse pResponse, PrintWriter pOut, long pUserId, String pId, String pUserName, String pDataSourceUser,
	                               String pDataSourcePassword, ApiRequestInfo pRequestInfo, Map<String, String> pQuery, String pSchema)
		throws IOException
	{
		read (pResponse, pOut, pUserId, pId, pDataSourceUser, pDataSourcePassword, pRequestInfo, pQuery, pSchema, null, (metaData, catalogs) -> {
			List<Map<String, Object>> tables = new ArrayList<Map<String, Object>> ();
			// "%" lists every table; matches() then keeps only rows of exactly this schema.
			try (ResultSet rs = metaData.getTables (catalogs ? pSchema : null, catalogs ? null : pSchema, "%", TABLE_TYPES))
			{
				while (rs.next ())
				{
					if (matches (rs, catalogs, pSchema, null))
					{
						Map<String, Object> table = new LinkedHashMap<String, Object> ();
						table.put ("name", rs.getString ("TABLE_NAME"));
						table.put ("type", rs.getString ("TABLE_TYPE"));
						tables.add (table);
					}
				}
			}
			return Collections.singletonMap ("tables", tables);
		});
	}

	/**
	 * Route 22: the columns of the table, {"columns":[{"name","dataType","columnSize","scale",
	 * "isNullable","isAutoIncrement","isGenerated"}]}, the type information of a model's column
	 * (SchemaMap.ColumnTypeInfo).
	 */
	public void fetchSchemaColumns (HttpServletResponse pResponse, PrintWriter pOut, long pUserId, String pId, String pUserName, String pDataSourceUser,
	                                String pDataSourcePassword, ApiRequestInfo pRequestInfo, Map<String, String> pQuery, String pSchema, String pTable)
		throws IOException
	{
		read (pResponse, pOut, pUserId, pId, pDataSourceUser, pDataSourcePassword, pRequestInfo, pQuery, pSchema, pTable, (metaData, catalogs) -> {
			List<Map<String, Object>> columns = new ArrayList<Map<String, Object>> ();
			try (ResultSet rs = metaData.getColumns (catalogs ? pSchema : null, catalogs ? null : pSchema, pTable, "%"))
			{
				while (rs.next ())
				{
					if (matches (rs, catalogs, pSchema, pTable))
					{
						Map<String, Object> column = new LinkedHashMap<String, Object> ();
						column.put ("name", rs.getString ("COLUMN_NAME"));
						column.put ("dataType", rs.getString ("TYPE_NAME"));
						column.put ("columnSize", rs.getInt ("COLUMN_SIZE"));
						int scale = rs.getInt ("DECIMAL_DIGITS");
						// wasNull tells a missing scale (null, e.g. for a text column) apart from
						// a real 0, e.g. DECIMAL(10,0).
						column.put ("scale", rs.wasNull () ? null : scale);
						// A driver that does not know whether a column takes nulls
						// (columnNullableUnknown) is answered as not nullable.
						column.put ("isNullable", rs.getInt ("NULLABLE") == DatabaseMetaData.columnNullable);
						// The driver reports "YES", "NO" or an empty string for unknown; anything
						// but "YES" becomes false.
						column.put ("isAutoIncrement", "YES".equals (rs.getString ("IS_AUTOINCREMENT")));
						column.put ("isGenerated", "YES".equals (rs.getString ("IS_GENERATEDCOLUMN")));
						columns.add (column);
					}
				}
			}
			return Collections.singletonMap ("columns", columns);
		});
	}

	/**
	 * Route 23: the indexes of the table, {"indexes":[{"name","unique","columns"}]}.
	 */
	public void fetchSchemaIndexes (HttpServletResponse pResponse, PrintWriter pOut, long pUserId, String pId, String pUserName, String pDataSourceUser,
	                                String pDataSourcePassword, ApiRequestInfo pRequestInfo, Map<String, String> pQuery, String pSchema, String pTable)
		throws IOException
	{
		read (pResponse, pOut, pUserId, pId, pDataSourceUser, pDataSourcePassword, pRequestInfo, pQuery, pSchema, pTable, (metaData, catalogs) -> {
			Map<String, Index> indexes = new LinkedHashMap<String, Index> ();
			// unique false asks for all indexes, not just unique ones; approximate true lets the
			// driver answer from cached statistics.
			try (ResultSet rs = metaData.getIndexInfo (catalogs ? pSchema : null, catalogs ? null : pSchema, pTable, false, true))
			{
				while (rs.next ())
				{
					// Statistic rows describe the table, not an index, so they are skipped.
					if (rs.getShort ("TYPE") != DatabaseMetaData.tableIndexStatistic)
					{
						// One row comes per index column, in column order, so rows are gathered by
						// index name into one Index each.
						Index index = indexes.get (rs.getString ("INDEX_NAME"));
						if (index == null)
						{
							index = new Index ();
							index.name = rs.getString ("INDEX_NAME");
							// Uniqueness is taken from the first row of each index.
							index.unique = !rs.getBoolean ("NON_UNIQUE");
							indexes.put (index.name, index);
						}
						index.columns.add (rs.getString ("COLUMN_NAME"));
					}
				}
			}
			return Collections.singletonMap ("indexes", indexes.values ());
		});
	}

	/**
	 * Route 24: the primary key (null for none) and the foreign keys of the table,
	 * {"primaryKey":{"name","columns"},"foreignKeys":[{"name","columns","referencedSchema",
	 * "referencedTable","referencedColumns"}]}.
	 */
	public void fetchSchemaKeys (HttpServletResponse pResponse, PrintWriter pOut, long pUserId, String pId, String pUserName, String pDataSourceUser,
	                             String pDataSourcePassword, ApiRequestInfo pRequestInfo, Map<String, String> pQuery, String pSchema, String pTable)
		throws IOException
	{
		read (pResponse, pOut, pUserId, pId, pDataSourceUser, pDataSourcePassword, pRequestInfo, pQuery, pSchema, pTable, (metaData, catalogs) -> {
			String catalog = catalogs ? pSchema : null;
			String schema = catalogs ? null : pSchema;
			Key primaryKey = null;
			// getPrimaryKeys orders rows by column name, so the columns are keyed by KEY_SEQ to
			// answer them in key order: a key on (b, a) gives rows a (2) and b (1), answered as
			// [b, a].
			TreeMap<Integer, String> keyColumns = new TreeMap<Integer, String> ();
			try (ResultSet rs = metaData.getPrimaryKeys (catalog, schema, pTable))
			{
				while (rs.next ())
				{
					if (primaryKey == null)
					{
						primaryKey = new Key ();
						primaryKey.name = rs.getString ("PK_NAME");
					}
					keyColumns.put (rs.getInt ("KEY_SEQ"), rs.getString ("COLUMN_NAME"));
				}
			}
			if (primaryKey != null)
			{
				primaryKey.columns.addAll (keyColumns.values ());
			}
			Map<String, ForeignKey> foreignKeys = new LinkedHashMap<String, ForeignKey> ();
			try (ResultSet rs = metaData.getImportedKeys (catalog, schema, pTable))
			{
				while (rs.next ())
				{
					ForeignKey key = foreignKeys.get (rs.getString ("FK_NAME"));
					if (key == null)
					{
						key = new ForeignKey ();
						key.name = rs.getString ("FK_NAME");
						// Where catalogs stand for schemas, the referenced schema is read from the
						// catalog column.
						key.referencedSchema = rs.getString (catalogs ? "PKTABLE_CAT" : "PKTABLE_SCHEM");
						key.referencedTable = rs.getString ("PKTABLE_NAME");
						foreignKeys.put (key.name, key);
					}
					key.columns.add (rs.getString ("FKCOLUMN_NAME"));
					key.referencedColumns.add (rs.getString ("PKCOLUMN_NAME"));
				}
			}
			Map<String, Object> keys = new LinkedHashMap<String, Object> ();
			keys.put ("primaryKey", primaryKey);
			keys.put ("foreignKeys", foreignKeys.values ());
			return keys;
		});
	}

	/**
	 * The data source of a model route (path part 1); null after the error answer, a group having
	 * no model.
	 */
	private Row modelSource (Answer pAnswer, ApiCall pCall) throws ServiceException
	{
		// Path part 1 is the data source id, looked up for the requesting user.
		return loadSimple (pAnswer, pCall.requestUser, pCall.pathElements[1], pCall.queryParameters);
	}

	/**
	 * The stored model; null, after a 404, when the data source has none.
	 */
	private JsonNode stored (Answer pAnswer, Row pRow) throws IOException
	{
		if (pRow.model == null)
		{
			pAnswer.error (404, 222206713, String.valueOf (pRow.id));
			return null;
		}
		// A stored model that is not JSON makes readTree throw an IOException, which leaves the
		// handler rather than being answered here.
		return mapper.readTree (pRow.model);
	}

	/**
	 * The schemas of the model's mapping, an empty list put in where the mapping has none; null
	 * for a model without mapping.
	 */
	private static ArrayNode schemas (JsonNode pModel)
	{
		for (String field : MAPPING_FIELDS)
		{
			// The v3 key is looked at before v2; path() gives a missing node rather than null, so
			// an absent key is just not an object.
			JsonNode mapping = pModel.path (field);
			if (mapping.isObject ())
			{
				JsonNode schemas = mapping.path ("schemas");
				// putArray changes the model itself, so {"odata_mapping_v3":{}} gains "schemas":[]
				// and a later save stores it.
				return schemas.isArray () ? (ArrayNode) schemas : ((ObjectNode) mapping).putArray ("schemas");
			}
		}
		return null;
	}

	/**
	 * The place of the schema of this name ("-" for the one without name) in the model's schemas;
	 * -1 when it has none.
	 */
	private static int indexOf (ArrayNode pSchemas, String pName)
	{
		for (int i = 0; i < pSchemas.size (); i++)
		{
			// A schema with no name or a null name reads as "-", so the path name "-" finds it.
			if (pSchemas.get (i).path ("name").asText (NO_SCHEMA).equals (pName))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * True when SchemaMap reads the model; else answers its error (400 with SchemaMap's code).
	 */
	private boolean check (Answer pAnswer, String pModel) throws IOException
	{
		try
		{
			// Only whether parsing throws matters; the parsed map is dropped.
			new SchemaMap (pModel).parse (pAnswer.context);
			return true;
		}
		catch (ServiceException ex)
		{
			// Written directly instead of through Answer.error, so SchemaMap's own code and
			// message reach the caller.
			pAnswer.response.setStatus (400);
			pAnswer.response.setContentType ("application/json");
			JsonErrorWriter.write (pAnswer.out, ex.getErrorCode (), ex.getMessage ());
			return false;
		}
	}

	/**
	 * The first table that the model maps and the data source does not have, and its schema; null
	 * when it has them all.
	 */
	private static String[] unknownTable (DatabaseMetaData pMetaData, JsonNode pModel) throws SQLException
	{
		ArrayNode schemas = schemas (pModel);
		boolean catalogs = catalogs (pMetaData);
		// A model without a mapping maps no tables, so none can be missing.
		for (JsonNode schema : (schemas == null) ? Collections.<JsonNode> emptyList () : schemas)
		{
			String name = schema.path ("name").asText (NO_SCHEMA);
			// The field names of "tables" are the mapped table names; a schema without "tables"
			// yields none and nothing is checked for it.
			for (java.util.Iterator<String> tables = schema.path ("tables").fieldNames (); tables.hasNext ();)
			{
				String table = tables.next ();
				// "-" turns into a null schema, so the table may be found in any schema.
				if (!hasTable (pMetaData, catalogs, NO_SCHEMA.equals (name) ? null : name, table))
				{
					return new String[] { table, name };
				}
			}
		}
		return null;
	}

	/**
	 * Stores the changed model, when SchemaMap reads it, as ready, and answers pAnswerValue, or
	 * 204 without one. A model that a write gives content (pAnswerValue) must map only tables the
	 * data source has, which is checked over a connection as the stored user (a 400 otherwise).
	 */
	private void save (Answer pAnswer, Row pRow, JsonNode pModel, JsonNode pAnswerValue) throws IOException, ServiceException
	{
		// Serialised before the check so SchemaMap sees exactly the text that gets stored.
		String model = mapper.writeValueAsString (pModel);
		if (!check (pAnswer, model))
		{
			return;
		}
		// The deleting writes pass no answer value and so store without connecting, which also
		// works while the data source cannot be reached.
		if (pAnswerValue != null)
		{
			String password = crypt (false, pRow.password);
			String[] unknown;
			// Always the stored user and password, since model routes have no credential headers.
			try (Connection connection = connect (pRow, pRow.user, password))
			{
				unknown = unknownTable (connection.getMetaData (), pModel);
			}
			catch (SQLException ex)
			{
				pAnswer.error (400, 222206711, pRow.name, ex.getMessage ());
				return;
			}
			if (unknown != null)
			{
				// The cast spreads {table, schema} as two message arguments instead of passing the
				// array as one.
				pAnswer.error (400, 222206718, (Object[]) unknown);
				return;
			}
		}
		storeModel (pRow.id, MODEL_READY, model);
		pAnswer.audit ("Model stored", pRow.id);
		if (pAnswerValue != null)
		{
			pAnswer.json (pAnswerValue);
		}
		else
		{
			pAnswer.response.setStatus (HttpServletResponse.SC_NO_CONTENT);
		}
	}

	/**
	 * Routes 25 and 26: the data source's model, or with pItem the schema of the model that the
	 * path names ("-" for the one without name). GET answers it; POST (25) stores the body as the
	 * model (201); PUT (26) puts the body in the model as the schema of that name, in place of
	 * the one there; DELETE removes the model or the schema (204).
	 */
	public void handleModel (ApiCall pCall, HttpMethod pMethod, boolean pItem) throws IOException
	{
		Answer answer = new Answer (pCall.response, pCall.writer, pCall.requestInfo);
		try
		{
			Row row = modelSource (answer, pCall);
			if (row == null)
			{
				return;
			}
			if (pMethod == HttpMethod.POST)
			{
				// The raw body is checked first; when SchemaMap refuses it the error is already
				// written and model stays null.
				JsonNode model = check (answer, pCall.requestBody.toString ()) ? answer.read (pCall.requestBody, JsonNode.class) : null;
				if (model != null)
				{
					// The model is both what is stored and what is answered, so its tables get
					// checked against the data source.
					save (answer, row, model, model);
				}
				return;
			}
			JsonNode model = stored (answer, row);
			if (model == null)
			{
				return;
			}
			// Without pItem every method other than GET deletes the whole model.
			if (!pItem)
			{
				if (pMethod == HttpMethod.GET)
				{
					answer.json (model);
				}
				else
				{
					// Storing no model with status MODEL_NONE takes the data source back to having
					// no model.
					storeModel (row.id, MODEL_NONE, null);
					answer.audit ("Model deleted", row.id);
					pCall.response.setStatus (HttpServletResponse.SC_NO_CONTENT);
				}
				return;
			}
			// Path part 3 is the schema name.
			String name = pCall.pathElements[3];
			ArrayNode schemas = schemas (model);
			int index = (schemas == null) ? -1 : indexOf (schemas, name);
			// A PUT on a model without mapping falls through to the 404 below, since index is then
			// -1.
			if ((pMethod == HttpMethod.PUT) && (schemas != null))
			{
				ObjectNode body = answer.read (pCall.requestBody, ObjectNode.class);
				if (body != null)
				{
					// The name goes in first so it leads the object, and again after setAll so the
					// body cannot rename it: a body {"name":"x"} PUT at "sales" is stored as
					// "sales".
					ObjectNode schema = mapper.createObjectNode ().put ("name", name);
					schema.setAll (body);
					schema.put ("name", name);
					if (index < 0)
					{
						// PUT of a schema the model lacks adds it at the end.
						schemas.add (schema);
					}
					else
					{
						schemas.set (index, schema);
					}
					save (answer, row, model, schema);
				}
			}
			else if (index < 0)
			{
				answer.error (404, 222206720, String.valueOf (row.id), name);
			}
			else if (pMethod == HttpMethod.GET)
			{
				answer.json (schemas.get (index));
			}
			else
			{
				// The schema is removed from the tree in place, then saved without an answer
				// value, giving 204.
				schemas.remove (index);
				save (answer, row, model, null);
			}
		}
		catch (ServiceException ex)
		{
			answer.failed (ex);
		}
	}

	/**
	 * Routes 27 and 28: the tables of the model's first schema (SchemaMap.getDefaultSchema), or
	 * with pItem the table that the path names. GET answers {"tables":{name:table}} or the table;
	 * POST (27) adds the tables of the body's {"tables":{...}} in place of those of the same name;
	 * PUT (28) puts the body in as the table of that name; DELETE removes the tables (the schema
	 * then maps all of its tables) or the table (204).
	 */
	public void handleModelTable (ApiCall pCall, HttpMethod pMethod, boolean pItem) throws IOException
	{
		Answer answer = new Answer (pCall.response, pCall.writer, pCall.requestInfo);
		try
		{
			Row row = modelSource (answer, pCall);
			JsonNode model = (row == null) ? null : stored (answer, row);
			if (model == null)
			{
				return;
			}
			ArrayNode schemas = schemas (model);
			// These routes only work on the first schema; a model without one is answered like a
			// data source without model.
			if ((schemas == null) || schemas.isEmpty () || !schemas.get (0).isObject ())
			{
				answer.error (404, 222206713, String.valueOf (row.id));
				return;
			}
			ObjectNode schema = (ObjectNode) schemas.get (0);
			// When the schema has no "tables", a new node stands in that is not yet part of the
			// model, so GET and DELETE leave the model as it is.
			ObjectNode tables = schema.path ("tables").isObject () ? (ObjectNode) schema.get ("tables") : mapper.createObjectNode ();
			String table = pItem ? pCall.pathElements[4] : null;
			if (pMethod == HttpMethod.GET)
			{
				if (!pItem)
				{
					answer.json (Collections.singletonMap ("tables", tables));
				}
				else if (tables.has (table))
				{
					answer.json (tables.get (table));
				}
				else
				{
					answer.error (404, 222206719, table, String.valueOf (row.id));
				}
				return;
			}
			if (pMethod == HttpMethod.DELETE)
			{
				if (!pItem)
				{
					schema.remove ("tables");
				}
				else if (tables.remove (table) == null)
				{
					answer.error (404, 222206719, table, String.valueOf (row.id));
					return;
				}
				save (answer, row, model, null);
				return;
			}
			ObjectNode body = answer.read (pCall.requestBody, ObjectNode.class);
			if (body == null)
			{
				return;
			}
			// POST needs a "tables" object; PUT of one table takes any object as the table.
			if (!pItem && !body.path ("tables").isObject ())
			{
				answer.error (400, 222207940, "tables");
				return;
			}
			schema.set ("tables", tables);
			if (pItem)
			{
				tables.set (table, body);
			}
			else
			{
				// setAll replaces tables of the same name and keeps the rest: {a, b} with a body
				// of {b, c} becomes {a, b, c}, with the body's b.
				tables.setAll ((ObjectNode) body.get ("tables"));
			}
			// The answer is the table put in, or all tables after the merge, and because it is
			// content the mapped tables get checked.
			save (answer, row, model, pItem ? body : mapper.createObjectNode ().set ("tables", tables));
		}
		catch (ServiceException ex)
		{
			answer.failed (ex);
		}
	}
}
