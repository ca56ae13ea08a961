/*
 * Contract for usage caches: init supplies the logger, start and stop bound the running period,
 * and update receives each session's usage record.
 */
package com.ellefen.cloudservice.servlets;

import java.util.logging.Logger;

/**
 * Cache of usage records, chosen by environment.xml's MeterManager type. It runs from start()
 * to stop().
 */
public interface CacheBackend
{
	void init(Logger logger);

	void start();

	void stop();

	/**
	 * True when usage is being metered.
	 */
	boolean isActive();

	/**
	 * Adds a session's usage to the cache.
	 */
	void update(UsageRecord usage, ThreadLocalContext context);
}
