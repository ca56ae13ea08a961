/*
 * Holds no state: the constructor takes the environment and keeps nothing of it.
 */
package com.ellefen.cloudservice.api.admin.auth;

import com.ellefen.cloudservice.servlets.Environment;

/**
 * Authentication of admin API requests. Environment builds it lazily on request; nothing in the code calls a member of it.
 */
public class AdminAuth
{
	public AdminAuth (Environment pEnvironment)
	{
	}
}
