/*
 * Fixed set of guarded resources, each paired with the context attribute key of its principal, or
 * null.
 */
package com.ellefen.cloudservice.api.admin.ipFiltering;

import com.ellefen.cloudservice.servlets.ThreadLocalContext;

/**
 * The resources an IP white list can guard; a filter names one in its RESOURCE_LEVEL init
 * parameter. For the API resources, getAttributeKey is the thread-local context attribute that
 * holds the authenticated principal; the data access API and the web UI have none.
 */
public enum IpFilterResourceType
{
	DATAACCESSAPI (null),
	WEBUI (null),
	ODATA (ThreadLocalContext.ODATA_PRINCIPAL_KEY),
	MGMTAPI (ThreadLocalContext.MGMT_PRINCIPAL_KEY),
	INTERNALAPI (ThreadLocalContext.INTERNAL_PRINCIPAL_KEY),
	/**
	 * The constant names are the strings IpWhiteListApi.checkEntry stores as an entry's resource
	 * type, so a renamed constant no longer equals those already stored.
	 */
	ADMINAPI (ThreadLocalContext.ADMIN_PRINCIPAL_KEY);

	private final String attributeKey;

	private IpFilterResourceType (String pAttributeKey)
	{
		attributeKey = pAttributeKey;
	}

	public String getAttributeKey ()
	{
		return attributeKey;
	}
}
