package com.ellefen.cloudservice.api.admin.audit.info.json;

/**
 * An audit record of the on-premises connectors as the admin API writes it. Its fields, which the
 * record list also takes as query parameters, come with the later issue that brings the
 * connector audit API.
 */
public class AuditInfoJson
{
	/**
	 * The names of the record's fields.
	 */
	public static String[] getFieldNames ()
	{
		throw new UnsupportedOperationException ("the connector audit API comes with a later issue");
	}
}
