/*
 * Groups what one execution of a session shares between threads: the input and buffered output,
 * two continuation tokens, stats for the execution and for its continuation, and the threads
 * involved.
 */
package com.ellefen.cloudservice.servlets;

import java.sql.Statement;

import com.ellefen.cloud.message.BufferedMessageOutput;
import com.ellefen.cloud.message.ContinuationToken;
import com.ellefen.cloud.message.MessageFormatter;

/**
 * The execution a session's worker thread runs: its request and output, the continuation the
 * client fetches the rest with, and the servlet thread waiting for it (continuationThread).
 * Guarded by its own monitor.
 */
public class ExecutionState
{
	public final RequestSession session;
	public final ContinuationToken continuation = new ContinuationToken();
	public final ContinuationToken prepared = new ContinuationToken();
	public final ExecutionStats stats = new ExecutionStats();
	public final ExecutionStats continuationStats = new ExecutionStats();
	/**
	 * The thread fields and earlyExit are volatile, so a value written by one thread is seen by
	 * the others without locking.
	 */
	public volatile Thread continuationThread;
	public volatile Thread logoutThread;
	public int executionId;
	public MessageFormatter input;
	public BufferedMessageOutput output;
	public volatile boolean earlyExit;
	public Statement statement;
	public String traceId;

	public ExecutionState(RequestSession session)
	{
		this.session = session;
	}
}
