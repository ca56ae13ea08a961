package com.ellefen.cloudservice.servlets;

/**
 * How a session's statements run: the longest a request waits for its result before answering
 * with a continuation (seconds), the row limit, the fetch limit (1000000 runs statements at once;
 * any other value runs them lazily) and the lazy options.
 */
public class ExecutionProperties
{
	public static final int DEFAULT_FETCH_LIMIT = 1000000;

	private int syncTimeout = 30;
	private int maxRows;
	private int fetchLimit = DEFAULT_FETCH_LIMIT;
	private String lazyOptions;

	public int getSyncTimeout() { return syncTimeout; }
	public int getMaxRows() { return maxRows; }
	public int getFetchLimit() { return fetchLimit; }
	public String getLazyOptions() { return lazyOptions; }
}
