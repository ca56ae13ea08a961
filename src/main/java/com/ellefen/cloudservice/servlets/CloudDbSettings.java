package com.ellefen.cloudservice.servlets;

/**
 * Settings of the cloud database, built by Environment.initialize().
 */
public class CloudDbSettings
{
	final Environment environment;

	public CloudDbSettings(Environment environment)
	{
		this.environment = environment;
	}
}
