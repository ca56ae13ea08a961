package com.ellefen.cloudservice.servlets;

/**
 * The persistence database queries that a DbConnection prepares, by ordinal. The persistence
 * database is only written to (PersistenceWriteStatementKey), so there are none.
 */
public enum PersistenceQueryType
{
	;

	public static PersistenceQueryType[] defaultType()
	{
		return values();
	}
}
