/*
 * Keeps nothing: the constructor ignores the environment, and the class holds no state.
 */
package com.ellefen.cloudservice.odata.auth;

import com.ellefen.cloudservice.servlets.Environment;

/**
 * Authentication of OData requests. Environment builds it lazily on request; nothing in the code calls a member of it.
 */
public class ODataAuth
{
	public ODataAuth (Environment pEnvironment)
	{
	}
}
