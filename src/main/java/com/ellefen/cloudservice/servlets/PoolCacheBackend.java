/*
 * Records usage for a meter manager by inserting one row per update into the persistence
 * database's usage table, through a DbOperation run on the environment's persistence pool.
 * Construction consumes the configuration element. init must supply the logger before update,
 * because failures are logged with it. start and stop do nothing, and the backend always reports
 * itself active.
 */
package com.ellefen.cloudservice.servlets;

import java.sql.PreparedStatement;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Usage cache of MeterManager type="jdbcpool": each update writes the session's usage so far as
 * a row of the persistence database's UsageRecord table. Its element's children are skipped.
 */
public class PoolCacheBackend implements CacheBackend
{
	final Environment environment;
	private Logger logger;

	public PoolCacheBackend(XMLStreamReader reader, Environment environment) throws XMLStreamException
	{
		this.environment = environment;
		// Consumes the whole configuration element so the reader is left after it; no settings are
		// read from it.
		BaseEnvironment.skipElement(reader);
	}

	@Override
	public void init(Logger logger)
	{
		this.logger = logger;
	}

	@Override
	public void start()
	{
	}

	@Override
	public void stop()
	{
	}

	@Override
	public boolean isActive()
	{
		return true;
	}

	@Override
	public void update(UsageRecord usage, ThreadLocalContext context)
	{
		try
		{
			new DbOperation<Integer>((conn, tlc) -> {
				PreparedStatement ps = conn.prepareStatementWithKeys(PersistenceWriteStatementKey.INSERT_USAGE.ordinal());
				// The six counters are read under the record's lock, so a synchronized change by
				// another thread cannot fall between them and the row holds one set of values.
				synchronized (usage)
				{
					ps.setLong(1, System.currentTimeMillis());
					ps.setLong(2, usage.requests);
					ps.setLong(3, usage.cpuNanos);
					ps.setLong(4, usage.bytesIn);
					ps.setLong(5, usage.bytesOut);
					ps.setLong(6, usage.rowsFetched);
					ps.setLong(7, usage.bytesFetched);
				}
				return ps.executeUpdate();
			}, logger, "Record usage").run(environment.persistenceDbPool);
		}
		catch (ServiceException e)
		{
			// A failure is only logged. The usage is not retried, and the caller carries on.
			logger.log(Level.WARNING, "Unable to record usage", e);
		}
	}
}
