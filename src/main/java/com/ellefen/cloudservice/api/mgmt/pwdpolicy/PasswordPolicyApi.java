package com.ellefen.cloudservice.api.mgmt.pwdpolicy;

import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.servlets.Environment;

/**
 * Management API for the password policy. Environment builds it lazily; its routes come with a later issue.
 */
public class PasswordPolicyApi
{
	public PasswordPolicyApi (Environment pEnvironment)
	{
	}

	// The members the management servlet calls; they come with the later issue that brings this
	// API's routes.
	private static final String LATER = "the password policy API comes with a later issue";

	public void getPolicy (ApiCall pCall)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void updatePolicy (ApiCall pCall)
	{
		throw new UnsupportedOperationException (LATER);
	}
}
