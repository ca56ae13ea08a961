package com.ellefen.cloudservice.api.admin.permissions;

import com.ellefen.cloudservice.servlets.Environment;

/**
 * Admin API for the permissions. Environment builds it lazily; its routes come with a later issue.
 */
public class PermissionsApi
{
	public PermissionsApi (Environment pEnvironment)
	{
	}
}
