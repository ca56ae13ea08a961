package com.ellefen.cloudservice.api.internal.auth;

import com.ellefen.cloudservice.servlets.Environment;

/**
 * Authentication of internal API requests. Environment builds it lazily; its routes come with a later issue.
 */
public class InternalAuth
{
	public InternalAuth (Environment pEnvironment)
	{
	}
}
