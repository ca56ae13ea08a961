package com.ellefen.cloudservice.api.mgmt.pwdpolicy;

import com.ellefen.cloudservice.servlets.Environment;

/**
 * Management API for the password policy. Environment builds it lazily; its routes come with a later issue.
 */
public class PasswordPolicyApi
{
	public PasswordPolicyApi (Environment pEnvironment)
	{
	}
}
