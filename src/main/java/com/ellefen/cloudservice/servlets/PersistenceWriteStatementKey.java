package com.ellefen.cloudservice.servlets;

/**
 * The persistence database updates that a DbConnection prepares, by ordinal: the sessions of the
 * jdbcpool session store and the usage of the jdbcpool meter manager.
 */
public enum PersistenceWriteStatementKey
{
	INSERT_SESSION("INSERT INTO PersistedSession (Token, UserId, DataSourceId, Created) VALUES (?, ?, ?, ?)"),
	DELETE_SESSION("DELETE FROM PersistedSession WHERE Token = ?"),
	INSERT_USAGE("INSERT INTO UsageRecord (Recorded, Requests, CpuNanos, BytesIn, BytesOut, RowsFetched, BytesFetched) VALUES (?, ?, ?, ?, ?, ?, ?)");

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
