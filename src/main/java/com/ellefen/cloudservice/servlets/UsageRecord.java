/*
 * Adds up one session's counters under the object's lock. Each record call counts one request with
 * its CPU nanoseconds and bytes in and out, and the five-argument form also adds fetched rows and
 * bytes.
 */
package com.ellefen.cloudservice.servlets;

/**
 * A session's usage: CPU time, bytes in and out, rows and bytes fetched. Each request adds to it.
 */
public class UsageRecord
{
	public long cpuNanos;
	public long bytesIn;
	public long bytesOut;
	public long rowsFetched;
	public long bytesFetched;
	public long requests;

	public synchronized void record(long cpu, long in, long out)
	{
		cpuNanos += cpu;
		bytesIn += in;
		bytesOut += out;
		requests++;
	}

	/**
	 * Rows below 0 are ExecutionStats' "not counted".
	 */
	public synchronized void record(long cpu, long in, long out, long rows, long fetched)
	{
		record(cpu, in, out);
		// A negative count adds nothing: rows -1 leaves rowsFetched as it is, while bytesFetched
		// still grows by fetched.
		rowsFetched += Math.max(rows, 0);
		bytesFetched += fetched;
	}

	public synchronized void record(String client, long cpu, long in, long out)
	{
		record(cpu, in, out);
	}
}
