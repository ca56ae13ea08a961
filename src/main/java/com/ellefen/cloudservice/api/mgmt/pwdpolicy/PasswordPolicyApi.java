package com.ellefen.cloudservice.api.mgmt.pwdpolicy;

import com.ellefen.cloudservice.api.API;
import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ServiceException;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Management API for the password policy. Environment builds it lazily; its management routes come with a later issue.
 */
public class PasswordPolicyApi
{
	/** The tenant System of the account database, whose policy holds before a user is known. */
	private static final long SYSTEM_TENANT_ID = 1;

	private final Environment environment;

	public PasswordPolicyApi (Environment pEnvironment)
	{
		environment = pEnvironment;
	}

	/**
	 * The public API's GET /passwordpolicy, asked without a user: the policy of the tenant System
	 * (the admin API's PasswordPolicyApi reads it). A database failure answers 500.
	 */
	public void getPasswordPolicy (ApiCall pCall) throws IOException
	{
		try
		{
			environment.getPasswordPolicyAdminApi ().getPasswordPolicy (pCall, SYSTEM_TENANT_ID);
		}
		catch (ServiceException ex)
		{
			API.errorResponse (pCall, environment.getErrorManager (), HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 222206611, new Object[] { ex.getMessage () });
		}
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
