/*
 * Picks a logger for the channel and logs the context's buffered text at INFO, tagged with the
 * context's source class and method.
 */
package com.ellefen.cloudservice.servlets;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends a context's message to the logger of a channel, at INFO.
 */
public class LogDispatcher
{
	private final Logger sessionLogger;
	private final Logger systemLogger;

	public LogDispatcher(Logger sessionLogger, Logger systemLogger)
	{
		this.sessionLogger = sessionLogger;
		this.systemLogger = systemLogger;
	}

	public void dispatch(LogChannel channel, ThreadLocalContext context)
	{
		// SYSTEM falls back to the session logger when no system logger was given; SESSION always
		// uses the session logger.
		Logger target = (channel == LogChannel.SYSTEM && systemLogger != null) ? systemLogger : sessionLogger;
		target.logp(Level.INFO, context.runtime.sourceClass, context.sourceMethod, context.buffer.toString());
	}
}
