package com.ellefen.cloudservice.servlets;

/**
 * The account database updates that a DbConnection prepares, by ordinal. None are used yet.
 */
public enum WriteStatementKey
{
	;

	public static WriteStatementKey[] defaultKey()
	{
		return values();
	}
}
