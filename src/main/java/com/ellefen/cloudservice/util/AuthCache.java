/*
 * Built from an Environment that the constructor does not keep, so an instance holds nothing.
 */
package com.ellefen.cloudservice.util;

import com.ellefen.cloudservice.servlets.Environment;

/**
 * Cache of authentication results. Environment builds it lazily on request; nothing in the code calls a member of it.
 */
public class AuthCache
{
	public AuthCache (Environment pEnvironment)
	{
	}
}
