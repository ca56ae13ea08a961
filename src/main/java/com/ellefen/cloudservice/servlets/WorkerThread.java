package com.ellefen.cloudservice.servlets;

import java.io.IOException;
import java.util.logging.Level;

import com.ellefen.cloud.message.BufferedMessageOutput;

/**
 * A pooled worker that runs a session's execution for CloudSql (through the executor service),
 * so the servlet can answer with a continuation when the execution takes longer than the sync
 * timeout. When it is done it wakes the waiting servlet thread and goes back to Environment's
 * pool. Environment tells all workers to stop at shutdown by clearing running.
 */
public class WorkerThread extends Thread
{
	final Environment environment;
	public volatile boolean running = true;
	/** Set by CloudSql while an execution is handed to this worker. */
	public volatile boolean active;
	/** Set by /cancel. */
	public volatile boolean canceled;
	public volatile ExecutionState state;

	public WorkerThread(SessionManager sessionManager, Environment environment)
	{
		this.environment = environment;
		setDaemon(true);
	}

	public void assignName(String name)
	{
		setName(name);
	}

	@Override
	public void run()
	{
		ExecutionState st = state;
		if (!running || st == null)
		{
			return;
		}
		ThreadLocalContext context = environment.prepareContext("[worker]", st.session, st.traceId);
		BufferedMessageOutput output = st.output;
		try
		{
			st.session.execute(st.input, output, context);
		}
		catch (ServiceException e)
		{
			try
			{
				environment.getErrorManager().writeExceptionChain(e, output);
			}
			catch (IOException io)
			{
				context.beginMessage("Worker could not write the error");
				context.logAtWithCause(Level.CONFIG, io);
			}
		}
		synchronized (st)
		{
			active = false;
			canceled = false;
			st.session.worker = null;
			if (st.continuationThread != null)
			{
				st.continuationThread.interrupt();
			}
		}
		environment.returnWorkerThread(this);
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
