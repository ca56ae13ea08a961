package com.ellefen.cloudservice.util;

import com.ellefen.cloudservice.servlets.Environment;

/**
 * Cache of authentication results. Environment builds it lazily; its routes come with a later issue.
 */
public class AuthCache
{
	public AuthCache (Environment pEnvironment)
	{
	}
}
