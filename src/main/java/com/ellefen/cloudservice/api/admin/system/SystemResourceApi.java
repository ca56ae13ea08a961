package com.ellefen.cloudservice.api.admin.system;

import com.ellefen.cloudservice.servlets.Environment;

/**
 * Admin API for the system resources. Environment builds it lazily; its routes come with a later issue.
 */
public class SystemResourceApi
{
	public SystemResourceApi (Environment pEnvironment)
	{
	}
}
