/*
 * Pairs a source, fixed at construction, with a password that stays mutable and starts null.
 */
package com.ellefen.cloudservice.servlets;

/**
 * A session's configuration: the data source it uses and the password it logged in with.
 */
public class ServiceConfig
{
	public final ServiceSource source;
	public String password;

	public ServiceConfig(ServiceSource source)
	{
		this.source = source;
	}
}
