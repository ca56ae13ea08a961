package com.ellefen.cloudservice.api.admin.users;

import com.ellefen.cloudservice.servlets.Environment;

/**
 * Admin API for the users. Environment builds it lazily; its routes come with a later issue.
 */
public class UsersApi
{
	public UsersApi (Environment pEnvironment)
	{
	}
}
