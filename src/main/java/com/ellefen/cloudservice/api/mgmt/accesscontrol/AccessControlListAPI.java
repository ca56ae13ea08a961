/*
 * Serves the management API's connector routes, and also offers a data source permission check and
 * connector registration used outside those routes. Each public route wraps its work in handle,
 * which turns a ServiceException from the account database into a 500. The helpers read, required,
 * load, userIds and ownConnectors write a 400 or 404 themselves and return null or false, after
 * which the caller must stop without writing. Changes notify other servers through changed and
 * write an audit log line. ObjectMappers are borrowed from the environment's pool and always
 * released in finally.
 */
package com.ellefen.cloudservice.api.mgmt.accesscontrol;

import com.ellefen.cloudservice.api.API;
import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.api.ApiRequestInfo;
import com.ellefen.cloudservice.servlets.ConnectorInfo;
import com.ellefen.cloudservice.servlets.DbConnection;
import com.ellefen.cloudservice.servlets.DbOperation;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ErrorManager;
import com.ellefen.cloudservice.servlets.QueryType;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.servlets.messagequeue.json.ConnectorUpdatedMessage;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Management API for the access control lists of data sources and connectors (README, "On-premises
 * connectors"). Environment builds it lazily. A data source is its owner's (DataSource.UserId). A
 * connector (Connector table) is its owner's, who may share it with other users (ConnectorUser)
 * and gather connectors in groups (ConnectorGroupMember); those users may read it. CloudSql's
 * /devices registers connectors through it, with an audit record (ConnectorAudit) each time.
 */
public class AccessControlListAPI extends API
{
	/** The permission that passes every permission check. */
	static final int ALL_PERMISSIONS = 12;
	/** What a connector reports at its registration after label, driver information and version. */
	static final String[] SETTINGS = { "ipAddress", "osName", "osVersion", "javaVersion", "javaVendor" };

	public AccessControlListAPI (Environment pEnvironment)
	{
		super (pEnvironment);
	}

	/**
	 * The major number of a connector version such as "2.1.0.000000 (H000000.D000000.C000000)".
	 * A version that does not start with a number gives 0, and a warning that names the device is
	 * recorded.
	 */
	public static int parseMajorVersion (String pVersion, String pClientDeviceId, ErrorManager pErrorManager)
	{
		// Takes the text before the first dot, or the whole string when there is no dot, and trims
		// it.
		int dot = pVersion.indexOf ('.');

		try
		{
			// For example, "2.1.0.000000 (H000000.D000000.C000000)" gives 2 and " 3 " gives 3,
			// while "v2.1" fails to parse and gives 0.
			return Integer.parseInt (((dot < 0) ? pVersion : pVersion.substring (0, dot)).trim ());
		}
		catch (NumberFormatException ex)
		{
			pErrorManager.createWarning (222206811, new String[] { pClientDeviceId, ex.toString () });
			return 0;
		}
	}

	/**
	 * The permission the login has on the data source: 1 when the login owns it and its roles
	 * grant the permission needed (a negative one needs none; permission 12 passes every check),
	 * -2 when it owns it without that permission, -1 when it does not own it.
	 */
	public int validateDataSourcePermission (int pPermissionNeeded, long pLoginId, String pDataSourceName, long pDataSourceId) throws ServiceException
	{
		// Builds its own DbOperation on the environment's connection manager and logger instead of
		// calling run.
		return new DbOperation<Integer> ((conn, tlc) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.SELECT_DATASOURCE_USERID.ordinal ());
			ps.setLong (1, pLoginId);
			ps.setLong (2, pDataSourceId);
			try (ResultSet rs = ps.executeQuery ())
			{
				if (!rs.next ())
				{
					// When the login does not match the data source, the role query never runs.
					return -1;
				}
			}
			// A negative need returns before the second query, so ownership alone is enough.
			if (pPermissionNeeded < 0)
			{
				return 1;
			}
			ps = conn.prepareStatement (QueryType.SELECT_USER_PERMISSIONS.ordinal ());
			ps.setLong (1, pLoginId);
			try (ResultSet rs = ps.executeQuery ())
			{
				while (rs.next ())
				{
					// Any one row equal to the need or to ALL_PERMISSIONS passes; for example,
					// need 3 with rows 1 and 12 returns 1 at the second row.
					if ((rs.getInt (1) == pPermissionNeeded) || (rs.getInt (1) == ALL_PERMISSIONS))
					{
						return 1;
					}
				}
			}
			// All rows were read without a match: the owner lacks the permission.
			return -2;
		}, environment.logger, "Check data source permission").run (environment.getConnectionManager ());
	}

	/**
	 * The registered connector of this device id, as the system timer caches it, or null.
	 */
	public ConnectorInfo readConnectorInfo (String pClientDeviceId) throws ServiceException
	{
		return run ("Get connector", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.SELECT_CONNECTOR_INFO.ordinal ());
			ps.setString (1, pClientDeviceId);
			try (ResultSet rs = ps.executeQuery ())
			{
				// Only the first row is used; an unknown device id gives null, not an error.
				return rs.next () ? new ConnectorInfo (rs.getString (1), rs.getString (2), rs.getString (3)) : null;
			}
		});
	}

	/**
	 * Records a connector's registration: a new one is the user's; for one that exists a null
	 * version, label or driver information keeps the stored one. Each registration leaves an audit
	 * record. A connector not found (or a new one of an unknown user) raises 222207112.
	 */
	public void addConnectorInfo (String pClientDeviceId, boolean pExists, String pUserName, String pVersion, String pLabel,
	                              String pStatus, boolean pRegistered, String pDriverInfo, String[] pRoutingInfo) throws ServiceException
	{
		// LinkedHashMap keeps SETTINGS order, so the stored JSON lists ipAddress first and
		// javaVendor last.
		Map<String, String> settings = new LinkedHashMap<String, String> ();
		for (int i = 0; i < SETTINGS.length; i++)
		{
			// Routing info entries 3 to 7 supply the settings in SETTINGS order: pRoutingInfo[3]
			// is ipAddress and pRoutingInfo[7] is javaVendor. The array needs at least eight
			// entries, or this throws ArrayIndexOutOfBoundsException.
			settings.put (SETTINGS[i], pRoutingInfo[i + 3]);
		}
		String settingsJson = toJson (settings);
		int recorded = run ("Register connector", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement ((pExists ? QueryType.UPDATE_CONNECTOR_REGISTRATION : QueryType.INSERT_CONNECTOR).ordinal ());
			int i = 1;
			if (!pExists)
			{
				// Only the insert takes the device id first, so every later index shifts by one.
				// For an insert, the label is 2 and the user name 8; for an update, the label is 1
				// and the device id 7.
				ps.setString (i++, pClientDeviceId);
			}
			ps.setString (i++, pLabel);
			ps.setString (i++, pVersion);
			ps.setString (i++, pStatus);
			ps.setBoolean (i++, pRegistered);
			ps.setString (i++, pDriverInfo);
			ps.setString (i++, settingsJson);
			// The final key is the device id for an update and the user name for an insert.
			ps.setString (i, pExists ? pClientDeviceId : pUserName);
			// Zero rows means there was no connector to update or no user to insert for; the audit
			// row is then skipped and 0 is reported.
			if (ps.executeUpdate () == 0)
			{
				return 0;
			}
			// The audit row is written in the same run call after the change, with the user name
			// and the current time in milliseconds.
			ps = conn.prepareStatement (QueryType.INSERT_CONNECTOR_AUDIT.ordinal ());
			ps.setString (1, pUserName);
			ps.setLong (2, System.currentTimeMillis ());
			ps.setString (3, pClientDeviceId);
			return ps.executeUpdate ();
		});
		if (recorded == 0)
		{
			// The warning is thrown, so the caller sees the registration fail.
			throw errorManager.createWarning (222207112, new String[] { pClientDeviceId });
		}
		// Only updates notify other servers; a new connector posts no message.
		if (pExists)
		{
			environment.postMessage (new ConnectorUpdatedMessage (null, pClientDeviceId));
		}
	}

	/** The body of a connector's change, of a new group and of the users and members routes. */
	@JsonIgnoreProperties (ignoreUnknown = true)
	static class ConnectorJson
	{
		public String label;
		// User names, which are resolved to ids through userIds before any change.
		public List<String> authUser;
		// A single user name, which becomes the connector's owner.
		public String newOwner;
		// Connector ids. When members are added, each must be a plain connector that the caller
		// owns.
		public List<String> members;
	}

	/** A connector or group as the Connector table holds it. */
	static class Row
	{
		String id;
		String label;
		/**
		 * True for a group, whose answers leave out version, status, registration and driver
		 * information.
		 */
		boolean group;
		String owner;
		String version;
		String status;
		boolean registered;
		String driverInfo;
		/**
		 * The JSON text of the registration settings, or null when none was stored.
		 */
		String settings;
		long ownerId;
	}

	/**
	 * A handler's work, which answers itself; a failure of the account database answers 500.
	 */
	private interface Work
	{
		void run () throws ServiceException, IOException;
	}

	/**
	 * Only a ServiceException is caught here; an IOException from writing passes to the caller.
	 */
	private void handle (HttpServletResponse pResponse, PrintWriter pOut, ApiRequestInfo pInfo, Work pWork) throws IOException
	{
		try
		{
			pWork.run ();
		}
		catch (ServiceException ex)
		{
			// The 500 answer is written first, and the error is recorded after it.
			error (pResponse, pOut, pInfo, 500, 222206611, ex.getMessage ());
			errorManager.createError (222206611, ex);
		}
	}

	private void error (HttpServletResponse pResponse, PrintWriter pOut, ApiRequestInfo pInfo, int pStatus, int pMessageId, Object... pArgs)
	{
		// Takes the context of the current thread, so it must run on the request's thread.
		errorResponse (pResponse, pOut, errorManager, pStatus, pMessageId, pArgs, pInfo, Environment.getThreadLocalContext ());
	}

	private String toJson (Object pValue) throws ServiceException
	{
		// Every mapper borrowed from the pool is released in finally, even when writing fails.
		ObjectMapper mapper = environment.mapperPool.acquire (systemSession);
		try
		{
			return mapper.writeValueAsString (pValue);
		}
		catch (IOException ex)
		{
			// A serialization failure becomes a ServiceException, which handle answers as a 500.
			throw errorManager.createError (222206011, ex);
		}
		finally
		{
			environment.mapperPool.release (mapper, systemSession);
		}
	}

	private void json (HttpServletResponse pResponse, PrintWriter pOut, Object pValue) throws ServiceException
	{
		// toJson runs before the write, so a serialization failure leaves the body empty.
		pResponse.setContentType ("application/json");
		pOut.write (toJson (pValue));
	}

	/** The body; null, after a 400, when it is no such JSON. */
	private ConnectorJson read (HttpServletResponse pResponse, PrintWriter pOut, ApiRequestInfo pInfo, StringBuilder pInput)
	{
		ObjectMapper mapper = environment.mapperPool.acquire (systemSession);
		try
		{
			// The literal body null makes readValue return null, which is answered as a bad body
			// too; an empty or malformed body throws and takes the catch.
			ConnectorJson body = mapper.readValue (pInput.toString (), ConnectorJson.class);
			if (body == null)
			{
				error (pResponse, pOut, pInfo, 400, 222208080);
			}
			return body;
		}
		catch (IOException ex)
		{
			error (pResponse, pOut, pInfo, 400, 222208080);
			return null;
		}
		finally
		{
			environment.mapperPool.release (mapper, systemSession);
		}
	}

	/** The list of the body; null, after a 400, when it is missing. */
	private List<String> required (HttpServletResponse pResponse, PrintWriter pOut, ApiRequestInfo pInfo, List<String> pList, String pField)
	{
		// Only a missing list fails; an empty list passes and changes nothing.
		if (pList == null)
		{
			error (pResponse, pOut, pInfo, 400, 222207940, pField);
		}
		return pList;
	}

	private static boolean isTrue (Map<String, String> pQuery, String pName)
	{
		// Only the text true, in any case, counts; a missing map, a missing key or any other value
		// is false.
		return (pQuery != null) && "true".equalsIgnoreCase (pQuery.get (pName));
	}

	/**
	 * Column order is fixed by the connector queries: id, label, group flag, owner name, version,
	 * status, registered, driver info, settings, owner id.
	 */
	private static Row row (ResultSet pRow) throws SQLException
	{
		Row r = new Row ();
		r.id = pRow.getString (1);
		r.label = pRow.getString (2);
		r.group = pRow.getBoolean (3);
		r.owner = pRow.getString (4);
		r.version = pRow.getString (5);
		r.status = pRow.getString (6);
		r.registered = pRow.getBoolean (7);
		r.driverInfo = pRow.getString (8);
		r.settings = pRow.getString (9);
		r.ownerId = pRow.getLong (10);
		return r;
	}

	private static Row find (DbConnection pConnection, long pCallerId, String pId, boolean pShared) throws SQLException
	{
		// The parameters are the connector id, the caller id, the shared flag and the caller id
		// again; only the first row is read.
		PreparedStatement ps = pConnection.prepareStatement (QueryType.MGMT_SELECT_CONNECTOR.ordinal ());
		ps.setString (1, pId);
		ps.setLong (2, pCallerId);
		ps.setBoolean (3, pShared);
		ps.setLong (4, pCallerId);
		try (ResultSet rs = ps.executeQuery ())
		{
			return rs.next () ? row (rs) : null;
		}
	}

	/**
	 * The connector the caller owns, or with pShared also one shared with the caller; null, after
	 * a 404, when there is none. With pGroup true or false, null after a 400 for one of the other
	 * kind.
	 */
	private Row load (HttpServletResponse pResponse, PrintWriter pOut, ApiRequestInfo pInfo, long pCallerId, String pId, boolean pShared,
	                  Boolean pGroup) throws ServiceException
	{
		Row r = run ("Get connector", (conn, context) -> find (conn, pCallerId, pId, pShared));
		// A missing row writes the 404 and then falls through, returning the null r.
		if (r == null)
		{
			error (pResponse, pOut, pInfo, 404, 222207112, pId);
		}
		else if ((pGroup != null) && (r.group != pGroup))
		{
			// Boolean.TRUE requires a group, FALSE a plain connector, and null accepts either;
			// r.group picks which of the two message ids is used.
			error (pResponse, pOut, pInfo, 400, r.group ? 222207114 : 222207113, pId);
			return null;
		}
		return r;
	}

	private static List<String> strings (DbConnection pConnection, QueryType pQuery, String pId) throws SQLException
	{
		// The id is the only parameter, and the first column of every row is collected in result
		// order; no rows give an empty list.
		PreparedStatement ps = pConnection.prepareStatement (pQuery.ordinal ());
		ps.setString (1, pId);
		List<String> list = new ArrayList<String> ();
		try (ResultSet rs = ps.executeQuery ())
		{
			while (rs.next ())
			{
				list.add (rs.getString (1));
			}
		}
		return list;
	}

	/**
	 * The connector as the API answers it; with details also its owner, version, state, driver
	 * information (as the connector sent it), users and a group's members; with groups the groups
	 * it belongs to.
	 */
	private Map<String, Object> describe (DbConnection pConnection, Row pRow, boolean pDetails, boolean pGroups) throws SQLException
	{
		// LinkedHashMap keeps the keys in insertion order, which is the order of the answer's
		// fields.
		Map<String, Object> json = new LinkedHashMap<String, Object> ();
		json.put ("connectorID", pRow.id);
		json.put ("label", pRow.label);
		json.put ("isGroup", pRow.group);
		if (pDetails)
		{
			json.put ("owner", pRow.owner);
			// A group's answer has no version, status, registration or driver information.
			if (!pRow.group)
			{
				json.put ("version", pRow.version);
				json.put ("status", pRow.status);
				json.put ("registered", pRow.registered);
				json.put ("driverInfo", parse (pRow.driverInfo));
			}
			// Users are read for both kinds, and members only for a group; each adds one query.
			json.put ("authUser", strings (pConnection, QueryType.MGMT_SELECT_CONNECTOR_USERS, pRow.id));
			if (pRow.group)
			{
				json.put ("members", strings (pConnection, QueryType.MGMT_SELECT_CONNECTOR_MEMBERS, pRow.id));
			}
		}
		if (pGroups)
		{
			List<String> groups = strings (pConnection, QueryType.MGMT_SELECT_CONNECTOR_GROUPS, pRow.id);
			Map<String, Object> membership = new LinkedHashMap<String, Object> ();
			// isGroupMember is derived: it is true when at least one group lists the connector.
			membership.put ("isGroupMember", !groups.isEmpty ());
			membership.put ("connectorGroupIds", groups);
			json.put ("groups", membership);
		}
		return json;
	}

	/** A JSON text as JSON, other text as it is. */
	private Object parse (String pText)
	{
		if (pText == null)
		{
			return null;
		}
		ObjectMapper mapper = environment.mapperPool.acquire (systemSession);
		try
		{
			// Any JSON value parses, so a bare number or a quoted string becomes a node; text that
			// is not JSON is returned as the original string.
			return mapper.readTree (pText);
		}
		catch (IOException ex)
		{
			return pText;
		}
		finally
		{
			environment.mapperPool.release (mapper, systemSession);
		}
	}

	/**
	 * The ids of the users of these names; null, after a 404, when one is not found.
	 */
	private List<Long> userIds (HttpServletResponse pResponse, PrintWriter pOut, ApiRequestInfo pInfo, List<String> pNames) throws ServiceException
	{
		// Names are looked up one at a time, each in its own run call. The first unknown name
		// stops the lookup with a 404 naming it, so later names are not checked. Duplicates are
		// kept, one id per name.
		List<Long> ids = new ArrayList<Long> ();
		for (String name : pNames)
		{
			Long id = run ("Get user", (conn, context) -> {
				PreparedStatement ps = conn.prepareStatement (QueryType.SELECT_USER_BY_NAME.ordinal ());
				ps.setString (1, name);
				try (ResultSet rs = ps.executeQuery ())
				{
					return rs.next () ? rs.getLong (1) : null;
				}
			});
			if (id == null)
			{
				error (pResponse, pOut, pInfo, 404, 222207031, name);
				return null;
			}
			ids.add (id);
		}
		return ids;
	}

	/**
	 * True when each id is a connector (not a group) of the caller; else false after a 404 or 400.
	 */
	private boolean ownConnectors (HttpServletResponse pResponse, PrintWriter pOut, ApiRequestInfo pInfo, long pCallerId, List<String> pIds)
		throws ServiceException
	{
		for (String id : pIds)
		{
			// Each id is looked up only among the caller's own rows and must not be a group. The
			// first failure has already written its answer and stops the loop, and an empty list
			// passes.
			if (load (pResponse, pOut, pInfo, pCallerId, id, false, Boolean.FALSE) == null)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Adds (pReplace: in place of all others) or removes the rows of a connector's users or a
	 * group's members.
	 */
	private static void change (DbConnection pConnection, String pId, List<?> pValues, boolean pReplace, boolean pRemove, QueryType pDeleteAll,
	                            QueryType pDelete, QueryType pInsert) throws SQLException
	{
		PreparedStatement ps;
		if (pReplace)
		{
			// Replacing first deletes every row of the id, then adds the list back.
			ps = pConnection.prepareStatement (pDeleteAll.ordinal ());
			ps.setString (1, pId);
			ps.executeUpdate ();
		}
		for (Object value : pValues)
		{
			// Each value is deleted before it is inserted, so adding a value already present
			// leaves one row. For example, adding users [7, 7] runs delete, insert, delete, insert
			// and ends with a single row for 7.
			ps = pConnection.prepareStatement (pDelete.ordinal ());
			ps.setString (1, pId);
			ps.setObject (2, value);
			ps.executeUpdate ();
			// With pRemove only the delete runs, and a value that is not present is skipped
			// silently.
			if (!pRemove)
			{
				ps = pConnection.prepareStatement (pInsert.ordinal ());
				ps.setString (1, pId);
				ps.setObject (2, value);
				ps.executeUpdate ();
			}
		}
	}

	/**
	 * Tells the system timer and the other servers that the connector changed.
	 */
	private void changed (String pId) throws ServiceException
	{
		// Without a system timer task, only the message is posted.
		if (environment.getSystemTimerTask () != null)
		{
			environment.getSystemTimerTask ().forgetConnector (pId);
		}
		environment.postMessage (new ConnectorUpdatedMessage (null, pId));
	}

	private void audit (ApiRequestInfo pInfo, String pOperation, String pId)
	{
		ThreadLocalContext context = Environment.getThreadLocalContext ();
		// Builds one info log line from the operation, the request's own fields and then
		// connectorId.
		context.beginMessage (pOperation);
		pInfo.appendTo (context);
		context.appendField ("connectorId", pId);
		context.logInfo ();
	}

	/**
	 * Route 40, GET: the caller's connectors and groups (query accessible: also those shared with
	 * the caller, details, includeGroups), as a JSON array.
	 */
	public void getConnectors (HttpServletResponse pResponse, PrintWriter pOut, long pUserId, ApiRequestInfo pRequestInfo, Map<String, String> pQuery)
		throws IOException
	{
		// The whole answer is built inside one run call, and json writes it only after the query
		// and every describe have succeeded.
		handle (pResponse, pOut, pRequestInfo, () -> json (pResponse, pOut, run ("Get connectors", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.MGMT_SELECT_CONNECTORS.ordinal ());
			ps.setLong (1, pUserId);
			// The caller id binds at 1 and 3 with the accessible flag between them.
			ps.setBoolean (2, isTrue (pQuery, "accessible"));
			ps.setLong (3, pUserId);
			List<Row> rows = new ArrayList<Row> ();
			try (ResultSet rs = ps.executeQuery ())
			{
				while (rs.next ())
				{
					rows.add (row (rs));
				}
			}
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>> ();
			for (Row r : rows)
			{
				// describe runs extra queries per row for details and groups, so each flag adds
				// queries in proportion to the number of rows.
				list.add (describe (conn, r, isTrue (pQuery, "details"), isTrue (pQuery, "includegroups")));
			}
			return list;
		})));
	}

	/**
	 * Route 40, POST: a new group of the caller's connectors ({"label", "members"}), answered as
	 * route 41 answers it.
	 */
	public void createGroup (HttpServletResponse pResponse, PrintWriter pOut, String pUserName, long pUserId, StringBuilder pInput, ApiRequestInfo pRequestInfo)
		throws IOException
	{
		handle (pResponse, pOut, pRequestInfo, () -> {
			ConnectorJson body = read (pResponse, pOut, pRequestInfo, pInput);
			// A missing members list makes an empty group; after read's 400, members is null and
			// the method stops.
			List<String> members = (body == null) ? null : (body.members == null) ? Collections.<String> emptyList () : body.members;
			if ((members == null) || !ownConnectors (pResponse, pOut, pRequestInfo, pUserId, members))
			{
				return;
			}
			// The id is chosen before the insert, so the same value keys the group row, its member
			// rows and the audit line.
			String id = UUID.randomUUID ().toString ();
			json (pResponse, pOut, run ("Create connector group", (conn, context) -> {
				PreparedStatement ps = conn.prepareStatement (QueryType.MGMT_INSERT_CONNECTOR_GROUP.ordinal ());
				ps.setString (1, id);
				ps.setLong (2, pUserId);
				ps.setString (3, body.label);
				ps.executeUpdate ();
				// With replace false, change never uses the null delete-all query.
				change (conn, id, members, false, false, null, QueryType.MGMT_DELETE_CONNECTOR_MEMBER, QueryType.MGMT_INSERT_CONNECTOR_MEMBER);
				// The group is read back with the caller as owner, and then described.
				return describe (conn, find (conn, pUserId, id, false), true, false);
			}));
			// The audit line is written only after the answer.
			audit (pRequestInfo, "Connector group created", id);
		});
	}

	/**
	 * Route 41, GET: a connector or group of the caller, or shared with the caller, with details
	 * (query includeGroups: also the groups it belongs to).
	 */
	public void getConnectorInfo (HttpServletResponse pResponse, PrintWriter pOut, String pUserName, long pUserId, String pId, ApiRequestInfo pRequestInfo,
	                              Map<String, String> pQuery)
		throws IOException
	{
		handle (pResponse, pOut, pRequestInfo, () -> {
			// Passing true for pShared lets a user the connector is shared with read it, and
			// either kind is accepted.
			Row r = load (pResponse, pOut, pRequestInfo, pUserId, pId, true, null);
			if (r != null)
			{
				json (pResponse, pOut, run ("Get connector", (conn, context) -> describe (conn, r, true, isTrue (pQuery, "includegroups"))));
			}
		});
	}

	/**
	 * Route 41, PUT: changes the caller's connector or group: {"label"} its label, {"authUser"}
	 * its users (in place of the others), {"newOwner"} hands it to another user.
	 */
	public void routeConnectorUpdate (HttpServletResponse pResponse, PrintWriter pOut, String pUserName, long pUserId, String pId, StringBuilder pInput,
	                                  ApiRequestInfo pRequestInfo)
		throws IOException
	{
		handle (pResponse, pOut, pRequestInfo, () -> {
			ConnectorJson body = read (pResponse, pOut, pRequestInfo, pInput);
			// Passing false for pShared means only the owner gets past load.
			if ((body == null) || (load (pResponse, pOut, pRequestInfo, pUserId, pId, false, null) == null))
			{
				return;
			}
			List<Long> users = (body.authUser == null) ? null : userIds (pResponse, pOut, pRequestInfo, body.authUser);
			List<Long> owner = (body.newOwner == null) ? null : userIds (pResponse, pOut, pRequestInfo, Collections.singletonList (body.newOwner));
			// Names are resolved before any change, so an unknown user or new owner leaves the
			// connector untouched. Checking the body fields tells a failed lookup apart from a
			// field that was not given.
			if (((body.authUser != null) && (users == null)) || ((body.newOwner != null) && (owner == null)))
			{
				return;
			}
			json (pResponse, pOut, run ("Update connector", (conn, context) -> {
				PreparedStatement ps;
				// Each field is applied only when it is given, so an empty object changes nothing
				// but still answers, notifies and audits.
				if (body.label != null)
				{
					ps = conn.prepareStatement (QueryType.MGMT_UPDATE_CONNECTOR_LABEL.ordinal ());
					ps.setString (1, body.label);
					ps.setString (2, pId);
					ps.executeUpdate ();
				}
				if (users != null)
				{
					// The given users replace every current user.
					change (conn, pId, users, true, false, QueryType.MGMT_DELETE_CONNECTOR_USERS, QueryType.MGMT_DELETE_CONNECTOR_USER,
							QueryType.MGMT_INSERT_CONNECTOR_USER);
				}
				// After a handover the caller no longer owns the row, so it is read back under the
				// new owner's id; a read with the caller's id would find nothing.
				long ownerId = pUserId;
				if (owner != null)
				{
					ownerId = owner.get (0);
					ps = conn.prepareStatement (QueryType.MGMT_UPDATE_CONNECTOR_OWNER.ordinal ());
					ps.setLong (1, ownerId);
					ps.setString (2, pId);
					ps.executeUpdate ();
				}
				return describe (conn, find (conn, ownerId, pId, false), true, false);
			}));
			// Notification and audit follow only a change that ran without error.
			changed (pId);
			audit (pRequestInfo, "Connector updated", pId);
		});
	}

	/**
	 * Route 41, DELETE: removes the caller's connector or group.
	 */
	public void removeConnector (HttpServletResponse pResponse, PrintWriter pOut, String pUserName, long pUserId, String pId, ApiRequestInfo pRequestInfo)
		throws IOException
	{
		handle (pResponse, pOut, pRequestInfo, () -> {
			// Only the owner can delete, and no JSON body is written on success.
			if (load (pResponse, pOut, pRequestInfo, pUserId, pId, false, null) != null)
			{
				run ("Delete connector", (conn, context) -> {
					PreparedStatement ps = conn.prepareStatement (QueryType.MGMT_DELETE_CONNECTOR.ordinal ());
					ps.setString (1, pId);
					return ps.executeUpdate ();
				});
				changed (pId);
				audit (pRequestInfo, "Connector deleted", pId);
			}
		});
	}

	/**
	 * Route 42: the users of a connector, {"authUser":[names]}; a change takes the same body, of
	 * the caller's connector, and answers the users it leaves.
	 */
	private void users (HttpServletResponse pResponse, PrintWriter pOut, long pUserId, String pId, StringBuilder pInput, ApiRequestInfo pRequestInfo,
	                    boolean pReplace, boolean pRemove) throws IOException
	{
		handle (pResponse, pOut, pRequestInfo, () -> {
			// A read starts from an empty list; for a change, users holds the resolved ids, or
			// null after a 400 or 404.
			List<Long> users = Collections.emptyList ();
			if (pInput != null)
			{
				ConnectorJson body = read (pResponse, pOut, pRequestInfo, pInput);
				List<String> names = (body == null) ? null : required (pResponse, pOut, pRequestInfo, body.authUser, "authUser");
				users = (names == null) ? null : userIds (pResponse, pOut, pRequestInfo, names);
			}
			// A read (no input) accepts a connector shared with the caller, while a change
			// requires the caller to own it. The kind is not checked, so groups have users too.
			if ((users == null) || (load (pResponse, pOut, pRequestInfo, pUserId, pId, pInput == null, null) == null))
			{
				return;
			}
			// Copied into an effectively final local so the lambda can use it.
			List<Long> changes = users;
			json (pResponse, pOut, Collections.singletonMap ("authUser", run ("Connector users", (conn, context) -> {
				if (pInput != null)
				{
					change (conn, pId, changes, pReplace, pRemove, QueryType.MGMT_DELETE_CONNECTOR_USERS, QueryType.MGMT_DELETE_CONNECTOR_USER,
							QueryType.MGMT_INSERT_CONNECTOR_USER);
				}
				// The answer is the users as they stand after the change, read back in the same
				// run call.
				return strings (conn, QueryType.MGMT_SELECT_CONNECTOR_USERS, pId);
			})));
			if (pInput != null)
			{
				audit (pRequestInfo, "Connector users changed", pId);
			}
		});
	}

	public void getUsers (HttpServletResponse pResponse, PrintWriter pOut, String pUserName, long pUserId, String pId, ApiRequestInfo pRequestInfo)
		throws IOException
	{
		users (pResponse, pOut, pUserId, pId, null, pRequestInfo, false, false);
	}

	public void addUsers (HttpServletResponse pResponse, PrintWriter pOut, String pUserName, long pUserId, String pId, StringBuilder pInput, ApiRequestInfo pRequestInfo)
		throws IOException
	{
		// The flag pairs are: get and add (false, false), change (true, false), remove (false,
		// true); get differs from add by passing no input.
		users (pResponse, pOut, pUserId, pId, pInput, pRequestInfo, false, false);
	}

	public void changeUsers (HttpServletResponse pResponse, PrintWriter pOut, String pUserName, long pUserId, String pId, StringBuilder pInput,
	                         ApiRequestInfo pRequestInfo)
		throws IOException
	{
		users (pResponse, pOut, pUserId, pId, pInput, pRequestInfo, true, false);
	}

	public void removeUsers (HttpServletResponse pResponse, PrintWriter pOut, String pUserName, long pUserId, String pId, StringBuilder pInput,
	                         ApiRequestInfo pRequestInfo)
		throws IOException
	{
		users (pResponse, pOut, pUserId, pId, pInput, pRequestInfo, false, true);
	}

	/**
	 * Route 43: the members of a group, {"members":[connector ids]}; a change takes the same body,
	 * of the caller's group with the caller's connectors, and answers the members it leaves.
	 */
	private void members (HttpServletResponse pResponse, PrintWriter pOut, long pUserId, String pId, StringBuilder pInput, ApiRequestInfo pRequestInfo,
	                      boolean pReplace, boolean pRemove) throws IOException
	{
		handle (pResponse, pOut, pRequestInfo, () -> {
			// A read starts from an empty list; for a change, members holds the body's ids, or
			// null after a 400.
			List<String> members = Collections.emptyList ();
			if (pInput != null)
			{
				ConnectorJson body = read (pResponse, pOut, pRequestInfo, pInput);
				members = (body == null) ? null : required (pResponse, pOut, pRequestInfo, body.members, "members");
			}
			// pId must be a group. Members being added must be the caller's own plain connectors,
			// while a removal skips that check.
			if ((members == null) || (load (pResponse, pOut, pRequestInfo, pUserId, pId, pInput == null, Boolean.TRUE) == null)
					|| (!pRemove && !ownConnectors (pResponse, pOut, pRequestInfo, pUserId, members)))
			{
				return;
			}
			List<String> changes = members;
			// The members are read back after the change in the same run call and answered.
			json (pResponse, pOut, Collections.singletonMap ("members", run ("Connector group members", (conn, context) -> {
				if (pInput != null)
				{
					change (conn, pId, changes, pReplace, pRemove, QueryType.MGMT_DELETE_CONNECTOR_MEMBERS, QueryType.MGMT_DELETE_CONNECTOR_MEMBER,
							QueryType.MGMT_INSERT_CONNECTOR_MEMBER);
				}
				return strings (conn, QueryType.MGMT_SELECT_CONNECTOR_MEMBERS, pId);
			})));
			if (pInput != null)
			{
				audit (pRequestInfo, "Connector group members changed", pId);
			}
		});
	}

	public void getMembers (HttpServletResponse pResponse, PrintWriter pOut, String pUserName, long pUserId, String pId, ApiRequestInfo pRequestInfo)
		throws IOException
	{
		members (pResponse, pOut, pUserId, pId, null, pRequestInfo, false, false);
	}

	public void addMembers (HttpServletResponse pResponse, PrintWriter pOut, String pUserName, long pUserId, String pId, StringBuilder pInput,
	                        ApiRequestInfo pRequestInfo)
		throws IOException
	{
		members (pResponse, pOut, pUserId, pId, pInput, pRequestInfo, false, false);
	}

	public void updateMembers (HttpServletResponse pResponse, PrintWriter pOut, String pUserName, long pUserId, String pId, StringBuilder pInput,
	                           ApiRequestInfo pRequestInfo)
		throws IOException
	{
		members (pResponse, pOut, pUserId, pId, pInput, pRequestInfo, true, false);
	}

	public void removeMembers (HttpServletResponse pResponse, PrintWriter pOut, String pUserName, long pUserId, String pId, StringBuilder pInput,
	                           ApiRequestInfo pRequestInfo)
		throws IOException
	{
		members (pResponse, pOut, pUserId, pId, pInput, pRequestInfo, false, true);
	}

	/**
	 * Route 44: the counts of the caller's connectors, of those registered and of the groups.
	 */
	public void getConnectorStats (HttpServletResponse pResponse, PrintWriter pOut, long pUserId, ApiRequestInfo pRequestInfo, String pQuery)
		throws IOException
	{
		handle (pResponse, pOut, pRequestInfo, () -> json (pResponse, pOut, run ("Get connector stats", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.MGMT_SELECT_CONNECTOR_STATS.ordinal ());
			ps.setLong (1, pUserId);
			Map<String, Object> stats = new LinkedHashMap<String, Object> ();
			try (ResultSet rs = ps.executeQuery ())
			{
				// The stats query yields one row.
				rs.next ();
				// Groups are subtracted from the total: a total of 5 with 2 groups answers
				// connectors 3.
				stats.put ("connectors", rs.getLong (1) - rs.getLong (3));
				stats.put ("registered", rs.getLong (2));
				stats.put ("groups", rs.getLong (3));
			}
			return stats;
		})));
	}

	/**
	 * Route 65: what the connector (of the caller, or shared with the caller) reported at its last
	 * registration, {"ipAddress", "osName", "osVersion", "javaVersion", "javaVendor"}.
	 */
	public void getSettings (ApiCall pCall, String pId) throws IOException
	{
		// A null part makes getSettingsPart answer the whole settings object.
		getSettingsPart (pCall, pId, null);
	}

	/**
	 * Route 66: one of the settings of route 65, {"name": value}.
	 */
	public void getSettingsPart (ApiCall pCall, String pId, String pPart) throws IOException
	{
		HttpServletResponse response = pCall.response;
		PrintWriter out = pCall.writer;
		handle (response, out, pCall.requestInfo, () -> {
			// The call's user is the caller; shared connectors are readable, and groups are
			// rejected with 400.
			Row r = load (response, out, pCall.requestInfo, pCall.requestUser, pId, true, Boolean.FALSE);
			if (r == null)
			{
				return;
			}
			// A connector with no stored settings answers {}. Stored text that is not JSON comes
			// back as a string, in which no part can be found.
			Object settings = parse ((r.settings == null) ? "{}" : r.settings);
			if (pPart == null)
			{
				json (response, out, settings);
			}
			else if ((settings instanceof JsonNode) && ((JsonNode) settings).has (pPart))
			{
				// has matches only top-level names with exact case: part osName of {"osName":"x"}
				// answers {"osName":"x"}.
				json (response, out, Collections.singletonMap (pPart, ((JsonNode) settings).get (pPart)));
			}
			else
			{
				// A name that is not present answers 404, naming both the connector and the part.
				error (response, out, pCall.requestInfo, 404, 222207115, pId, pPart);
			}
		});
	}
}
