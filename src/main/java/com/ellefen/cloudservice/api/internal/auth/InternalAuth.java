/*
 * Holds nothing: the constructor accepts the environment and keeps no reference to it, so creating
 * one has no further effect.
 */
package com.ellefen.cloudservice.api.internal.auth;

import com.ellefen.cloudservice.servlets.Environment;

/**
 * Authentication of internal API requests. Environment builds it lazily on request; nothing in the code calls a member of it.
 */
public class InternalAuth
{
	public InternalAuth (Environment pEnvironment)
	{
	}
}
