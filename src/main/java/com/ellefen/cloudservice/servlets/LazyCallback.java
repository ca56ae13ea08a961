/*
 * Told by LazyWriter when its run ends; it writes the writer's name followed by "finished" to the
 * environment logger at FINE.
 */
package com.ellefen.cloudservice.servlets;

/**
 * What a lazy execution is told when it ends; it logs the end on the environment's logger.
 */
public class LazyCallback
{
	final Environment environment;

	public LazyCallback(Environment environment, String lazyOptions)
	{
		this.environment = environment;
	}

	void finished(LazyWriter writer)
	{
		// The level check skips building the message string when FINE is off.
		if (environment.logger.isLoggable(java.util.logging.Level.FINE))
		{
			environment.logger.fine(writer.name + " finished");
		}
	}
}
