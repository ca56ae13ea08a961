package com.ellefen.cloudservice.servlets;

/**
 * Counts of one request's execution: rows affected and fetched, and bytes fetched. -1 rows means
 * not counted.
 */
public class ExecutionStats
{
	public int rowsAffected = -1;
	public int rowsFetched = -1;
	public long bytesFetched;

	public void reset()
	{
		rowsAffected = -1;
		rowsFetched = -1;
		bytesFetched = 0;
	}

	public void describe(ThreadLocalContext context)
	{
		context.appendField("rowsAffected", rowsAffected);
		context.appendField("rowsFetched", rowsFetched);
		context.appendField("bytesFetched", bytesFetched);
	}
}
