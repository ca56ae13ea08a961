/*
 * A cache backend whose lifecycle and update calls do nothing and which reports itself inactive.
 */
package com.ellefen.cloudservice.servlets;

import java.util.logging.Logger;

/**
 * Usage cache of MeterManager type="none": keeps nothing.
 */
public class NoopCacheBackend implements CacheBackend
{
	@Override
	public void init(Logger logger)
	{
	}

	@Override
	public void start()
	{
	}

	@Override
	public void stop()
	{
	}

	@Override
	public void update(UsageRecord usage, ThreadLocalContext context)
	{
	}

	@Override
	public boolean isActive()
	{
		// Always false, which tells callers that no usage is kept.
		return false;
	}
}
