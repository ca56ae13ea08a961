/*
 * Serves the management handlers for data sources, reading and writing the account database
 * through run, whose lambdas get a connection and a context. Every handler builds an Answer,
 * resolves the owner with owner, and then fetches the row with find, load, loadGroup or
 * loadSimple. Each step writes its own error answer and returns null, and the next step is skipped
 * on null, so a failing request gets one error answer. Passwords are kept encrypted by crypt and
 * decrypted only to connect. Each write is followed by a change broadcast and an audit line, and
 * the answer is read back from the database. The data store profiles are read once, at
 * construction.
 */
package com.ellefen.cloudservice.api.mgmt.datasources;

import com.ellefen.cloudservice.api.API;
import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.api.ApiRequestInfo;
import com.ellefen.cloudservice.api.internal.logs.LogsHandler;
import com.ellefen.cloudservice.api.mgmt.datasources.arc.ArcDatasourceUtils;
import com.ellefen.cloudservice.api.mgmt.datasources.arc.json.ArcDatasourceFileInfo;
import com.ellefen.cloudservice.plugins.auth.AuthPrincipal;
import com.ellefen.cloudservice.servlets.DbConnection;
import com.ellefen.cloudservice.servlets.EncryptorDecryptor;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.QueryType;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.servlets.WriteStatementKey;
import com.ellefen.cloudservice.servlets.messagequeue.json.DataSourceChangedMessage;
import com.ellefen.cloudservice.servlets.messagequeue.json.DataSourceDeletedMessage;
import com.ellefen.cloudservice.spring.api.mgmt.datasources.models.DataSource;
import com.ellefen.cloudservice.spring.api.mgmt.datasources.models.DataSourcesList;
import com.ellefen.cloudservice.spring.api.mgmt.datasources.services.DataSourcesServiceImpl;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Management API for the data source configurations (README, "Management API"): the data
 * stores, a user's data sources in the DataSource table (the ones CloudSql's /login finds, the
 * password encrypted with the key manager's key), their test and refresh, the members of a group
 * data source, the OData model's creation and export, the driver file, the users a data source
 * is shared with and the log lines of a data source. A call names the data source by its id; the
 * query parameter user names another owner, for a caller with permission 12, or 21 for that
 * user's tenant. Environment builds it lazily and, outside local mode, preloads the data store
 * profiles through it; the admin API and the Spring listing read a user's data sources through it.
 */
public class DataSourceConfigAPI extends API
{
	/**
	 * preloadDataStores reads only files with exactly this name, at any depth; it skips every
	 * other file.
	 */
	static final String PROFILE_FILE = "profile.xml";
	/** The data store of the group data sources, whose members are other data sources of the owner. */
	public static final int GROUP_DATA_STORE = 3;
	/** Where the OData service of a data source answers (the path, then the data source's name). */
	static final String ODATA_PATH = "/api/odata4/";
	/** ModelStatus: no model, its creation runs, a model is stored, its creation failed. */
	static final String[] MODEL_STATUS = { "none", "creating", "ready", "failed" };
	/**
	 * These index MODEL_STATUS as the row's status column holds it: 1 is written when creation
	 * starts, and 2 or 3 when it ends. Status 0 has no constant here.
	 */
	static final int MODEL_CREATING = 1;
	static final int MODEL_READY = 2;
	static final int MODEL_FAILED = 3;
	/** The member filter value that stands for none (DataSourcesServiceImpl). */
	static final long NO_MEMBER = -32681;

	protected final int retryLimit;
	/** The data store profiles by id (Environment.getDataStoreConfigs). */
	protected final Map<Integer, DataSourceProfile> dataStoreMap;

	public DataSourceConfigAPI (Environment pEnvironment)
	{
		super (pEnvironment);
		retryLimit = pEnvironment.accountDbSettings.retryLimit;
		// Listings drop rows whose data store is not a key of this map, and create and
		// getDataStore reject ids it lacks, so this map decides which data stores the API knows.
		dataStoreMap = pEnvironment.getDataStoreConfigs ();
	}

	/**
	 * Adds the profiles of the data stores described in pDir to pProfiles, by data store id: each
	 * profile.xml below pDir (datastores/&lt;driver&gt;/&lt;data store&gt;/profile.xml, as ExtractDatastores
	 * writes them) whose root element carries the attributes id and name. A missing folder adds
	 * nothing; a profile that cannot be read, or whose id is no number, is an error.
	 */
	public static void preloadDataStores (ThreadLocalContext pContext, TreeMap<Integer, DataSourceProfile> pProfiles, String pDir)
		throws ServiceException
	{
		// listFiles gives null when pDir is missing or is not a directory, which ends this branch
		// without an error.
		File[] files = new File (pDir).listFiles ();
		if (files == null)
		{
			return;
		}
		// Sorting by path fixes the walk order. When two profiles carry the same id, the one later
		// in path order replaces the earlier one in pProfiles.
		Arrays.sort (files);
		for (File file : files)
		{
			if (file.isDirectory ())
			{
				// Recursing into each subfolder finds profile.xml files at any depth, not only at
				// the datastores/driver/store level.
				preloadDataStores (pContext, pProfiles, file.getPath ());
			}
			else if (file.getName ().equals (PROFILE_FILE))
			{
				String id = null;
				try (InputStream in = new FileInputStream (file))
				{
					XMLStreamReader reader = XMLInputFactory.newInstance ().createXMLStreamReader (in);
					// nextTag moves to the start of the root element, skipping prolog whitespace
					// and comments. Only the root's attributes are read; the rest of the file is
					// never parsed.
					reader.nextTag ();
					id = reader.getAttributeValue (null, "id");
					DataSourceProfile profile = new DataSourceProfile (reader.getAttributeValue (null, "name"));
					// A missing id attribute makes Integer.valueOf(null) throw
					// NumberFormatException, so the error then reads id null. A non-numeric id
					// such as x7 fails the same way and reads id x7.
					pProfiles.put (Integer.valueOf (id), profile);
					reader.close ();
					pContext.beginMessage ("Data store profile");
					pContext.appendField ("id", id);
					pContext.appendField ("name", profile.getName ());
					pContext.appendField ("file", file.getPath ());
					pContext.logInfo ();
				}
				catch (IOException | XMLStreamException | NumberFormatException ex)
				{
					throw pContext.createError (222206011, "data store profile " + file + " (id " + id + ")", ex);
				}
			}
		}
	}

	/**
	 * Tells every server, through the broadcast topic, that the data source changed.
	 */
	public static void broadcastDataSourceChange (ThreadLocalContext pContext, long pDataSourceId) throws ServiceException
	{
		// Static, so code outside this class can post the change with only a context. Every write
		// handler here calls it after its database change.
		pContext.environment.postMessage (new DataSourceChangedMessage (pDataSourceId));
	}

	/** The body of a data source that create and update read. */
	static class DataSourceJson
	{
		public String name;
		/**
		 * This is an Integer rather than an int, so an absent dataStore reads as null: create
		 * reports it as missing, and update keeps the stored one.
		 */
		public Integer dataStore;
		public String description;
		public String url;
		public String user;
		/**
		 * Plain text as the client sends it. Create and update encrypt it, and test uses it as
		 * given.
		 */
		public String password;
	}

	/** The body of a group's members: the ids of the member data sources. */
	static class MembersJson
	{
		/**
		 * Ids of data sources, possibly repeated; writeMembers keeps the first of each.
		 */
		public List<Long> members;
	}

	/** The body of a data source's permissions: the names of the users it is shared with. */
	static class UsersJson
	{
		/**
		 * User names, possibly repeated; updatePermissions looks each one up once, in every
		 * tenant.
		 */
		public List<String> users;
	}

	/** A data source of its owner, as the DataSource table holds it (the password encrypted). */
	static class Row
	{
		long id;
		String name;
		int dataStore;
		String description;
		String url;
		String user;
		/**
		 * Encrypted by crypt. It is decrypted only to connect, in testDataSource and
		 * startAsynchronousModelCreation.
		 */
		String password;
		boolean disabled;
		/**
		 * The stored status integer, used directly as the index into MODEL_STATUS: 2 gives ready.
		 */
		int modelStatus;
		/**
		 * The stored OData model JSON. A running or failed creation keeps the previous value, and
		 * null makes exportModel answer 404.
		 */
		String model;
	}

	/**
	 * Where a handler's answer goes: the response, its writer and the request it answers.
	 */
	class Answer
	{
		final HttpServletResponse response;
		final PrintWriter out;
		final ApiRequestInfo info;
		/**
		 * Taken at construction from the thread-local context of the thread that builds the
		 * Answer. createModel runs on another thread and uses its own background context instead.
		 */
		final ThreadLocalContext context = Environment.getThreadLocalContext ();

		Answer (HttpServletResponse pResponse, PrintWriter pOut, ApiRequestInfo pInfo) throws IOException
		{
			response = pResponse;
			// exportModel, exportDriverFiles and getDataSourceLogs pass no writer, so the
			// response's own writer is fetched here when the Answer is built.
			out = (pOut != null) ? pOut : pResponse.getWriter ();
			info = pInfo;
		}

		void error (int pStatus, int pMessageId, Object... pArgs)
		{
			// Writes the error answer but does not stop the handler, so every caller returns, or
			// hands back null, right after calling it.
			errorResponse (response, out, errorManager, pStatus, pMessageId, pArgs, info, context);
		}

		void json (Object pValue) throws IOException
		{
			// The mapper comes from a shared pool and goes back in finally, even when
			// serialization throws.
			ObjectMapper mapper = environment.mapperPool.acquire (systemSession);
			try
			{
				response.setContentType ("application/json");
				out.write (mapper.writeValueAsString (pValue));
			}
			finally
			{
				environment.mapperPool.release (mapper, systemSession);
			}
		}

		/** The body as this JSON type; null, after a 400, when it is no such JSON. */
		<T> T read (StringBuilder pInput, Class<T> pType)
		{
			ObjectMapper mapper = environment.mapperPool.acquire (systemSession);
			try
			{
				// Malformed JSON and wrong value types end here with a 400 and null. So does an
				// empty body, because Jackson refuses empty content.
				return mapper.readValue (pInput.toString (), pType);
			}
			catch (IOException ex)
			{
				error (400, 222208080);
				return null;
			}
			finally
			{
				environment.mapperPool.release (mapper, systemSession);
			}
		}

		/** Logs what the call did to the data source, with its id ([dataSourceId=N], route 68). */
		void audit (String pOperation, long pDataSourceId)
		{
			context.beginMessage (pOperation);
			// getDataSourceLogs searches for the field name dataSourceId, used here and in
			// createModel, so these names must change together.
			info.appendTo (context);
			context.appendField ("dataSourceId", pDataSourceId);
			context.logInfo ();
		}

		/** A 500 for a failure of the account database or of an answer. */
		void failed (Exception pCause)
		{
			// Sends the failure's message to the client as a 500, then hands the cause to
			// errorManager under the same message id.
			error (500, 222206611, pCause.getMessage ());
			errorManager.createError (222206611, pCause);
		}
	}

	/**
	 * Hands a connection back to the pool; nothing to do without one.
	 */
	protected void putConnectionBackInPool (DbConnection pConnection)
	{
		putConnectionBackInPool (errorManager, connectionPool, pConnection);
	}

	/**
	 * True for the data store of the group data sources.
	 */
	protected boolean isGroup (int pDataStoreId)
	{
		return pDataStoreId == GROUP_DATA_STORE;
	}

	/**
	 * The id of the user of this name (in the tenant of this name, when one is given); a user not
	 * found is an error 222207031.
	 */
	protected long getOEMId (String pTenantName, String pUserName, String pCallerIds) throws ServiceException
	{
		Long id = run ("Get user", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.SELECT_USER_BY_NAME.ordinal ());
			ps.setString (1, pUserName);
			try (ResultSet rs = ps.executeQuery ())
			{
				// Only the first row for the name is looked at. With a tenant name, column 6 must
				// equal it exactly, case included, or the user counts as not found. Example: user
				// u in tenant a, asked for with tenant b, gives null and then the 222207031 error
				// naming u and the caller ids.
				return (rs.next () && ((pTenantName == null) || pTenantName.equals (rs.getString (6)))) ? rs.getLong (1) : null;
			}
		});
		if (id == null)
		{
			throw errorManager.createError (222207031, new Object[] { pUserName, pCallerIds });
		}
		return id;
	}

	/**
	 * True when the user administers the tenant (TenantAdmin).
	 */
	protected boolean isAdminForTenant (DbConnection pConnection, long pUserId, long pTenantId) throws SQLException
	{
		PreparedStatement ps = pConnection.prepareStatement (QueryType.SELECT_TENANT_ADMIN.ordinal ());
		ps.setLong (1, pUserId);
		ps.setLong (2, pTenantId);
		try (ResultSet rs = ps.executeQuery ())
		{
			// Any row for the pair means administrator; nothing in the row is read.
			return rs.next ();
		}
	}

	/**
	 * Gives the listed data source its OData version and service root when it has an OData
	 * model (pModel, or the one stored when pModel is null) or is a group.
	 */
	protected void getDataSourceOdataDetails (DbConnection pConnection, long pId, String pName, String pModel, HttpServletRequest pRequest,
	                                          boolean pGroup, DataSource pElement) throws SQLException
	{
		// Groups skip the model query, so a group counts as OData-enabled whether or not it has a
		// stored model.
		if ((pModel == null) && !pGroup)
		{
			PreparedStatement ps = pConnection.prepareStatement (QueryType.MGMT_SELECT_DATASOURCE_MODEL.ordinal ());
			ps.setLong (1, pId);
			try (ResultSet rs = ps.executeQuery ())
			{
				pModel = rs.next () ? rs.getString (1) : null;
			}
		}
		if (pGroup || (pModel != null))
		{
			pElement.setOdataVersion ("4");
			// The address is built from the incoming request's scheme, host and port, then the
			// data source name. The port is always written, even when it is the scheme's default,
			// for example 443 on https.
			pElement.setOdataAccessUri (pRequest.getScheme () + "://" + pRequest.getServerName () + ":" + pRequest.getServerPort () + ODATA_PATH + pName);
		}
	}

	/**
	 * The owner the call acts for: the caller, or the user of the query parameter user. Null,
	 * after the error answer, when that user is not found or not the caller's to act for.
	 */
	private Long owner (Answer pAnswer, long pCallerId, Map<String, String> pQuery) throws ServiceException
	{
		// A null query map, such as the one createDataSource's follow-up fetch passes, means the
		// caller acts for itself.
		String user = (pQuery == null) ? null : pQuery.get ("user");
		if (user == null)
		{
			return pCallerId;
		}
		AuthPrincipal principal = (AuthPrincipal) pAnswer.context.getAttribute ("mgmt.principal");
		// Flag 12 lets the caller act for any user, and flag 21 only for users of a tenant the
		// caller administers. With neither flag the answer is a 400, before the name is even
		// looked up.
		if (!principal.hasFlag (12) && !principal.hasFlag (21))
		{
			pAnswer.error (400, 222207072, pCallerId, user);
			return null;
		}
		Long id = userId (pAnswer, user, pCallerId);
		if (id == null)
		{
			return null;
		}
		// With only flag 21, the named user's tenant is looked up and the caller must administer
		// it. A user of another tenant gets a 404 naming the user.
		if (!principal.hasFlag (12))
		{
			long tenantId = run ("Get tenant of user", (conn, context) -> getTenantIdForUser (conn, id));
			if (!run ("Check tenant administrator", (conn, context) -> isAdminForTenant (conn, pCallerId, tenantId)))
			{
				pAnswer.error (404, 222207969, user);
				return null;
			}
		}
		return id;
	}

	/**
	 * The id of the user of this name; null, after a 404, when there is none.
	 */
	private Long userId (Answer pAnswer, String pUser, long pCallerId)
	{
		try
		{
			// No tenant is passed, so the name is matched in every tenant; the caller id only goes
			// into the error text. Any ServiceException from getOEMId, not only a missing user,
			// becomes this 404.
			return getOEMId (null, pUser, String.valueOf (pCallerId));
		}
		catch (ServiceException ex)
		{
			pAnswer.error (404, 222207031, pUser);
			return null;
		}
	}

	/**
	 * The user a call of the other management handlers acts for, as owner gives it;
	 * null after the error answer.
	 */
	public Long owner (ApiCall pCall) throws ServiceException, IOException
	{
		// Wraps the call's response, writer and request info in an Answer, so an owner that cannot
		// be resolved is answered on that call directly.
		return owner (new Answer (pCall.response, pCall.writer, pCall.requestInfo), pCall.requestUser, pCall.queryParameters);
	}

	/**
	 * The owner's data source of this id; null, after a 404, when the owner has none.
	 */
	private Row find (Answer pAnswer, long pOwner, String pId) throws ServiceException
	{
		long id;
		try
		{
			id = Long.parseLong (pId);
		}
		catch (NumberFormatException ex)
		{
			// A non-numeric id becomes -1 and goes through the same lookup, so abc gets the
			// ordinary 404 naming abc rather than a 400.
			id = -1;
		}
		Row row = select (pOwner, id);
		if (row == null)
		{
			pAnswer.error (404, 222207932, pId);
		}
		return row;
	}

	/**
	 * The owner's data source of this id, or null.
	 */
	private Row select (long pOwner, long pId) throws ServiceException
	{
		// The id is bound first and the owner second, so another owner's data source with this id
		// is not found, the same as a missing one. Columns 1 to 10 are read in Row's field order,
		// so the statement's select list must keep that order.
		return run ("Get data source", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.MGMT_SELECT_DATASOURCE.ordinal ());
			ps.setLong (1, pId);
			ps.setLong (2, pOwner);
			try (ResultSet rs = ps.executeQuery ())
			{
				if (!rs.next ())
				{
					return null;
				}
				Row r = new Row ();
				r.id = rs.getLong (1);
				r.name = rs.getString (2);
				r.dataStore = rs.getInt (3);
				r.description = rs.getString (4);
				r.url = rs.getString (5);
				r.user = rs.getString (6);
				r.password = rs.getString (7);
				r.disabled = rs.getBoolean (8);
				r.modelStatus = rs.getInt (9);
				r.model = rs.getString (10);
				return r;
			}
		});
	}

	/**
	 * The data source of the caller (or of the owner the query names); null after the error
	 * answer.
	 */
	Row load (Answer pAnswer, long pCallerId, String pId, Map<String, String> pQuery) throws ServiceException
	{
		Long owner = owner (pAnswer, pCallerId, pQuery);
		return (owner == null) ? null : find (pAnswer, owner, pId);
	}

	/**
	 * The owner's group data source (a null owner: owner has answered); null after the error
	 * answer, a 400 when the data source is not a group.
	 */
	private Row loadGroup (Answer pAnswer, Long pOwner, String pId) throws ServiceException
	{
		// Callers that need the owner again, such as writeMembers, resolve it once and pass it in.
		// A null owner passes through without a second answer.
		Row row = (pOwner == null) ? null : find (pAnswer, pOwner, pId);
		if ((row != null) && !isGroup (row.dataStore))
		{
			pAnswer.error (400, 222206712, pId);
			return null;
		}
		return row;
	}

	/**
	 * A data source that is no group, to connect to; null after the error answer (a 400 for a
	 * group).
	 */
	Row loadSimple (Answer pAnswer, long pCallerId, String pId, Map<String, String> pQuery) throws ServiceException
	{
		// load has already answered any failure, so only the group check can add an answer here.
		Row row = load (pAnswer, pCallerId, pId, pQuery);
		if ((row != null) && isGroup (row.dataStore))
		{
			pAnswer.error (400, 222206717, pId);
			return null;
		}
		return row;
	}

	/**
	 * The data source as the API answers it; with details also its URL, user, state and model
	 * status.
	 */
	private Map<String, Object> describe (Row pRow, boolean pDetails)
	{
		Map<String, Object> json = new LinkedHashMap<String, Object> ();
		json.put ("id", pRow.id);
		json.put ("name", pRow.name);
		json.put ("dataStore", pRow.dataStore);
		json.put ("description", pRow.description);
		// isGroup is derived from the data store id; no column holds it. No variant ever includes
		// the password.
		json.put ("isGroup", isGroup (pRow.dataStore));
		if (pDetails)
		{
			json.put ("url", pRow.url);
			json.put ("user", pRow.user);
			json.put ("disabled", pRow.disabled);
			json.put ("modelStatus", MODEL_STATUS[pRow.modelStatus]);
		}
		return json;
	}

	/**
	 * Encrypts or decrypts a data source password (and OAuthAPI's secrets and tokens; the jdbcpool
	 * data source manager decrypts the password here too) with one of the key manager encryptors.
	 */
	public String crypt (boolean pEncrypt, String pValue) throws ServiceException
	{
		// A null value passes through unchanged, so a data source created without a password
		// stores null.
		if (pValue == null)
		{
			return null;
		}
		EncryptorDecryptor encryptor;
		try
		{
			// take blocks until an encryptor is free, so concurrent calls wait for their own
			// encryptor rather than share one.
			encryptor = environment.getEncryptorPool ().take ();
		}
		catch (InterruptedException ex)
		{
			// The interrupt flag is restored before the error is thrown, so code further up still
			// sees the interruption.
			Thread.currentThread ().interrupt ();
			throw errorManager.createError (222206011, ex);
		}
		try
		{
			return pEncrypt ? encryptor.encrypt (pValue, encryptor.getKeyString ()) : encryptor.decrypt (pValue, encryptor.getKeyString ());
		}
		finally
		{
			// The encryptor is returned in finally, so a failing encrypt or decrypt does not
			// shrink the pool.
			environment.getEncryptorPool ().add (encryptor);
		}
	}

	/**
	 * Opens a connection to the data source as a CloudSql session does.
	 */
	Connection connect (Row pRow, String pUser, String pPassword) throws SQLException
	{
		Properties credentials = new Properties ();
		// User and password are set only when they are not null; a null value is left out of the
		// properties the driver sees rather than sent as empty.
		if (pUser != null)
		{
			credentials.setProperty ("user", pUser);
		}
		if (pPassword != null)
		{
			credentials.setProperty ("password", pPassword);
		}
		// DriverManager chooses the driver from the stored URL. Callers reject groups before this
		// point, because a group's stored URL is empty.
		return DriverManager.getConnection (pRow.url, credentials);
	}

	/**
	 * Route 1: the data stores, by id.
	 */
	public void getAllDataStores (HttpServletResponse pResponse, PrintWriter pOut, long pCallerId, String pCallerName, ApiRequestInfo pRequestInfo)
		throws IOException
	{
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>> ();
		// Each entry of the map gives only its id and name, in the map's iteration order.
		for (Map.Entry<Integer, DataSourceProfile> entry : dataStoreMap.entrySet ())
		{
			list.add (dataStore (entry.getKey (), entry.getValue ()));
		}
		new Answer (pResponse, pOut, pRequestInfo).json (Collections.singletonMap ("dataStores", list));
	}

	private static Map<String, Object> dataStore (int pId, DataSourceProfile pProfile)
	{
		Map<String, Object> json = new LinkedHashMap<String, Object> ();
		json.put ("id", pId);
		json.put ("name", pProfile.getName ());
		return json;
	}

	/**
	 * Route 2: one data store.
	 */
	public void getDataStore (HttpServletResponse pResponse, PrintWriter pOut, long pCallerId, String pCallerName, String pId,
	                          ApiRequestInfo pRequestInfo) throws IOException
	{
		Answer answer = new Answer (pResponse, pOut, pRequestInfo);
		DataSourceProfile profile = null;
		try
		{
			// A non-numeric id throws here and falls through to the same 404 as an unknown id.
			profile = dataStoreMap.get (Integer.valueOf (pId));
		}
		catch (NumberFormatException ex)
		{
			// no such data store
		}
		if (profile == null)
		{
			answer.error (404, 222206708, pId);
			return;
		}
		// This parse only runs after valueOf has succeeded, so it cannot fail; 07 is answered as
		// id 7.
		answer.json (dataStore (Integer.parseInt (pId), profile));
	}

	/**
	 * Route 10 (and the admin API's data sources of a user): the data sources of the user, or of
	 * the owner the query parameter user names, as the Spring listing writes them
	 * ({"dataSources":[...]}). The query's type (all, simple, group), isodata (data sources with
	 * an OData model or without) and member (the members of this group) filter them; the caller
	 * has checked their combinations.
	 */
	public void fetchDataSources (HttpServletResponse pResponse, PrintWriter pOut, long pUserId, String pUserName, ApiRequestInfo pRequestInfo,
	                              Map<String, String> pQuery, HttpServletRequest pRequest)
	{
		try
		{
			// listDataSources answers every error of the listing itself, including a failed
			// database call; only a failure to write the answer reaches this catch.
			listDataSources (new Answer (pResponse, pOut, pRequestInfo), pUserId, pQuery, pRequest);
		}
		catch (IOException ex)
		{
			// the client is gone; the status is all that is left
		}
	}

	private void listDataSources (Answer answer, long pUserId, Map<String, String> pQuery, HttpServletRequest pRequest) throws IOException
	{
		try
		{
			Long owner = owner (answer, pUserId, pQuery);
			if (owner == null)
			{
				return;
			}
			// pQuery must not be null here, unlike in owner, which accepts null.
			String type = pQuery.get ("type");
			String isodata = pQuery.get ("isodata");
			long member;
			try
			{
				// A member value equal to NO_MEMBER counts as no member filter at all. A
				// non-numeric value is a 400 naming it.
				member = pQuery.containsKey ("member") ? Long.parseLong (pQuery.get ("member")) : NO_MEMBER;
			}
			catch (NumberFormatException ex)
			{
				answer.error (400, 222206910, pQuery.get ("member"));
				return;
			}
			// An absent or empty isodata means no OData filter. True, t, yes, y or 1, in any case,
			// mean true, and any other text means false: Y gives true, maybe gives false.
			Boolean odata = (isodata == null) || isodata.isEmpty () ? null : Arrays.asList ("true", "t", "yes", "y", "1").contains (isodata.toLowerCase ());
			// Precedence: member beats everything, then type group, then type simple with isodata,
			// then isodata alone, and otherwise all rows. Example: type=simple&isodata=0 picks
			// SQL17, the same statement as isodata=0 with no type. type=group ignores isodata.
			QueryType query = QueryType.MGMT_SELECT_SQL2;
			if (member != NO_MEMBER)
			{
				query = QueryType.MGMT_SELECT_SQL12;
			}
			else if ("group".equalsIgnoreCase (type))
			{
				query = QueryType.MGMT_SELECT_SQL13;
			}
			else if ("simple".equalsIgnoreCase (type))
			{
				query = (odata == null) ? QueryType.MGMT_SELECT_SQL14 : odata ? QueryType.MGMT_SELECT_SQL16 : QueryType.MGMT_SELECT_SQL17;
			}
			else if (odata != null)
			{
				query = odata ? QueryType.MGMT_SELECT_SQL15 : QueryType.MGMT_SELECT_SQL17;
			}
			// Copied into an effectively final local so the lambda below can capture it.
			QueryType chosen = query;
			DataSourcesList list = run ("Get data sources", (conn, context) -> {
				PreparedStatement ps = conn.prepareStatement (chosen.ordinal ());
				DataSourcesServiceImpl.setStatementParameters (owner, member, ps);
				DataSourcesList dataSources = new DataSourcesList ();
				try (ResultSet rs = ps.executeQuery ())
				{
					while (rs.next ())
					{
						// Rows whose data store has no loaded profile are skipped without any
						// error.
						if (dataStoreMap.containsKey (rs.getInt (3)))
						{
							DataSource element = new DataSource ();
							element.setId (rs.getLong (1));
							element.setName (rs.getString (2));
							element.setDataStore (rs.getInt (3));
							element.setIsGroup (isGroup (rs.getInt (3)));
							// A null description is answered as the empty string.
							element.setDescription ((rs.getString (4) == null) ? "" : rs.getString (4));
							// A column 5 that is not positive marks a data source shared by
							// another user. A positive column 5 together with a positive column 6
							// marks one shared with another user. A row with 5 positive and 6 zero
							// is neither.
							element.setSharedWithAnotherUser ((rs.getInt (5) > 0) && (rs.getInt (6) > 0));
							element.setSharedByAnotherUser (rs.getInt (5) <= 0);
							dataSources.getDataSources ().add (element);
						}
					}
				}
				// Runs after the result set is closed and issues one model query per non-group
				// row, on the same connection.
				for (DataSource element : dataSources.getDataSources ())
				{
					getDataSourceOdataDetails (conn, element.getId (), element.getName (), null, pRequest, element.isGroup (), element);
				}
				return dataSources;
			});
			answer.json (list);
		}
		catch (ServiceException ex)
		{
			// Any ServiceException, including one from owner's lookups, gives a 500 with the user
			// id and the message. A failure to write the JSON is an IOException and goes up to
			// fetchDataSources.
			answer.error (500, 222206707, String.valueOf (pUserId), ex.getMessage ());
		}
	}

	/**
	 * Route 10, POST: makes a data source of the caller (or of the owner the query names) from
	 * the body's name, dataStore, description, url, user and password; a group (data store 3)
	 * has no URL. Answers it (201).
	 */
	public void createDataSource (HttpServletResponse pResponse, PrintWriter pOut, long pCallerId, String pCallerName, StringBuilder pInput,
	                              ApiRequestInfo pRequestInfo, Map<String, String> pQuery) throws IOException
	{
		Answer answer = new Answer (pResponse, pOut, pRequestInfo);
		try
		{
			Long owner = owner (answer, pCallerId, pQuery);
			// The body is read only after owner has succeeded, so an owner failure and bad JSON
			// never both write an answer.
			DataSourceJson body = (owner == null) ? null : answer.read (pInput, DataSourceJson.class);
			if (body == null)
			{
				return;
			}
			// The first missing field is named, checked in this order: name, dataStore, then url
			// unless dataStore is 3. Example: {"dataStore":5,"url":"u"} reports name, while
			// {"name":"g","dataStore":3} passes without a url.
			String missing = (body.name == null) ? "name" : (body.dataStore == null) ? "dataStore"
				: ((body.url == null) && !isGroup (body.dataStore)) ? "url" : null;
			if (missing != null)
			{
				answer.error (400, 222207940, missing);
				return;
			}
			if (!dataStoreMap.containsKey (body.dataStore))
			{
				answer.error (400, 222206708, body.dataStore);
				return;
			}
			// Encrypted before the insert; a null password stays null.
			String password = crypt (true, body.password);
			Long id = insert (answer, body, owner, password);
			if (id != null)
			{
				answer.audit ("Data source created", id);
				// Answers through fetchDataSource with the resolved owner as caller and a null
				// query. The lookup therefore uses the owner directly, runs no user-parameter
				// check again, and leaves out details.
				fetchDataSource (pResponse, answer.out, owner, pCallerName, String.valueOf (id), pRequestInfo, null);
			}
		}
		catch (ServiceException ex)
		{
			answer.failed (ex);
		}
	}

	private Long insert (Answer pAnswer, DataSourceJson pBody, long pOwner, String pPassword) throws ServiceException
	{
		try
		{
			return run ("Create data source", (conn, context) -> {
				// prepareStatementWithKeys lets the generated id be read back. A group is stored
				// with an empty URL, whatever the body sent.
				PreparedStatement ps = conn.prepareStatementWithKeys (WriteStatementKey.INSERT_DATASOURCE.ordinal ());
				ps.setLong (1, pOwner);
				ps.setInt (2, pBody.dataStore);
				ps.setString (3, pBody.name);
				ps.setString (4, pBody.description);
				ps.setString (5, isGroup (pBody.dataStore) ? "" : pBody.url);
				ps.setString (6, pBody.user);
				ps.setString (7, pPassword);
				ps.executeUpdate ();
				try (ResultSet rs = ps.getGeneratedKeys ())
				{
					rs.next ();
					return rs.getLong (1);
				}
			});
		}
		catch (ServiceException ex)
		{
			// Only an integrity failure becomes the 400 naming the duplicate name; every other
			// failure goes up to the handler's 500.
			if (!duplicate (ex))
			{
				throw ex;
			}
			pAnswer.error (400, 222206709, pBody.name);
			return null;
		}
	}

	/**
	 * True for the failure of a write that would give the owner a second data source of a name
	 * (SQL state class 23, the unique key of owner and name).
	 */
	private static boolean duplicate (ServiceException pFailure)
	{
		return (pFailure.getSQLState () != null) && pFailure.getSQLState ().startsWith ("23");
	}

	/**
	 * Route 11: the data source; with the query parameter details also its URL, user, state and
	 * model status.
	 */
	public void fetchDataSource (HttpServletResponse pResponse, PrintWriter pOut, long pCallerId, String pCallerName, String pId,
	                             ApiRequestInfo pRequestInfo, Map<String, String> pQuery) throws IOException
	{
		Answer answer = new Answer (pResponse, pOut, pRequestInfo);
		try
		{
			Row row = load (answer, pCallerId, pId, pQuery);
			if (row != null)
			{
				// details must be exactly true, in any case; yes or 1 still give the short form.
				String details = (pQuery == null) ? null : pQuery.get ("details");
				answer.json (describe (row, "true".equalsIgnoreCase (details)));
			}
		}
		catch (ServiceException ex)
		{
			answer.failed (ex);
		}
	}

	/**
	 * Route 11, PUT: changes the name, description, url, user or password that the body gives
	 * (the data store stays) and tells the servers that the data source changed.
	 */
	public void updateDataSource (HttpServletResponse pResponse, PrintWriter pOut, long pCallerId, String pCallerName, String pId,
	                              StringBuilder pInput, ApiRequestInfo pRequestInfo, Map<String, String> pQuery) throws IOException
	{
		Answer answer = new Answer (pResponse, pOut, pRequestInfo);
		try
		{
			Row row = load (answer, pCallerId, pId, pQuery);
			DataSourceJson body = (row == null) ? null : answer.read (pInput, DataSourceJson.class);
			if (body == null)
			{
				return;
			}
			// Sending the same data store again is allowed; only a different one is a 400.
			if ((body.dataStore != null) && (body.dataStore != row.dataStore))
			{
				answer.error (400, 222207927, "dataStore", body.dataStore);
				return;
			}
			// A new password is encrypted. Otherwise the stored ciphertext is written back as it
			// is, not encrypted again.
			String password = (body.password != null) ? crypt (true, body.password) : row.password;
			try
			{
				run ("Update data source", (conn, context) -> {
					PreparedStatement ps = conn.prepareStatement (QueryType.MGMT_UPDATE_DATASOURCE.ordinal ());
					// A null body field keeps the stored value, so this call can change a field
					// but never clear it to null.
					ps.setString (1, (body.name != null) ? body.name : row.name);
					ps.setString (2, (body.description != null) ? body.description : row.description);
					ps.setString (3, (body.url != null) ? body.url : row.url);
					ps.setString (4, (body.user != null) ? body.user : row.user);
					ps.setString (5, password);
					ps.setLong (6, row.id);
					return ps.executeUpdate ();
				});
			}
			catch (ServiceException ex)
			{
				if (!duplicate (ex))
				{
					throw ex;
				}
				answer.error (400, 222206709, body.name);
				return;
			}
			// The broadcast comes after the write, so servers that reload see the new values. The
			// answer repeats pQuery, so details and user apply as they do on a fetch.
			broadcastDataSourceChange (answer.context, row.id);
			answer.audit ("Data source updated", row.id);
			fetchDataSource (pResponse, answer.out, pCallerId, pCallerName, pId, pRequestInfo, pQuery);
		}
		catch (ServiceException ex)
		{
			answer.failed (ex);
		}
	}

	/**
	 * Route 11, DELETE: deletes the data source (its group memberships, permissions, driver file
	 * and logger levels go with it) and tells the servers (204).
	 */
	public void deleteDataSource (HttpServletResponse pResponse, PrintWriter pOut, long pCallerId, String pCallerName, String pId,
	                              ApiRequestInfo pRequestInfo, Map<String, String> pQuery) throws IOException
	{
		Answer answer = new Answer (pResponse, pOut, pRequestInfo);
		try
		{
			Row row = load (answer, pCallerId, pId, pQuery);
			if (row == null)
			{
				return;
			}
			run ("Delete data source", (conn, context) -> {
				PreparedStatement ps = conn.prepareStatement (QueryType.MGMT_DELETE_DATASOURCE.ordinal ());
				ps.setLong (1, row.id);
				return ps.executeUpdate ();
			});
			// After the delete, this posts the deleted message instead of the change broadcast
			// that other writes use.
			environment.postMessage (new DataSourceDeletedMessage (row.id));
			answer.audit ("Data source deleted", row.id);
			// The 204 is set last and no body is written.
			pResponse.setStatus (HttpServletResponse.SC_NO_CONTENT);
		}
		catch (ServiceException ex)
		{
			answer.failed (ex);
		}
	}

	/**
	 * Route 12: tells the servers that the data source changed, so that they drop what they keep
	 * of it, and answers it.
	 */
	public void refreshDataSource (HttpServletResponse pResponse, PrintWriter pOut, long pCallerId, String pCallerName, String pId,
	                               StringBuilder pInput, ApiRequestInfo pRequestInfo, Map<String, String> pQuery) throws IOException
	{
		Answer answer = new Answer (pResponse, pOut, pRequestInfo);
		try
		{
			Row row = load (answer, pCallerId, pId, pQuery);
			if (row != null)
			{
				// Nothing in the database changes here. The answer is always the short form,
				// without details, even when the query asks for them.
				broadcastDataSourceChange (answer.context, row.id);
				answer.audit ("Data source refreshed", row.id);
				answer.json (describe (row, false));
			}
		}
		catch (ServiceException ex)
		{
			answer.failed (ex);
		}
	}

	/**
	 * Route 13: connects to the data source as a CloudSql session does, with its stored user and
	 * password or those of the body ({"user","password"}), and answers {"success":true}; a
	 * failure is a 400 with the driver's message.
	 */
	public void testDataSource (HttpServletResponse pResponse, PrintWriter pOut, long pCallerId, String pId, String pCallerName,
	                            StringBuilder pInput, ApiRequestInfo pRequestInfo, Map<String, String> pQuery) throws IOException
	{
		Answer answer = new Answer (pResponse, pOut, pRequestInfo);
		try
		{
			Row row = load (answer, pCallerId, pId, pQuery);
			if (row == null)
			{
				return;
			}
			// A blank body means the stored credentials are used. It is checked first because
			// reading empty content as JSON would give a 400.
			DataSourceJson body = (pInput.toString ().trim ().isEmpty ()) ? new DataSourceJson () : answer.read (pInput, DataSourceJson.class);
			if (body == null)
			{
				return;
			}
			// The group check follows the body read, so a malformed body gets its JSON 400 even
			// when the data source is a group.
			if (isGroup (row.dataStore))
			{
				answer.error (400, 222206717, pId);
				return;
			}
			String user = (body.user != null) ? body.user : row.user;
			// A password from the body is used as sent, in plain text; only the stored one is
			// decrypted through crypt. A body may give just a user, and the stored password is
			// then used with it.
			String password = (body.password != null) ? body.password : crypt (false, row.password);
			// Audited before connecting, so failed attempts are logged too.
			answer.audit ("Data source tested", row.id);
			// The connection is closed as soon as it opens; success only means the driver accepted
			// the URL and the credentials.
			try (Connection connection = connect (row, user, password))
			{
				answer.json (Collections.singletonMap ("success", true));
			}
			catch (SQLException ex)
			{
				// The driver's own message goes to the client in the 400.
				answer.error (400, 222206711, row.name, ex.getMessage ());
			}
		}
		catch (ServiceException ex)
		{
			answer.failed (ex);
		}
	}

	/**
	 * Route 14: the members of the group, {"members":[{"id","name","dataStore"}]}.
	 */
	public void fetchGroupDataSourceMembers (HttpServletResponse pResponse, PrintWriter pOut, long pCallerId, String pCallerName, String pId,
	                                         ApiRequestInfo pRequestInfo, Map<String, String> pQuery) throws IOException
	{
		Answer answer = new Answer (pResponse, pOut, pRequestInfo);
		try
		{
			// When owner answers with null, loadGroup receives that null and adds no answer of its
			// own.
			Row group = loadGroup (answer, owner (answer, pCallerId, pQuery), pId);
			if (group != null)
			{
				answer.json (members (group.id));
			}
		}
		catch (ServiceException ex)
		{
			answer.failed (ex);
		}
	}

	private Map<String, Object> members (long pGroupId) throws ServiceException
	{
		// Each member row gives its id, name and data store, in the order the statement returns
		// them.
		List<Map<String, Object>> list = run ("Get group members", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.MGMT_SELECT_GROUP_MEMBERS.ordinal ());
			ps.setLong (1, pGroupId);
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>> ();
			try (ResultSet rs = ps.executeQuery ())
			{
				while (rs.next ())
				{
					Map<String, Object> member = new LinkedHashMap<String, Object> ();
					member.put ("id", rs.getLong (1));
					member.put ("name", rs.getString (2));
					member.put ("dataStore", rs.getInt (3));
					rows.add (member);
				}
			}
			return rows;
		});
		return Collections.singletonMap ("members", list);
	}

	/**
	 * OData v2: the id of the group's member of this name (in any case); -1 for none.
	 */
	public long getMemberDataSourceId (long pGroupId, String pMemberName) throws ServiceException
	{
		// Reuses members and scans its maps; the first name that matches, ignoring case, wins.
		// Example: with members Sales and sales2, asking for SALES gives the id of Sales. A group
		// without members gives -1.
		for (Object member : (List<?>) members (pGroupId).get ("members"))
		{
			Map<?, ?> row = (Map<?, ?>) member;
			if (((String) row.get ("name")).equalsIgnoreCase (pMemberName))
			{
				return (Long) row.get ("id");
			}
		}
		return -1L;
	}

	/**
	 * Route 14, POST: adds the body's members to the group.
	 */
	public void addGroupDataSourceMembers (HttpServletResponse pResponse, PrintWriter pOut, long pCallerId, String pCallerName, String pId,
	                                       StringBuilder pInput, ApiRequestInfo pRequestInfo, Map<String, String> pQuery) throws IOException
	{
		writeMembers (new Answer (pResponse, pOut, pRequestInfo), pCallerId, pId, pInput, pQuery, false);
	}

	/**
	 * Route 14, PUT: the body's members replace those of the group.
	 */
	public void updateGroupDataSourceMembers (HttpServletResponse pResponse, PrintWriter pOut, long pCallerId, String pCallerName, String pId,
	                                          StringBuilder pInput, ApiRequestInfo pRequestInfo, Map<String, String> pQuery) throws IOException
	{
		writeMembers (new Answer (pResponse, pOut, pRequestInfo), pCallerId, pId, pInput, pQuery, true);
	}

	/**
	 * Adds the members of the body ({"members":[ids]}) to the group, or replaces its members with
	 * them; each must be a data source of the group's owner that is no group. Answers the members.
	 */
	private void writeMembers (Answer pAnswer, long pCallerId, String pId, StringBuilder pInput, Map<String, String> pQuery, boolean pReplace)
		throws IOException
	{
		try
		{
			// The owner is resolved once and reused for the member checks, so members must belong
			// to the group's owner, not to the caller.
			Long owner = owner (pAnswer, pCallerId, pQuery);
			Row group = loadGroup (pAnswer, owner, pId);
			MembersJson body = (group == null) ? null : pAnswer.read (pInput, MembersJson.class);
			if (body == null)
			{
				return;
			}
			// A body without a members field is a 400. An empty list is allowed; with replace, it
			// removes every member.
			if (body.members == null)
			{
				pAnswer.error (400, 222207940, "members");
				return;
			}
			// Every member is checked before anything is written, so one bad id leaves the group
			// unchanged. Groups are refused, so a group never becomes a member of a group.
			for (Long member : body.members)
			{
				// Each check is a separate database call made through select.
				Row row = select (owner, member);
				if ((row == null) || isGroup (row.dataStore))
				{
					pAnswer.error (400, 222207927, "members", member);
					return;
				}
			}
			run ("Write group members", (conn, context) -> {
				// With replace, the old members are deleted inside the same run call as the
				// inserts that follow.
				if (pReplace)
				{
					PreparedStatement ps = conn.prepareStatement (QueryType.MGMT_DELETE_GROUP_MEMBERS.ordinal ());
					ps.setLong (1, group.id);
					ps.executeUpdate ();
				}
				PreparedStatement ps = conn.prepareStatement (QueryType.MGMT_INSERT_GROUP_MEMBER.ordinal ());
				// Repeats are dropped in first-seen order: [4,4,7] inserts 4 and then 7.
				for (Long member : new LinkedHashSet<Long> (body.members))
				{
					// The insert statement takes the group and member ids twice, as parameters 1
					// and 2 and again as 3 and 4.
					ps.setLong (1, group.id);
					ps.setLong (2, member);
					ps.setLong (3, group.id);
					ps.setLong (4, member);
					ps.executeUpdate ();
				}
				return null;
			});
			broadcastDataSourceChange (pAnswer.context, group.id);
			pAnswer.audit ("Group members written", group.id);
			// The answer lists the members as read back after the write.
			pAnswer.json (members (group.id));
		}
		catch (ServiceException ex)
		{
			pAnswer.failed (ex);
		}
	}

	/**
	 * Route 15: removes the member of this id from the group (204).
	 */
	public void deleteGroupDataSourceMember (HttpServletResponse pResponse, PrintWriter pOut, long pCallerId, String pCallerName, String pId,
	                                         String pMember, ApiRequestInfo pRequestInfo, Map<String, String> pQuery) throws IOException
	{
		Answer answer = new Answer (pResponse, pOut, pRequestInfo);
		try
		{
			Row group = loadGroup (answer, owner (answer, pCallerId, pQuery), pId);
			if (group == null)
			{
				return;
			}
			int deleted = 0;
			try
			{
				// A non-numeric member id skips the delete, leaving deleted at 0, which gives the
				// same 404 as a member that is not in the group.
				long member = Long.parseLong (pMember);
				deleted = run ("Delete group member", (conn, context) -> {
					PreparedStatement ps = conn.prepareStatement (QueryType.MGMT_DELETE_GROUP_MEMBER.ordinal ());
					ps.setLong (1, group.id);
					ps.setLong (2, member);
					return ps.executeUpdate ();
				});
			}
			catch (NumberFormatException ex)
			{
				// no such member
			}
			if (deleted == 0)
			{
				answer.error (404, 222206716, pMember, pId);
				return;
			}
			// The broadcast and the audit happen only when a row was actually removed.
			broadcastDataSourceChange (answer.context, group.id);
			answer.audit ("Group member removed", group.id);
			pResponse.setStatus (HttpServletResponse.SC_NO_CONTENT);
		}
		catch (ServiceException ex)
		{
			answer.failed (ex);
		}
	}

	/**
	 * Route 16: the state of the data source's OData model, {"status":"none|creating|ready|failed"}.
	 */
	public void getAsynchronousModelStatus (HttpServletResponse pResponse, PrintWriter pOut, long pCallerId, String pCallerName, String pId,
	                                        ApiRequestInfo pRequestInfo, Map<String, String> pQuery) throws IOException
	{
		Answer answer = new Answer (pResponse, pOut, pRequestInfo);
		try
		{
			Row row = load (answer, pCallerId, pId, pQuery);
			if (row != null)
			{
				answer.json (Collections.singletonMap ("status", MODEL_STATUS[row.modelStatus]));
			}
		}
		catch (ServiceException ex)
		{
			answer.failed (ex);
		}
	}

	/**
	 * Route 16, POST: starts the creation of the data source's OData model in the background and
	 * answers {"status":"creating"}. The model maps the schema that a connection to the data
	 * source starts in ({"odata_mapping_v3":{"schemas":[{"name":...}]}}, "-" for none); a group
	 * has no model of its own.
	 */
	public void startAsynchronousModelCreation (HttpServletResponse pResponse, PrintWriter pOut, long pCallerId, String pCallerName,
	                                            String pTenant, String pId, StringBuilder pInput, ApiRequestInfo pRequestInfo,
	                                            Map<String, String> pQuery) throws IOException
	{
		Answer answer = new Answer (pResponse, pOut, pRequestInfo);
		try
		{
			// loadSimple answers 400 for a group, because a group has no model of its own.
			Row row = loadSimple (answer, pCallerId, pId, pQuery);
			if (row == null)
			{
				return;
			}
			// The status becomes creating before the task is submitted, so a status query right
			// after this answer sees creating. The stored model is kept meanwhile, so exportModel
			// still gives the previous one.
			storeModel (row.id, MODEL_CREATING, row.model);
			answer.audit ("Model creation started", row.id);
			// Decrypted on the request thread, so a failure to get an encryptor is answered here
			// as a 500.
			String password = crypt (false, row.password);
			// The task runs on the environment's executor. Its outcome is recorded in the row, not
			// in this answer.
			environment.getExecutorService ().submit (() -> createModel (row, password));
			answer.json (Collections.singletonMap ("status", MODEL_STATUS[MODEL_CREATING]));
		}
		catch (ServiceException ex)
		{
			answer.failed (ex);
		}
	}

	private void createModel (Row pRow, String pPassword)
	{
		// Runs off the request thread, so it logs through its own background context rather than
		// through an Answer.
		ThreadLocalContext context = environment.backgroundContext ("[create model]");
		ObjectMapper mapper = environment.mapperPool.acquire (systemSession);
		try
		{
			// Starts as failed, with the previous model, so any connection or JSON failure stores
			// failed and keeps the last model.
			int status = MODEL_FAILED;
			String model = pRow.model;
			try (Connection connection = connect (pRow, pRow.user, pPassword))
			{
				// The model maps only the schema the connection starts in. Example: schema public
				// gives {"odata_mapping_v3":{"schemas":[{"name":"public"}]}}, and a driver that
				// reports no schema gives the name -.
				String schema = connection.getSchema ();
				model = mapper.writeValueAsString (Collections.singletonMap ("odata_mapping_v3",
					Collections.singletonMap ("schemas", Collections.singletonList (Collections.singletonMap ("name", (schema == null) ? "-" : schema)))));
				status = MODEL_READY;
			}
			catch (SQLException | IOException ex)
			{
				context.beginMessage ("Model creation failed");
				context.appendField ("dataSourceId", pRow.id);
				context.logWarningException (ex);
			}
			// Stored after a success and after a caught failure alike. If this store fails, the
			// row keeps the creating status and only the severe log line below records it.
			storeModel (pRow.id, status, model);
			context.beginMessage ("Model creation ended");
			context.appendField ("dataSourceId", pRow.id);
			context.appendField ("status", MODEL_STATUS[status]);
			context.logInfo ();
		}
		catch (ServiceException ex)
		{
			context.beginMessage ("Unable to store the model");
			context.appendField ("dataSourceId", pRow.id);
			context.logSevereException (ex);
		}
		finally
		{
			// The pooled mapper goes back on every path, the failure paths included.
			environment.mapperPool.release (mapper, systemSession);
		}
	}

	void storeModel (long pId, int pStatus, String pModel) throws ServiceException
	{
		// Status and model are written together in one statement.
		run ("Store model", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.MGMT_UPDATE_DATASOURCE_MODEL.ordinal ());
			ps.setInt (1, pStatus);
			ps.setString (2, pModel);
			ps.setLong (3, pId);
			return ps.executeUpdate ();
		});
	}

	/**
	 * Route 17: the data source's OData model as a JSON file ({name}.json).
	 */
	public void exportModel (HttpServletResponse pResponse, long pCallerId, String pCallerName, String pId, ApiRequestInfo pRequestInfo,
	                         Map<String, String> pQuery) throws IOException
	{
		Answer answer = new Answer (pResponse, null, pRequestInfo);
		try
		{
			Row row = load (answer, pCallerId, pId, pQuery);
			if (row == null)
			{
				return;
			}
			// Only a missing model gives a 404; the status is not checked, so after a failed
			// re-creation the previous model is still exported.
			if (row.model == null)
			{
				answer.error (404, 222206713, pId);
				return;
			}
			pResponse.setContentType ("application/json");
			pResponse.setCharacterEncoding ("UTF-8");
			// The file name is the data source name plus .json. The model text is written as
			// stored, without being serialized again.
			pResponse.setHeader ("Content-Disposition", "attachment; filename=\"" + row.name + ".json\"");
			answer.out.write (row.model);
		}
		catch (ServiceException ex)
		{
			answer.failed (ex);
		}
	}

	/**
	 * Route 18: the data source's driver file as ArcDatasourceFileInfo JSON
	 * ({"driverProperty":"Config","fileContentBase64":...}).
	 */
	public void exportDriverFiles (HttpServletResponse pResponse, long pCallerId, String pCallerName, String pId, ApiRequestInfo pRequestInfo,
	                               String[] pPathElements, String pPath, Map<String, String> pQuery) throws IOException
	{
		Answer answer = new Answer (pResponse, null, pRequestInfo);
		try
		{
			Row row = load (answer, pCallerId, pId, pQuery);
			if (row != null)
			{
				writeDriverFile (answer, row);
			}
		}
		catch (SQLException ex)
		{
			// Failures thrown as SQLException, the kind writeDriverFile declares, give a 500. An
			// IOException while writing goes up to the caller.
			answer.failed (ex);
		}
	}

	private void writeDriverFile (Answer pAnswer, Row pRow) throws SQLException, IOException
	{
		// Only the file id is read from the account database; ArcDatasourceUtils then fetches the
		// content by that id.
		Long fileId = run ("Get driver file", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.MGMT_SELECT_DRIVER_FILE_ID.ordinal ());
			ps.setLong (1, pRow.id);
			try (ResultSet rs = ps.executeQuery ())
			{
				return rs.next () ? rs.getLong (1) : null;
			}
		});
		if (fileId == null)
		{
			pAnswer.error (404, 222206714, String.valueOf (pRow.id));
			return;
		}
		String content = ArcDatasourceUtils.fetchInputRestAsString (fileId, pAnswer.context);
		pAnswer.response.setContentType ("application/json");
		// The content is wrapped as ArcDatasourceFileInfo JSON, the same shape
		// processDriverFileUpdate accepts.
		pAnswer.out.write (ArcDatasourceUtils.getDriverJsonObject (content).toJson (pAnswer.context));
	}

	/**
	 * Route 18, POST and PUT: stores the driver file of the body (ArcDatasourceFileInfo, the
	 * content in Base64) for the data source, in place of the one it had, and answers it.
	 */
	public void processDriverFileUpdate (ApiCall pCall, String pId) throws IOException
	{
		Answer answer = new Answer (pCall.response, pCall.writer, pCall.requestInfo);
		try
		{
			Row row = load (answer, pCall.requestUser, pId, pCall.queryParameters);
			if (row == null)
			{
				return;
			}
			ArcDatasourceFileInfo file;
			try
			{
				// A body that ArcDatasourceFileInfo cannot parse gets the same 400 message as
				// malformed JSON in Answer.read.
				file = ArcDatasourceFileInfo.fromJson (pCall.requestBody.toString (), answer.context);
			}
			catch (ServiceException ex)
			{
				answer.error (400, 222208080);
				return;
			}
			// driverProperty is checked first, so a body missing both fields names driverProperty.
			if ((file.getDriverProperty () == null) || (file.getFileContentBase64 () == null))
			{
				answer.error (400, 222207940, (file.getDriverProperty () == null) ? "driverProperty" : "fileContentBase64");
				return;
			}
			// The Base64 text is decoded to a string, and that string's UTF-8 bytes are what gets
			// stored.
			byte[] content = ArcDatasourceUtils.decodeBase64String (file.getFileContentBase64 ()).getBytes (StandardCharsets.UTF_8);
			run ("Store driver file", (conn, context) -> {
				// Delete and then insert, so a data source keeps at most one driver file, and POST
				// and PUT behave alike.
				PreparedStatement ps = conn.prepareStatement (QueryType.MGMT_DELETE_DRIVER_FILE.ordinal ());
				ps.setLong (1, row.id);
				ps.executeUpdate ();
				ps = conn.prepareStatement (QueryType.MGMT_INSERT_DRIVER_FILE.ordinal ());
				ps.setLong (1, row.id);
				ps.setString (2, file.getDriverProperty ());
				ps.setBytes (3, content);
				return ps.executeUpdate ();
			});
			broadcastDataSourceChange (answer.context, row.id);
			answer.audit ("Driver file stored", row.id);
			// The answer reads the stored file back by its new id, so it shows what was actually
			// stored.
			writeDriverFile (answer, row);
		}
		catch (SQLException ex)
		{
			answer.failed (ex);
		}
	}

	/**
	 * Route 56: the users the data source is shared with, {"users":[names]}.
	 */
	public void getPermissions (HttpServletResponse pResponse, PrintWriter pOut, long pCallerId, String pCallerName, String pId,
	                            ApiRequestInfo pRequestInfo, Map<String, String> pQuery) throws IOException
	{
		Answer answer = new Answer (pResponse, pOut, pRequestInfo);
		try
		{
			Row row = load (answer, pCallerId, pId, pQuery);
			if (row != null)
			{
				answer.json (sharedWith (row.id));
			}
		}
		catch (ServiceException ex)
		{
			answer.failed (ex);
		}
	}

	private Map<String, Object> sharedWith (long pId) throws ServiceException
	{
		// The names come in the statement's order; a data source shared with nobody answers an
		// empty list.
		List<String> users = run ("Get data source permissions", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.MGMT_SELECT_DATASOURCE_PERMISSIONS.ordinal ());
			ps.setLong (1, pId);
			List<String> names = new ArrayList<String> ();
			try (ResultSet rs = ps.executeQuery ())
			{
				while (rs.next ())
				{
					names.add (rs.getString (1));
				}
			}
			return names;
		});
		return Collections.singletonMap ("users", users);
	}

	/**
	 * Route 56, PUT: the users of the body ({"users":[names]}, not the owner) replace those the
	 * data source is shared with; they see it in their listings.
	 */
	public void updatePermissions (HttpServletResponse pResponse, PrintWriter pOut, long pCallerId, String pCallerName, String pId,
	                               StringBuilder pInput, ApiRequestInfo pRequestInfo, Map<String, String> pQuery) throws IOException
	{
		Answer answer = new Answer (pResponse, pOut, pRequestInfo);
		try
		{
			// The owner is kept so the loop below can refuse a list that names the owner.
			Long owner = owner (answer, pCallerId, pQuery);
			Row row = (owner == null) ? null : find (answer, owner, pId);
			UsersJson body = (row == null) ? null : answer.read (pInput, UsersJson.class);
			if (body == null)
			{
				return;
			}
			if (body.users == null)
			{
				answer.error (400, 222207940, "users");
				return;
			}
			List<Long> ids = new ArrayList<Long> ();
			// Repeated names are looked up only once. All names are resolved before anything is
			// written, so an unknown name answers 404 and leaves the permissions as they were.
			for (String user : new LinkedHashSet<String> (body.users))
			{
				// Names are matched in every tenant, not only in the owner's tenant.
				Long id = userId (answer, user, pCallerId);
				if (id == null)
				{
					return;
				}
				// Naming the owner is a 400. For example, if the owner is u2, the list [u1, u2]
				// fails on u2 after u1 has resolved, and nothing is written.
				if (id.equals (owner))
				{
					answer.error (400, 222207927, "users", user);
					return;
				}
				ids.add (id);
			}
			run ("Write data source permissions", (conn, context) -> {
				// Delete and then insert, in one run call; an empty list leaves the data source
				// shared with nobody.
				PreparedStatement ps = conn.prepareStatement (QueryType.MGMT_DELETE_DATASOURCE_PERMISSIONS.ordinal ());
				ps.setLong (1, row.id);
				ps.executeUpdate ();
				ps = conn.prepareStatement (QueryType.MGMT_INSERT_DATASOURCE_PERMISSION.ordinal ());
				for (Long id : ids)
				{
					ps.setLong (1, row.id);
					ps.setLong (2, id);
					ps.executeUpdate ();
				}
				return null;
			});
			broadcastDataSourceChange (answer.context, row.id);
			answer.audit ("Data source permissions written", row.id);
			answer.json (sharedWith (row.id));
		}
		catch (ServiceException ex)
		{
			answer.failed (ex);
		}
	}

	/**
	 * Route 68: the lines of the server's log files (ddcloud.*, oldest first) that name the data
	 * source ([dataSourceId=N]: its sign-ins, the API's changes and model creation), as text.
	 */
	public void getDataSourceLogs (HttpServletResponse pResponse, long pCallerId, String pCallerName, String pId, ApiRequestInfo pRequestInfo,
	                               Map<String, String> pQuery) throws IOException
	{
		Answer answer = new Answer (pResponse, null, pRequestInfo);
		try
		{
			Row row = load (answer, pCallerId, pId, pQuery);
			if (row == null)
			{
				return;
			}
			// The closing bracket keeps id 12 from matching the lines of 123 or 1234.
			String mark = "[dataSourceId=" + row.id + "]";
			// LogsHandler filters the lines and writes them straight to the response; here the
			// Answer only serves the error paths.
			LogsHandler.writeLines (environment, pResponse, line -> line.contains (mark));
		}
		catch (ServiceException ex)
		{
			answer.failed (ex);
		}
	}
}
