/*
 * Management endpoints that read or change the caller's tenant password policy by delegating to
 * the admin password-policy API held by Environment. Both routes take the tenant from the
 * management principal stored on the call's context. A ServiceException is turned into an error
 * answer through failed.
 */
package com.ellefen.cloudservice.api.mgmt.pwdpolicy;

import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.api.admin.AdminApi;
import com.ellefen.cloudservice.plugins.auth.AuthPrincipal;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;

import java.io.IOException;

/**
 * Management API for the password policy (routes 57, 58): the policy of the caller's tenant, the
 * one the admin API's PasswordPolicyApi keeps and checks, in its form. GET /passwordpolicy reads
 * it; POST /passwordpolicy/update changes the rules its body holds, for a caller who administers
 * the tenant (else 400 222208103). The public API reads it with getPasswordPolicy.
 */
public class PasswordPolicyApi extends AdminApi
{
	/** The tenant whose policy a call that names none reads: the System tenant of home/accountdb.sql. */
	private static final long SYSTEM_TENANT = 1;

	public PasswordPolicyApi (Environment pEnvironment)
	{
		super (pEnvironment);
	}

	/**
	 * Route 57.
	 */
	public void getPolicy (ApiCall pCall) throws IOException
	{
		// Setting tenantId first makes getPasswordPolicy read this tenant's policy instead of
		// falling back to the System tenant.
		pCall.tenantId = principal (pCall).getTenantId ();
		getPasswordPolicy (pCall);
	}

	/**
	 * Route 58: answers the policy (200).
	 */
	public void updatePolicy (ApiCall pCall) throws IOException
	{
		long tenantId = principal (pCall).getTenantId ();
		try
		{
			// The update runs only when the permission check passes; otherwise this method does
			// nothing more.
			if (checkForTenantAdminPermission (pCall, tenantId))
			{
				// The status is set before the update runs; a ServiceException thrown by the
				// update is still passed to failed.
				pCall.response.setStatus (200);
				environment.getPasswordPolicyAdminApi ().updatePasswordPolicy (pCall, tenantId);
			}
		}
		catch (ServiceException ex)
		{
			failed (pCall, ex);
		}
	}

	/**
	 * The policy of the call's tenant (ApiCall.tenantId), or of the System tenant when the call
	 * names none (the public API's calls have no user).
	 */
	public void getPasswordPolicy (ApiCall pCall) throws IOException
	{
		try
		{
			// tenantId is a nullable wrapper, so the null check picks SYSTEM_TENANT when no caller
			// tenant was set.
			environment.getPasswordPolicyAdminApi ().getPasswordPolicy (pCall, (pCall.tenantId != null) ? pCall.tenantId : SYSTEM_TENANT);
		}
		catch (ServiceException ex)
		{
			failed (pCall, ex);
		}
	}

	private static AuthPrincipal principal (ApiCall pCall)
	{
		// Reads the principal kept under MGMT_PRINCIPAL_KEY. Both routes call getTenantId on it
		// without a null check, so it must be set before either route runs.
		return (AuthPrincipal) pCall.context.getAttribute (ThreadLocalContext.MGMT_PRINCIPAL_KEY);
	}
}
