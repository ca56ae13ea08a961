/*
 * Holds the SQL of the persistence database's queries, one per constant. A DbConnection prepares
 * them by ordinal, so the order of the constants is the index every caller passes.
 */
package com.ellefen.cloudservice.servlets;

/**
 * The persistence database queries that a DbConnection prepares, by ordinal.
 */
public enum PersistenceQueryType
{
	// Result chunks of the distributed execution persistence (DistributedPersistenceManager).
	SELECT_CHUNK("SELECT Complete, Expiration, Data FROM ExecutionChunk WHERE SessionToken = ? AND ExecutionId = ? AND StreamId = ? AND SequenceId = ?"),
	/**
	 * COALESCE makes a session with no stored chunks yield 0 rather than a null value.
	 */
	SELECT_LAST_EXECUTION("SELECT COALESCE(MAX(ExecutionId), 0) FROM ExecutionChunk WHERE SessionToken = ?"),

	// the token the servers on this database present to each other (DataSourceManager)
	SELECT_DAS_TOKEN("SELECT Token FROM DasToken WHERE Id = 1");

	final String sql;

	PersistenceQueryType(String sql)
	{
		this.sql = sql;
	}

	public static PersistenceQueryType[] defaultType()
	{
		return values();
	}
}
