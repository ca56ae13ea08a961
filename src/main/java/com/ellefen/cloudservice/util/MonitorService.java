/*
 * Runs a background loop that logs memory and thread figures and then sleeps for the interval. The
 * constructor only prepares a daemon thread and does not start it. stop sets a volatile flag and
 * interrupts the thread, so the loop ends whether the thread is sleeping or about to check the
 * flag again.
 */
package com.ellefen.cloudservice.util;

import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;

/**
 * The "DAS Monitor" thread of the Monitor element: every interval (the MS child, in
 * milliseconds) it logs the heap in use, the heap limit and the live thread count. Environment
 * names and starts the thread and calls stop at shutdown.
 */
public class MonitorService implements Runnable
{
	private static final long DEFAULT_INTERVAL_MS = 60000;

	public final Thread thread;
	private final long interval;
	private final Environment environment;
	private volatile boolean stopRequested;

	public MonitorService (int pInterval, Environment pEnvironment)
	{
		// A zero or negative interval falls back to one minute.
		interval = (pInterval > 0) ? pInterval : DEFAULT_INTERVAL_MS;
		environment = pEnvironment;
		thread = new Thread (this);
		// As a daemon thread, it never keeps the JVM running at shutdown.
		thread.setDaemon (true);
	}

	@Override
	public void run ()
	{
		while (!stopRequested)
		{
			ThreadLocalContext ctx = environment.backgroundContext ("[monitor]");
			Runtime runtime = Runtime.getRuntime ();

			// A context is fetched on every pass, but the figures are gathered only when info
			// logging is on.
			if (ctx.isInfo ())
			{
				ctx.beginMessage ("Monitor");
				// Shifting right by 20 divides by 1,048,576 and gives whole megabytes; for
				// example, 52,428,800 bytes in use logs as 50.
				ctx.appendField ("heapUsedMB", (runtime.totalMemory () - runtime.freeMemory ()) >> 20);
				ctx.appendField ("heapMaxMB", runtime.maxMemory () >> 20);
				ctx.appendField ("threads", ctx.threadBean.getThreadCount ());
				ctx.logInfo ();
			}
			try
			{
				Thread.sleep (interval);
			}
			catch (InterruptedException ex)
			{
				// An interrupt, which stop sends, ends the loop at once instead of waiting out the
				// rest of the interval.
				break;
			}
		}
	}

	public void stop ()
	{
		stopRequested = true;
		thread.interrupt ();
	}
}
