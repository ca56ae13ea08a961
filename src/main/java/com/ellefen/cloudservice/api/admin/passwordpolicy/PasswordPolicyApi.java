package com.ellefen.cloudservice.api.admin.passwordpolicy;

import com.ellefen.cloudservice.servlets.Environment;

/**
 * Admin API for the password policy. Environment builds it lazily; its routes come with a later issue.
 */
public class PasswordPolicyApi
{
	public PasswordPolicyApi (Environment pEnvironment)
	{
	}
}
