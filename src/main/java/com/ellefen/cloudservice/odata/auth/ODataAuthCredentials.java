/*
 * Keeps nothing: the constructor ignores the environment it is given and stores no fields.
 */
package com.ellefen.cloudservice.odata.auth;

import com.ellefen.cloudservice.servlets.Environment;

/**
 * Credentials of authenticated OData requests. Environment builds it lazily on request; nothing in the code calls a member of it.
 */
public class ODataAuthCredentials
{
	public ODataAuthCredentials (Environment pEnvironment)
	{
	}
}
