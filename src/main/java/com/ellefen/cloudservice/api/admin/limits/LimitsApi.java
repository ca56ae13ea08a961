package com.ellefen.cloudservice.api.admin.limits;

import com.ellefen.cloudservice.servlets.Environment;

/**
 * Admin API for the limits. Environment builds it lazily; its routes come with a later issue.
 */
public class LimitsApi
{
	public LimitsApi (Environment pEnvironment)
	{
	}
}
