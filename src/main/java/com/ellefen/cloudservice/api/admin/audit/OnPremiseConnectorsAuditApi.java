package com.ellefen.cloudservice.api.admin.audit;

import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.servlets.Environment;

/**
 * Admin API for the on-premises connectors audit. Environment builds it lazily; its routes come with a later issue.
 */
public class OnPremiseConnectorsAuditApi
{
	public OnPremiseConnectorsAuditApi (Environment pEnvironment)
	{
	}

	// The members the admin servlet calls; they come with the later issue that brings this API's
	// routes.
	private static final String LATER = "the connector audit API comes with a later issue";

	public boolean getAuditRecords (ApiCall pCall)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public boolean getAuditRecord (ApiCall pCall, String pRecordId)
	{
		throw new UnsupportedOperationException (LATER);
	}
}
