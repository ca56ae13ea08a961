/*
 * Reads connector audit rows from the account database and writes them as AuditInfoJson through
 * the AdminApi helpers. The list handler turns each query parameter named by
 * AuditInfoJson.getFieldNames into an exact-match filter. Both handlers build records with the
 * same row reader, so the column order of both queries must match it.
 */
package com.ellefen.cloudservice.api.admin.audit;

import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.api.admin.AdminApi;
import com.ellefen.cloudservice.api.admin.audit.info.json.AuditInfoJson;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.QueryType;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Admin API for the audit records of the on-premises connectors, the registrations that CloudSql's
 * /devices writes to the account database's ConnectorAudit table: GET /connectoraudit lists them
 * (query: the field names of AuditInfoJson as filters, details=true adds the driver information),
 * GET /connectoraudit/{id} reads one with its details. Each handler writes its own error response
 * and returns false; success is signalled through complete().
 */
public class OnPremiseConnectorsAuditApi extends AdminApi
{
	private static final String get_audit_records = "admin_api[audit_api][get_audit_records]";
	private static final String get_audit_record = "admin_api[audit_api][get_audit_record]";

	public OnPremiseConnectorsAuditApi (Environment pEnvironment)
	{
		super (pEnvironment);
	}

	/**
	 * GET /connectoraudit: {"records":[...]}, oldest first.
	 */
	public boolean getAuditRecords (ApiCall pCall) throws ServiceException, IOException
	{
		pCall.operationName = environment.resolveName (get_audit_records);
		String registered = queryParameter (pCall, "registered");
		// Only the exact values true and false pass; any other value, such as yes, answers 400
		// before the database is read.
		if (registered != null && !registered.equals ("true") && !registered.equals ("false"))
		{
			handleBadRequest (pCall, 222207927, "registered", registered);
			return false;
		}
		boolean details = "true".equals (queryParameter (pCall, "details"));
		List<AuditInfoJson> records = run ("Get audit records", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.GET_CONNECTOR_AUDIT.ordinal ());
			String[] fields = AuditInfoJson.getFieldNames ();
			for (int i = 0; i < fields.length; i++)
			{
				String value = queryParameter (pCall, fields[i]);
				// Each filter fills two places, 2i+1 and 2i+2. For example registered, the sixth
				// name (i = 5), fills places 11 and 12 as 1 or 0, since the flag column is read as
				// an int; the other filters go in as text, and an absent one as null.
				Object filter = (value != null && fields[i].equals ("registered")) ? (Object) (value.equals ("true") ? 1 : 0) : value;
				ps.setObject (2 * i + 1, filter);
				ps.setObject (2 * i + 2, filter);
			}
			List<AuditInfoJson> list = new ArrayList<AuditInfoJson> ();
			try (ResultSet rs = ps.executeQuery ())
			{
				while (rs.next ())
				{
					list.add (record (rs, context, details));
				}
			}
			return list;
		});
		writeBody (pCall, Collections.singletonMap ("records", records));
		pCall.complete ();
		return false;
	}

	/**
	 * GET /connectoraudit/{id}.
	 */
	public boolean getAuditRecord (ApiCall pCall, String pRecordId) throws ServiceException, IOException
	{
		pCall.operationName = environment.resolveName (get_audit_record);
		// A part matched by AdminUrlMapper's id pattern is 1 to 18 digits and so parses into a
		// long.
		long id = Long.parseLong (pRecordId);
		AuditInfoJson record = run ("Get audit record", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.GET_CONNECTOR_AUDIT_BY_ID.ordinal ());
			ps.setLong (1, id);
			try (ResultSet rs = ps.executeQuery ())
			{
				return rs.next () ? record (rs, context, true) : null;
			}
		});
		if (record == null)
		{
			// An unknown id answers 404 with the id as it was given in the path.
			return notFound (pCall, 222208186, pRecordId);
		}
		writeBody (pCall, record);
		// Only a record that was found is put in the audit log.
		pCall.auditLog.record ("auditRecordId", id);
		pCall.complete ();
		return false;
	}

	private static AuditInfoJson record (ResultSet pRow, ThreadLocalContext pContext, boolean pDetails) throws SQLException
	{
		AuditInfoJson record = new AuditInfoJson ();
		record.id = pRow.getLong (1);
		record.deviceId = pRow.getString (2);
		record.userName = pRow.getString (3);
		record.version = pRow.getString (4);
		record.label = pRow.getString (5);
		record.status = pRow.getString (6);
		// The flag column holds an int; any non-zero value reads as true.
		record.registered = pRow.getInt (7) != 0;
		record.recorded = pContext.formatTime (pRow.getLong (8));
		// Without details the field stays null, and JsonInclude NON_NULL leaves it out of the
		// JSON; the list passes its details flag, while the single read always passes true.
		record.driverInfo = pDetails ? pRow.getString (9) : null;
		return record;
	}
}
