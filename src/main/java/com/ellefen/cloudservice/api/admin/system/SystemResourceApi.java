/*
 * Serves the admin endpoints for stored system files. One handler lists the rows of a resource
 * query as ordered maps, and the other streams one file's raw bytes. Both first resolve an
 * operation name, then run their query through the inherited run helper, which hands a connection
 * to a lambda and returns the lambda's result. They then write the response and call complete(),
 * returning false on every path.
 */
package com.ellefen.cloudservice.api.admin.system;

import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.api.admin.AdminApi;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.QueryType;
import com.ellefen.cloudservice.servlets.ServiceException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Admin API for the system resources, the files of the account database's SystemResource table:
 * GET /system/resources lists them (id, name, content type, size in bytes) and
 * GET /system/resources/{id} answers one file's bytes with its content type. Each handler writes
 * its own error response and returns false; success is signalled through complete().
 */
public class SystemResourceApi extends AdminApi
{
	/**
	 * These bracketed keys are passed to environment.resolveName, and the result becomes the
	 * call's operationName at the start of each handler.
	 */
	private static final String get_resources = "admin_api[system_api][get_resources]";
	private static final String get_resource_data = "admin_api[system_api][get_resource_data]";

	public SystemResourceApi (Environment pEnvironment)
	{
		super (pEnvironment);
	}

	/**
	 * GET /system/resources: {"resources":[{"id","name","contentType","size"}]}.
	 */
	public boolean getSystemResources (ApiCall pCall) throws ServiceException, IOException
	{
		pCall.operationName = environment.resolveName (get_resources);
		List<Map<String, Object>> resources = run ("Get system resources", (conn, context) -> {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>> ();
			// Columns are read by position: 1 id, 2 name, 3 content type, 4 size.
			try (ResultSet rs = conn.prepareStatement (QueryType.GET_SYSTEM_RESOURCES.ordinal ()).executeQuery ())
			{
				while (rs.next ())
				{
					// A LinkedHashMap keeps insertion order, so each JSON object lists id, name,
					// contentType and size in that order.
					Map<String, Object> resource = new LinkedHashMap<String, Object> ();
					resource.put ("id", rs.getLong (1));
					resource.put ("name", rs.getString (2));
					resource.put ("contentType", rs.getString (3));
					resource.put ("size", rs.getLong (4));
					list.add (resource);
				}
			}
			return list;
		});
		// An empty table still answers normally, as {"resources":[]}.
		writeBody (pCall, Collections.singletonMap ("resources", resources));
		pCall.complete ();
		return false;
	}

	/**
	 * GET /system/resources/{id}: the bytes of the file, not JSON (the call has no writer until an
	 * error needs one).
	 */
	public boolean getSystemResourceData (ApiCall pCall, long pResourceId) throws ServiceException, IOException
	{
		pCall.operationName = environment.resolveName (get_resource_data);
		// The Object[] pairs the content type at index 0 with the bytes at index 1; null means the
		// id matched no row.
		Object[] resource = run ("Get system resource", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.GET_SYSTEM_RESOURCE_DATA.ordinal ());
			ps.setLong (1, pResourceId);
			try (ResultSet rs = ps.executeQuery ())
			{
				return rs.next () ? new Object[] { rs.getString (1), rs.getBytes (2) } : null;
			}
		});
		if (resource == null)
		{
			// The writer is taken only on this path because the success path uses getOutputStream,
			// and a servlet response cannot hand out both.
			pCall.writer = pCall.response.getWriter ();
			return notFound (pCall, 222208185, pResourceId);
		}
		byte[] data = (byte[]) resource[1];
		// the servlet set UTF-8 for JSON; the stored content type says all there is
		pCall.response.setCharacterEncoding (null);
		pCall.response.setContentType ((String) resource[0]);
		// The length comes from the byte count, so a 2048-byte file is sent with Content-Length
		// 2048; it is set before any byte is written.
		pCall.response.setContentLength (data.length);
		pCall.response.getOutputStream ().write (data);
		// The audit entry is recorded only after the bytes have been written.
		pCall.auditLog.record ("resourceId", pResourceId);
		pCall.complete ();
		return false;
	}
}
