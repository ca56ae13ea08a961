package com.ellefen.cloudservice.servlets;

/**
 * Metrics of a session's last statement: the client, the statement, whether it completed, its
 * start and end times, rows fetched and rows affected.
 */
public class ExecutionMetrics
{
	public String client;
	public String statementInfo;
	public boolean complete;
	public long startTime;
	public long endTime;
	public int rowsFetched;
	public int rowsAffected;

	public void setClient(String client)
	{
		this.client = client;
	}

	public void record(String statementInfo, boolean complete, long startTime, long endTime, int rowsFetched, int rowsAffected)
	{
		this.statementInfo = statementInfo;
		this.complete = complete;
		this.startTime = startTime;
		this.endTime = endTime;
		this.rowsFetched = rowsFetched;
		this.rowsAffected = rowsAffected;
	}
}
