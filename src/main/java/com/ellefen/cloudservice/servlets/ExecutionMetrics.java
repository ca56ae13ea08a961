/*
 * Holds a session's last-statement details, replaced whole by record(String, ...), and running
 * totals that record(long, ...) adds to. Only the adding overload is synchronized, so totals added
 * by concurrent requests do not overwrite one another.
 */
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

	// OData: JdbcServlet attaches a request (its client, not yet complete) and adds
	// what it took to the session's totals (then it is complete): CPU time of the request and of its processors in
	// nanoseconds, bytes in and out, and the time its database statements took in milliseconds.
	public long cpuNanos;
	public long bytesIn;
	public long bytesOut;
	public long processorNanos;
	public long waitMillis;

	/**
	 * Sets the client and the flag only; the totals are left as they are.
	 */
	public void record(String client, boolean complete)
	{
		this.client = client;
		this.complete = complete;
	}

	/**
	 * Each call adds and marks complete: two requests of 5000000 CPU nanoseconds each leave
	 * cpuNanos at 10000000.
	 */
	public synchronized void record(long cpu, long in, long out, long processorCpu, long wait)
	{
		cpuNanos += cpu;
		bytesIn += in;
		bytesOut += out;
		processorNanos += processorCpu;
		waitMillis += wait;
		complete = true;
	}
}
