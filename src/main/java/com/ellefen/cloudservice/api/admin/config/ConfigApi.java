package com.ellefen.cloudservice.api.admin.config;

import com.ellefen.cloudservice.servlets.Environment;

/**
 * Admin API for the DAS configuration. Environment builds it lazily; its routes come with a later issue.
 */
public class ConfigApi
{
	public ConfigApi (Environment pEnvironment)
	{
	}
}
