package com.ellefen.cloudservice.api.admin.auth;

import com.ellefen.cloudservice.servlets.Environment;

/**
 * Authentication of admin API requests. Environment builds it lazily; its routes come with a later issue.
 */
public class AdminAuth
{
	public AdminAuth (Environment pEnvironment)
	{
	}
}
