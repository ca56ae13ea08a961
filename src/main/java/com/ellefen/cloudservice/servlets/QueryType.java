package com.ellefen.cloudservice.servlets;

/**
 * The account database queries that a DbConnection prepares, by ordinal.
 */
public enum QueryType
{
	/** Maps an external user and its authentication source to the internal user name. */
	SELECT_INTERNAL_AUTH_USER("SELECT internal_user FROM external_auth_user WHERE external_user = ? AND auth_source = ?");

	final String sql;

	QueryType(String sql)
	{
		this.sql = sql;
	}

	public static QueryType[] defaultType()
	{
		return values();
	}
}
