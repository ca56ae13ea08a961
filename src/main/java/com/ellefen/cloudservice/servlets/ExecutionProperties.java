/*
 * Parses the login's option text into three limits and keeps the lazy options string, which set
 * never changes.
 */
package com.ellefen.cloudservice.servlets;

/**
 * How a session's statements run: the longest a request waits for its result before answering
 * with a continuation (seconds), the row limit, the fetch limit (1000000 runs statements at once;
 * any other value runs them lazily, each answer and stored chunk carrying at most that many rows)
 * and the lazy options. The login's extra info sets them (set).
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

	/**
	 * Reads "name=value" pairs separated by ';' (syncTimeout, maxRows, fetchLimit);
	 * other names are ignored, and so is a null text. The fetch limit must be above 0.
	 */
	public void set(String options)
	{
		if (options == null)
		{
			return;
		}
		// e.g. "syncTimeout=10; fetchLimit=500" sets 10 and 500; names and values are trimmed, and
		// a later value for the same name wins.
		for (String option : options.split(";"))
		{
			int i = option.indexOf('=');
			// Without '=' the index is -1, so the name is empty and the segment is ignored.
			String name = option.substring(0, Math.max(i, 0)).trim();
			String value = option.substring(i + 1).trim();
			if (name.equals("syncTimeout"))
			{
				syncTimeout = Integer.parseInt(value);
			}
			else if (name.equals("maxRows"))
			{
				maxRows = Integer.parseInt(value);
			}
			else if (name.equals("fetchLimit") && Integer.parseInt(value) > 0)
			{
				fetchLimit = Integer.parseInt(value);
			}
		}
	}
}
