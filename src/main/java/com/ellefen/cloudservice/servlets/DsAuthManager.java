package com.ellefen.cloudservice.servlets;

/**
 * Data source authentication settings; built by Environment.initialize().
 */
public class DsAuthManager
{
	final Environment environment;

	public DsAuthManager(Environment environment)
	{
		this.environment = environment;
	}
}
