/*
 * Holds the SQL of the persistence database's updates, one per constant. A DbConnection prepares
 * them by ordinal, so reordering or inserting a constant shifts the index every caller uses.
 */
package com.ellefen.cloudservice.servlets;

/**
 * The persistence database updates that a DbConnection prepares, by ordinal: the sessions of the
 * jdbcpool session store, the usage of the jdbcpool meter manager and the result chunks of the
 * distributed execution persistence.
 */
public enum PersistenceWriteStatementKey
{
	INSERT_SESSION("INSERT INTO PersistedSession (Token, UserId, DataSourceId, Created) VALUES (?, ?, ?, ?)"),
	DELETE_SESSION("DELETE FROM PersistedSession WHERE Token = ?"),
	INSERT_USAGE("INSERT INTO UsageRecord (Recorded, Requests, CpuNanos, BytesIn, BytesOut, RowsFetched, BytesFetched) VALUES (?, ?, ?, ?, ?, ?, ?)"),

	// Result chunks of the distributed execution persistence (DistributedPersistenceManager).
	OPEN_CHUNK("INSERT IGNORE INTO ExecutionChunk (SessionToken, ExecutionId, StreamId, SequenceId, Expiration, Complete) VALUES (?, ?, ?, ?, ?, 0)"),
	/**
	 * Fills the row that OPEN_CHUNK made, which starts with Complete 0 and no Data, and marks it
	 * complete. OPEN_CHUNK's INSERT IGNORE leaves an existing row with the same four-part key as
	 * it was.
	 */
	CLOSE_CHUNK("UPDATE ExecutionChunk SET Data = ?, Expiration = ?, Complete = 1 WHERE SessionToken = ? AND ExecutionId = ? AND StreamId = ? AND SequenceId = ?"),
	/**
	 * Moves only the expiration of one chunk; its Data and Complete stay as they are.
	 */
	KEEP_CHUNK("UPDATE ExecutionChunk SET Expiration = ? WHERE SessionToken = ? AND ExecutionId = ? AND StreamId = ? AND SequenceId = ?"),
	DELETE_STREAM("DELETE FROM ExecutionChunk WHERE SessionToken = ? AND ExecutionId = ? AND StreamId = ?"),
	DELETE_EXECUTION("DELETE FROM ExecutionChunk WHERE SessionToken = ? AND ExecutionId = ?"),
	/**
	 * Removes every chunk whose expiration is before the bound time, across all sessions and
	 * executions.
	 */
	DELETE_EXPIRED("DELETE FROM ExecutionChunk WHERE Expiration < ?"),

	// the token the servers on this database present to each other, made once (DataSourceManager)
	INSERT_DAS_TOKEN("INSERT IGNORE INTO DasToken (Id, Token) VALUES (1, ?)");

	final String sql;

	PersistenceWriteStatementKey(String sql)
	{
		this.sql = sql;
	}

	public static PersistenceWriteStatementKey[] defaultKey()
	{
		return values();
	}
}
