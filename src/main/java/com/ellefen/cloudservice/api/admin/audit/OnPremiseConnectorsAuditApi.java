package com.ellefen.cloudservice.api.admin.audit;

import com.ellefen.cloudservice.servlets.Environment;

/**
 * Admin API for the on-premises connectors audit. Environment builds it lazily; its routes come with a later issue.
 */
public class OnPremiseConnectorsAuditApi
{
	public OnPremiseConnectorsAuditApi (Environment pEnvironment)
	{
	}
}
