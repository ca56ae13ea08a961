package com.ellefen.cloudservice.api.mgmt.mgmt;

import com.ellefen.cloudservice.servlets.Environment;

/**
 * Management API for the management routes. Environment builds it lazily; its routes come with a later issue.
 */
public class MgmtAPI
{
	public MgmtAPI (Environment pEnvironment)
	{
	}
}
