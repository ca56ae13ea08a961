/*
 * Serves the admin routes for the system limits. handleLimits takes the id from the path, accepts
 * only ids present in NAMES, and then lists, reads, deletes or writes the SystemLimit row through
 * the AdminApi helpers run, delete, readBody and writeBody. readLimits always walks NAMES, so
 * answers list every known limit in id order, with or without a stored value, and table rows whose
 * id NAMES lacks are never shown. A successful write or delete posts SYSTEM_LIMIT_CHANGED before
 * the response is completed, and the error paths return without calling complete().
 */
package com.ellefen.cloudservice.api.admin.limits;

import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.api.admin.AdminApi;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.MeterSettings;
import com.ellefen.cloudservice.servlets.QueryType;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.SystemLimits;
import com.ellefen.cloudservice.servlets.messagequeue.MessageType;
import com.ellefen.cloudservice.servlets.messagequeue.json.Message;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Admin API for the system limits of the account database's SystemLimit table: the pool sizes
 * that SystemLimits reads at the start and the meter settings that the limits take the place of
 * (MeterSettings). GET /limits lists them; /limits/{id} reads, sets (POST: a limit without a
 * value, PUT: any), and deletes the value of one (a meter limit then has environment.xml's value;
 * the pool sizes cannot be deleted). Each change is broadcast as SYSTEM_LIMIT_CHANGED, on which
 * the servers read the limits again. Each handler writes its own error response and returns
 * false; success is signalled through complete().
 */
public class LimitsApi extends AdminApi
{
	/**
	 * Resource keys that environment.resolveName turns into the operation name recorded for each
	 * call; get_limits serves both the list and the single read.
	 */
	private static final String get_limits = "admin_api[limits_api][get_limits]";
	private static final String set_limit = "admin_api[limits_api][set_limit]";
	private static final String delete_limit = "admin_api[limits_api][delete_limit]";

	/** The limits by id, with the names the API shows. */
	private static final Map<Integer, String> NAMES = new TreeMap<Integer, String> ();

	/**
	 * Because NAMES is a TreeMap, readLimits lists limits in ascending id order; an id missing
	 * here gets a 404 and is never read or written, so a new limit must be added here to be
	 * reachable.
	 */
	static
	{
		NAMES.put (SystemLimits.MIN_CONNECTIONS_KEY, "minConnections");
		NAMES.put (SystemLimits.MAX_CONNECTIONS_KEY, "maxConnections");
		NAMES.put (MeterSettings.SESSION_TIMEOUT_LIMIT, "sessionTimeout");
		NAMES.put (MeterSettings.IDLE_LIMIT, "idleSeconds");
		NAMES.put (MeterSettings.CHECK_LIMIT, "checkSeconds");
		NAMES.put (MeterSettings.DB_RETRY_LIMIT, "dbRetryCount");
	}

	/**
	 * handleLimits gives GET and DELETE their own branches; POST and PUT share the default branch
	 * and differ only in whether an update is tried first.
	 */
	public enum Operation
	{
		GET, POST, PUT, DELETE
	}

	/**
	 * A limit as the API shows it; value is absent for a limit that has none.
	 */
	@JsonInclude (JsonInclude.Include.NON_NULL)
	@JsonIgnoreProperties (ignoreUnknown = true)
	public static class LimitJson
	{
		// readLimits fills id and name from NAMES; from a request body only value is used, and the
		// path alone decides which limit is written.
		public Integer id;
		public String name;
		public Long value;
	}

	public LimitsApi (Environment pEnvironment)
	{
		super (pEnvironment);
	}

	/**
	 * /limits (GET) and /limits/{id}, by the operation.
	 */
	public boolean handleLimits (ApiCall pCall, String[] pParts, Operation pOperation, Map<String, String> pQuery) throws ServiceException, IOException
	{
		// A single path part is /limits itself, so readLimits(null) returns every entry of NAMES.
		if (pParts.length == 1)
		{
			pCall.operationName = environment.resolveName (get_limits);
			writeBody (pCall, Collections.singletonMap ("limits", readLimits (null)));
			pCall.complete ();
			return false;
		}
		// A non-numeric id makes Long.parseLong throw NumberFormatException, which this method
		// does not catch.
		long requested = Long.parseLong (pParts[1]);
		int id = (int) requested;
		// The int cast and the comparison reject ids outside int range: 4294967297 casts to 1,
		// which differs from the requested value, so the answer is a 404 instead of limit 1.
		if (id != requested || !NAMES.containsKey (id))
		{
			return notFound (pCall, 222208181, requested);
		}
		pCall.auditLog.record ("limitId", id);
		switch (pOperation)
		{
		case GET:
			pCall.operationName = environment.resolveName (get_limits);
			// The id was checked against NAMES, so readLimits(id) holds exactly one entry; its
			// value is null when the table has no row.
			writeBody (pCall, readLimits (id).get (0));
			break;
		case DELETE:
			pCall.operationName = environment.resolveName (delete_limit);
			// the start of the server sizes the persistence pool by these two
			if (id == SystemLimits.MIN_CONNECTIONS_KEY || id == SystemLimits.MAX_CONNECTIONS_KEY)
			{
				handleBadRequest (pCall, 222208183, String.valueOf (id));
				return false;
			}
			// A count of 0 means the limit had no stored value; it is answered with a 404 and no
			// message is posted.
			if (run ("Delete limit", (conn, context) -> delete (conn, QueryType.DELETE_SYSTEM_LIMIT, id)) == 0)
			{
				return notFound (pCall, 222208181, id);
			}
			environment.postMessage (new Message (MessageType.SYSTEM_LIMIT_CHANGED));
			pCall.response.setStatus (HttpServletResponse.SC_NO_CONTENT);
			break;
		default:
			pCall.operationName = environment.resolveName (set_limit);
			// A null body ends the call here without complete().
			LimitJson limit = readBody (pCall, LimitJson.class);
			if (limit == null)
			{
				return false;
			}
			if (limit.value == null)
			{
				handleBadRequest (pCall, 222207940, "value");
				return false;
			}
			// The stored value must fit an int from 0 to Integer.MAX_VALUE; 3000000000, for
			// example, is answered with a 400 naming value.
			if (limit.value < 0 || limit.value > Integer.MAX_VALUE)
			{
				handleBadRequest (pCall, 222207927, "value", String.valueOf (limit.value));
				return false;
			}
			// Copied to a local so the lambda below can capture it.
			boolean post = pOperation == Operation.POST;
			int count = run ("Set limit", (conn, context) -> {
				// A PUT updates first and returns 1 when a row changed, so the insert below runs
				// only for a POST or for a PUT whose update changed no row.
				if (!post)
				{
					PreparedStatement ps = conn.prepareStatement (QueryType.UPDATE_SYSTEM_LIMIT.ordinal ());
					ps.setLong (1, limit.value);
					ps.setInt (2, id);
					if (ps.executeUpdate () > 0)
					{
						return 1;
					}
				}
				// a POST, or a PUT of a limit that has no value yet
				PreparedStatement ps = conn.prepareStatement (QueryType.INSERT_SYSTEM_LIMIT.ordinal ());
				ps.setLong (1, limit.value);
				ps.setInt (2, id);
				try
				{
					return ps.executeUpdate ();
				}
				catch (SQLIntegrityConstraintViolationException ex)
				{
					// A constraint violation on the insert, as when a POST names a limit that
					// already has a row, yields 0, which is answered with a 400 instead of a
					// server error.
					return 0;
				}
			});
			if (count == 0)
			{
				handleBadRequest (pCall, 222208182, String.valueOf (id));
				return false;
			}
			environment.postMessage (new Message (MessageType.SYSTEM_LIMIT_CHANGED));
			// The answer is read back from the table, so it shows the value as stored.
			writeBody (pCall, readLimits (id).get (0));
			break;
		}
		pCall.complete ();
		return false;
	}

	/**
	 * Every limit (null) or the one of the id, with the value the table holds for it.
	 */
	private List<LimitJson> readLimits (Integer pId) throws ServiceException
	{
		// The whole table is read even for one id; the filtering by pId happens on NAMES below.
		Map<Integer, Long> values = run ("Get limits", (conn, context) -> {
			Map<Integer, Long> map = new HashMap<Integer, Long> ();
			try (ResultSet rs = conn.prepareStatement (QueryType.GET_SYSTEM_LIMITS.ordinal ()).executeQuery ())
			{
				while (rs.next ())
				{
					map.put (rs.getInt (1), rs.getLong (2));
				}
			}
			return map;
		});
		List<LimitJson> limits = new ArrayList<LimitJson> ();
		for (Map.Entry<Integer, String> entry : NAMES.entrySet ())
		{
			if (pId == null || pId.equals (entry.getKey ()))
			{
				LimitJson limit = new LimitJson ();
				limit.id = entry.getKey ();
				limit.name = entry.getValue ();
				// Map.get gives null for a limit without a row, and NON_NULL then leaves value out
				// of the JSON.
				limit.value = values.get (limit.id);
				limits.add (limit);
			}
		}
		return limits;
	}

	// The servlet also hands routes 1002, 1003, 1005 and 1006 to 1009 to this API. Nothing in the
	// code tells what they hold (the only limits are the system's), so AdminUrlMapper maps no path
	// to them (README).
	public boolean getLimitValues (ApiCall pCall, String[] pParts, Map<String, String> pQuery)
	{
		throw new UnsupportedOperationException (UNDESCRIBED);
	}

	public boolean createLimitValues (ApiCall pCall, String[] pParts, Map<String, String> pQuery)
	{
		throw new UnsupportedOperationException (UNDESCRIBED);
	}

	public boolean updateLimitValues (ApiCall pCall, String[] pParts, Map<String, String> pQuery)
	{
		throw new UnsupportedOperationException (UNDESCRIBED);
	}

	public boolean deleteLimitValues (ApiCall pCall, String[] pParts, Map<String, String> pQuery)
	{
		throw new UnsupportedOperationException (UNDESCRIBED);
	}

	private static final String UNDESCRIBED = "nothing in the code describes limit values beside the system limits";
}
