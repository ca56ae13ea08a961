package com.ellefen.cloudservice.odata.auth;

import com.ellefen.cloudservice.servlets.Environment;

/**
 * Credentials of authenticated OData requests. Environment builds it lazily; its routes come with a later issue.
 */
public class ODataAuthCredentials
{
	public ODataAuthCredentials (Environment pEnvironment)
	{
	}
}
