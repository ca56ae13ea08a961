/*
 * Holds no state: its constructor accepts an Environment and stores nothing from it.
 */
package com.ellefen.cloudservice.auth;

import com.ellefen.cloudservice.servlets.Environment;

/**
 * Authentication settings of the server, built lazily by Environment.getAuthManager().
 */
public class AuthManager
{
	public AuthManager(Environment environment)
	{
	}
}
