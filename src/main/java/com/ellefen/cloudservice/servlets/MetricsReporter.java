/*
 * Writes one INFO message of named fields for a statement's metrics, and builds it only when INFO
 * is on.
 */
package com.ellefen.cloudservice.servlets;

/**
 * Writes a completed statement's metrics to the log at INFO.
 */
public class MetricsReporter
{
	public void report(ExecutionMetrics metrics, ThreadLocalContext context)
	{
		if (context.isInfo())
		{
			context.beginMessage("metrics");
			context.appendField("client", metrics.client);
			context.appendField("statement", metrics.statementInfo);
			context.appendField("complete", metrics.complete);
			// Elapsed milliseconds from the two timestamps; a start of 1000 and an end of 1500
			// give 500.
			context.appendField("ms", metrics.endTime - metrics.startTime);
			context.appendField("rowsFetched", metrics.rowsFetched);
			context.appendField("rowsAffected", metrics.rowsAffected);
			context.logInfo();
		}
	}
}
