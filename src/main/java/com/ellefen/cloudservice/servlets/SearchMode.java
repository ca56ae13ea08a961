/*
 * Built from an environment and a usesDb flag, and holds no fields of its own.
 */
package com.ellefen.cloudservice.servlets;

/**
 * Where data store profiles are looked up: the account database or the datastores folder.
 */
public class SearchMode
{
	public SearchMode(Environment environment, boolean usesDb)
	{
	}
}
