package com.ellefen.cloudservice.servlets;

/**
 * The persistence database updates that a DbConnection prepares, by ordinal. None are used yet.
 */
public enum PersistenceWriteStatementKey
{
	;

	public static PersistenceWriteStatementKey[] defaultKey()
	{
		return values();
	}
}
