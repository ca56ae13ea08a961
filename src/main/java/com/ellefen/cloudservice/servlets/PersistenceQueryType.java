package com.ellefen.cloudservice.servlets;

/**
 * The persistence database queries that a DbConnection prepares, by ordinal. None are used yet.
 */
public enum PersistenceQueryType
{
	;

	public static PersistenceQueryType[] defaultType()
	{
		return values();
	}
}
