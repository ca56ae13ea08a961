package com.ellefen.cloudservice.api.admin.passwordpolicy;

import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.servlets.Environment;

/**
 * Admin API for the password policy. Environment builds it lazily; its routes come with a later issue.
 */
public class PasswordPolicyApi
{
	public PasswordPolicyApi (Environment pEnvironment)
	{
	}

	// The members the admin servlet calls; they come with the later issue that brings this API's
	// routes.
	private static final String LATER = "the password policy API comes with a later issue";

	public boolean getPasswordPolicy (ApiCall pCall, long pTenantId)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public boolean updatePasswordPolicy (ApiCall pCall, long pTenantId)
	{
		throw new UnsupportedOperationException (LATER);
	}
}
