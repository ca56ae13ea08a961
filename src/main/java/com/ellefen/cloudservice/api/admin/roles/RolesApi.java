package com.ellefen.cloudservice.api.admin.roles;

import com.ellefen.cloudservice.servlets.Environment;

/**
 * Admin API for the roles. Environment builds it lazily; its routes come with a later issue.
 */
public class RolesApi
{
	public RolesApi (Environment pEnvironment)
	{
	}
}
