package com.ellefen.cloudservice.servlets;

/**
 * Counts of one request's execution: rows affected and fetched, and bytes fetched. -1 means not
 * counted.
 */
public class ExecutionStats
{
	public long rowsAffected = -1;
	public long rowsFetched = -1;
	public long bytesFetched;
}
