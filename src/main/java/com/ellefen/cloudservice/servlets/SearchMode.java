package com.ellefen.cloudservice.servlets;

/**
 * Where data store profiles are looked up: the account database or the datastores folder.
 */
public class SearchMode
{
	final Environment environment;
	final boolean usesDb;

	public SearchMode(Environment environment, boolean usesDb)
	{
		this.environment = environment;
		this.usesDb = usesDb;
	}
}
