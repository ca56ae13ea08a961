/*
 * Keeps no state: the sole constructor ignores its Environment, so creating one has no effect.
 */
package com.ellefen.cloudservice.api.mgmt.auth;

import com.ellefen.cloudservice.servlets.Environment;

/**
 * Authentication of management API requests. Environment builds it lazily on request; nothing in the code calls a member of it.
 */
public class MgmtAuth
{
	public MgmtAuth (Environment pEnvironment)
	{
	}
}
