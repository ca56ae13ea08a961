/*
 * Deletes AuthToken rows whose Expiration is before the current epoch millisecond, then sleeps one
 * minute, in a loop on its own daemon thread. The constructor only creates the thread. To stop it,
 * another thread sets stopRequested first and then interrupts, because the loop tests the flag
 * before each query and before each sleep and treats an interrupt only as a wake-up.
 */
package com.ellefen.cloudservice.servlets;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Level;

/**
 * Background thread that removes expired authorization tokens (the AuthToken table) outside
 * local mode, once a minute. Environment starts its thread and ends it by setting stopRequested
 * and interrupting.
 */
public class TokenMaintenanceThread implements Runnable
{
	static final long INTERVAL_MS = 60_000L;
	static final String DELETE_EXPIRED = "DELETE FROM AuthToken WHERE Expiration < ?";

	final Environment environment;
	public final Thread thread;
	/**
	 * Volatile so that a flag set by the stopping thread is seen by the loop without a lock.
	 */
	public volatile boolean stopRequested;

	public TokenMaintenanceThread(Environment environment)
	{
		this.environment = environment;
		this.thread = new Thread(this, "TokenMaintenance");
		this.thread.setDaemon(true);
	}

	@Override
	public void run()
	{
		ThreadLocalContext tlc = environment.backgroundContext("[TokenMaintenanceThread]");
		while (!stopRequested)
		{
			try
			{
				DbConnection dbc = environment.connectionManager.acquire(tlc.runtime);
				try (PreparedStatement ps = dbc.connection.prepareStatement(DELETE_EXPIRED))
				{
					// Expiration is compared in milliseconds since the epoch, the unit of
					// currentTimeMillis.
					ps.setLong(1, System.currentTimeMillis());
					int removed = ps.executeUpdate();
					if (removed > 0 && environment.logger.isLoggable(Level.FINE))
					{
						environment.logger.fine("Expired authorization tokens removed: " + removed);
					}
				}
				finally
				{
					environment.connectionManager.release(dbc, tlc.runtime);
				}
			}
			catch (SQLException e)
			{
				// A failed run is only logged, and the loop tries again after the next sleep.
				environment.logger.log(Level.WARNING, "Unable to remove expired authorization tokens", e);
			}
			try
			{
				// The database driver may swallow the interrupt; stopRequested was set before it.
				if (!stopRequested)
				{
					Thread.sleep(INTERVAL_MS);
				}
			}
			catch (InterruptedException e)
			{
				// stopRequested is set before the interrupt.
			}
		}
		environment.logger.info("Token Maintenance Thread has stopped");
	}
}
