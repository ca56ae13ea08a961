/*
 * Runs a daemon loop that copies the system clock into two volatile statics every 10 ms, so
 * readers see a time at most about one tick old.
 */
package com.ellefen.cloudservice.util;

/**
 * The server's clock thread ("DAS Clock"). It keeps the current time in static fields that
 * request code reads instead of calling System.currentTimeMillis; Environment starts it and
 * stops it with stopRequested, which the thread checks at every tick.
 */
public class DateFormats extends Thread
{
	private static final long TICK_MS = 10;

	/**
	 * Current time in milliseconds, updated every tick.
	 */
	public static volatile long currentTimeMillis = System.currentTimeMillis ();

	/**
	 * The same clock, under the name the API classes read.
	 */
	public static volatile long currentTime = currentTimeMillis;

	public volatile boolean stopRequested;

	public DateFormats ()
	{
		// As a daemon, a clock that is left running never keeps the JVM from exiting.
		setDaemon (true);
	}

	@Override
	public void run ()
	{
		while (!stopRequested)
		{
			long now = System.currentTimeMillis ();
			currentTimeMillis = now;
			currentTime = now;
			try
			{
				Thread.sleep (TICK_MS);
			}
			catch (InterruptedException ex)
			{
				// An interrupt ends the loop just as stopRequested does.
				break;
			}
		}
	}
}
