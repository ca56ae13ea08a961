package com.ellefen.cloudservice.servlets;

/**
 * What a lazy execution is told when it ends: the environment and the session's lazy options.
 */
public class LazyCallback
{
	final Environment environment;
	final String lazyOptions;

	public LazyCallback(Environment environment, String lazyOptions)
	{
		this.environment = environment;
		this.lazyOptions = lazyOptions;
	}

	void finished(LazyWriter writer)
	{
		if (environment.logger.isLoggable(java.util.logging.Level.FINE))
		{
			environment.logger.fine(writer.name + " finished");
		}
	}
}
