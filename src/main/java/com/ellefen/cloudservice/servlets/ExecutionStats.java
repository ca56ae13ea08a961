/*
 * Counts rows and bytes for one request; take splits the row counts into parts, and describe
 * writes all three fields into the context.
 */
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

	/**
	 * Takes the rows of the part of an execution that an answer or a stored chunk carries (none
	 * when null).
	 */
	public void rowsOf(ExecutionStats part)
	{
		if (part != null)
		{
			rowsAffected = part.rowsAffected;
			rowsFetched = part.rowsFetched;
		}
	}

	/**
	 * The rows counted since the last take, which count from 0 again: those of one part of the
	 * execution.
	 */
	public ExecutionStats take()
	{
		// The part gets the current counts and this object starts again at 0, not -1: fetching 250
		// rows, taking, then fetching 100 more makes the next take 100.
		ExecutionStats part = new ExecutionStats();
		part.rowsOf(this);
		rowsAffected = 0;
		rowsFetched = 0;
		return part;
	}

	public void describe(ThreadLocalContext context)
	{
		context.appendField("rowsAffected", rowsAffected);
		context.appendField("rowsFetched", rowsFetched);
		context.appendField("bytesFetched", bytesFetched);
	}
}
