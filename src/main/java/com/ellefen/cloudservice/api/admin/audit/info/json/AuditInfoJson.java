/*
 * Plain data holder that Jackson writes in a fixed property order, leaving out null strings; the
 * primitive id and registered are always written.
 */
package com.ellefen.cloudservice.api.admin.audit.info.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * An audit record of the on-premises connectors as the admin API writes it: one registration of
 * a connector (its device id), by whom, with the connector's version and label, the status of the
 * registration and whether it succeeded, its time, and with details the connector's driver
 * information. The record list also takes the fields getFieldNames names as query parameters.
 */
@JsonInclude (JsonInclude.Include.NON_NULL)
@JsonPropertyOrder ({ "id", "deviceId", "userName", "version", "label", "status", "registered", "recorded", "driverInfo" })
public class AuditInfoJson
{
	public long id;
	public String deviceId;
	public String userName;
	public String version;
	public String label;
	public String status;
	public boolean registered;
	public String recorded;
	public String driverInfo;

	/**
	 * The names of the record's fields a list can be filtered by (each an exact value), in lower
	 * case as the servlet gives query parameter names, in the order of QueryType.GET_CONNECTOR_AUDIT's
	 * filters.
	 */
	public static String[] getFieldNames ()
	{
		// A new array is built on each call, so a caller may change it freely. The order sets the
		// statement places 2i+1 and 2i+2 that the audit list binds, so reordering or adding a name
		// must follow the query.
		return new String[] { "deviceid", "username", "version", "label", "status", "registered" };
	}
}
