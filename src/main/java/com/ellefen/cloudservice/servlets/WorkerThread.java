/*
 * Runs one ExecutionState's execution on a pooled daemon thread and routes each write of the
 * answer into whatever output the state holds at the moment of that write. Bytes and rows are
 * counted against the first stats or the continuation stats. After the execution, under the
 * state's monitor, it flushes, closes an output that replaced the first one, clears the worker,
 * statement and continuation ids, and interrupts waiting threads. Only then does it hand itself
 * back to the environment's pool.
 */
package com.ellefen.cloudservice.servlets;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;

import com.ellefen.cloud.message.BufferedMessageOutput;
import com.ellefen.util.BufferPool;

/**
 * A pooled worker that runs a session's execution for CloudSql (through the executor service),
 * so the servlet can answer with a continuation when the execution takes longer than the sync
 * timeout. The worker collects the answer by itself and, once done, hands it over to the state's
 * output of that moment: the servlet's own while it still waits, else the persisted chunk the
 * client was given a continuation for, which the worker closes. Then it wakes the waiting servlet
 * and logout threads and goes back to Environment's pool. Environment tells all workers to stop
 * at shutdown by clearing running.
 */
public class WorkerThread extends Thread
{
	final Environment environment;
	public volatile boolean running = true;
	/** Set by CloudSql while an execution is handed to this worker; cleared, no more statements run. */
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
		// A worker told to stop, or started without a state, ends at once and is not handed back
		// to the pool.
		if (!running || st == null)
		{
			return;
		}
		ThreadLocalContext context = environment.prepareContext("[worker]", st.session, st.traceId);
		// The output present at the start; comparing against it later shows whether a continuation
		// has replaced it.
		BufferedMessageOutput first = st.output;
		// Given to execute and passed to rowsOf on every write, so the current stats receive its
		// counts.
		ExecutionStats counts = new ExecutionStats();
		BufferedMessageOutput output = new BufferedMessageOutput(new BufferPool());
		output.setOutput(new OutputStream()
		{
			@Override
			public void write(int b) throws IOException
			{
				// Single bytes go through the array form, so that locking and counting happen in
				// one place.
				write(new byte[] {(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException
			{
				// Holding st's monitor keeps a swap of st.output from happening in the middle of a
				// write, so each chunk lands wholly in one output.
				synchronized (st)
				{
					st.output.writeBytes(b, off, len);
					// Example: a 100-byte write made after the output was replaced adds 100 to
					// continuationStats.bytesFetched and nothing to stats.
					ExecutionStats carried = st.output == first ? st.stats : st.continuationStats;
					carried.bytesFetched += len;
					carried.rowsOf(counts);
				}
			}
		});
		try
		{
			try
			{
				st.session.execute(st.input, output, context, counts);
			}
			catch (ServiceException e)
			{
				environment.getErrorManager().writeExceptionChain(e, output);
			}
			catch (RuntimeException e)
			{
				// such as a driver's failure in setObject: answered as an internal error, so the
				// worker still ends the answer and frees the session
				environment.getErrorManager().writeExceptionChain(environment.getErrorManager().createError(222206011, e), output);
			}
			// Written after either the result or an error chain. An IOException from any of these
			// writes skips it and is only logged at CONFIG.
			output.writeByte(255);
		}
		catch (IOException io)
		{
			context.beginMessage("Worker could not write the answer");
			context.logAtWithCause(Level.CONFIG, io);
		}
		synchronized (st)
		{
			try
			{
				// Pushes the remaining buffered bytes into the output current now. Only a
				// replacing output is closed here; the first one is left open.
				output.flush();
				if (st.output != first)
				{
					st.output.close();
				}
			}
			catch (IOException io)
			{
				context.beginMessage("Worker could not store the answer");
				context.logAtWithCause(Level.CONFIG, io);
			}
			// Reset before the waiters are interrupted, so that when they wake they find the
			// worker finished and the session free.
			active = false;
			canceled = false;
			st.session.worker = null;
			st.statement = null;
			st.continuation.executionId = 0;
			st.continuation.sequenceId = 0;
			if (st.continuationThread != null)
			{
				// The continuation thread is woken and the field is cleared, while logoutThread is
				// only interrupted and stays set.
				st.continuationThread.interrupt();
				st.continuationThread = null;
			}
			if (st.logoutThread != null)
			{
				st.logoutThread.interrupt();
			}
		}
		// Called outside the lock, so handing the worker back never holds the state's monitor.
		environment.returnWorkerThread(this);
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
