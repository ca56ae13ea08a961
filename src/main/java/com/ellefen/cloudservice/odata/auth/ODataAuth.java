package com.ellefen.cloudservice.odata.auth;

import com.ellefen.cloudservice.servlets.Environment;

/**
 * Authentication of OData requests. Environment builds it lazily; its routes come with a later issue.
 */
public class ODataAuth
{
	public ODataAuth (Environment pEnvironment)
	{
	}
}
