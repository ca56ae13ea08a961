package com.ellefen.cloudservice.servlets;

/**
 * A pooled thread that runs statement executions for CloudSql; Environment hands them out with
 * acquireWorkerThread() and tells them to stop at shutdown by clearing running.
 */
public class WorkerThread extends Thread
{
	final SessionManager sessionManager;
	final Environment environment;
	public volatile boolean running = true;

	public WorkerThread(SessionManager sessionManager, Environment environment)
	{
		this.sessionManager = sessionManager;
		this.environment = environment;
		setDaemon(true);
	}

	public void assignName(String name)
	{
		setName(name);
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
