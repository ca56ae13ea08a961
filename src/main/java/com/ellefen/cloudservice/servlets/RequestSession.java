package com.ellefen.cloudservice.servlets;

import java.util.logging.Logger;

/**
 * The runtime of a request: its configuration, its logger and error manager. Environment keeps
 * one for each of its internal contexts (system, messaging, filter, background); CloudSql's
 * sessions are ones too.
 */
public class RequestSession
{
	final Environment environment;
	final ServiceConfig config;
	public final long tenantId;
	public final long userId;
	public final String token;
	public final boolean persistent;
	public final Logger logger;
	public final ErrorManager errorManager;
	/** Name used as the logging source class. */
	public final String sourceClass;
	/** Name of the session's context, for example SYSTEM. */
	public final String sourceName;
	private final LogDispatcher logDispatcher;

	public RequestSession(Environment environment, ServiceConfig config, long tenantId, long userId, String token,
			boolean persistent, Logger logger)
	{
		this.environment = environment;
		this.config = config;
		this.tenantId = tenantId;
		this.userId = userId;
		this.token = token;
		this.persistent = persistent;
		this.sourceName = config.source.getProperties().getProperty("ServerName", "session");
		this.sourceClass = RequestSession.class.getName() + "." + sourceName;
		// Each context gets its own logger below the server's, so its level can be set alone.
		this.logger = logger != null ? logger : Logger.getLogger(Environment.INITIALIZE_LOGGER_NAME + "." + sourceName);
		this.errorManager = environment.getErrorManager();
		this.logDispatcher = new LogDispatcher(this.logger, environment.logger);
	}

	public LogDispatcher getLogDispatcher()
	{
		return logDispatcher;
	}
}
