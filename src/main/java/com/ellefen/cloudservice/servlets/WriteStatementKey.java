package com.ellefen.cloudservice.servlets;

/**
 * The account database inserts that a DbConnection prepares with generated keys, by ordinal.
 * Their SQL comes with the admin API routes that use them.
 */
public enum WriteStatementKey
{
	INSERT_AUTHSERVICES,
	INSERT_WHITELIST;

	final String sql;

	WriteStatementKey()
	{
		this.sql = null;
	}

	public static WriteStatementKey[] defaultKey()
	{
		return values();
	}
}
