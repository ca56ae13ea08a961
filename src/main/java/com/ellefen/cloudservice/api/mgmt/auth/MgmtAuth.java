package com.ellefen.cloudservice.api.mgmt.auth;

import com.ellefen.cloudservice.servlets.Environment;

/**
 * Authentication of management API requests. Environment builds it lazily; its routes come with a later issue.
 */
public class MgmtAuth
{
	public MgmtAuth (Environment pEnvironment)
	{
	}
}
