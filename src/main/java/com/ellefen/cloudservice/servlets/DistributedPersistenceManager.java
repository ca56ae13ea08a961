/*
 * Stores execution chunks as rows of the persistence database, each statement run through
 * DbOperation on the persistence pool with its retries. A chunk row is added when its output opens
 * and gets its bytes when that output closes. Readers see a row without bytes as still being
 * written and a missing or expired row as an error, and a row that is read has its expiration
 * pushed forward.
 */
package com.ellefen.cloudservice.servlets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import com.ellefen.cloud.message.ContinuationToken;

/**
 * Execution persistence of type "distributed": the chunks are rows of the persistence database's
 * ExecutionChunk table, which every server of a cluster reaches. Opening an output adds the row
 * (not complete yet); closing it stores the bytes.
 */
public class DistributedPersistenceManager implements PersistenceManager
{
	final Environment environment;

	public DistributedPersistenceManager(Environment environment)
	{
		this.environment = environment;
	}

	/**
	 * Runs one statement of the persistence database with its parameters.
	 */
	private int update(PersistenceWriteStatementKey key, Object... values) throws ServiceException
	{
		// Values bind to placeholders 1, 2, ... in the order given, so each caller lists them in
		// the order of the key's SQL; the result is the update count.
		return new DbOperation<Integer>((conn, tlc) -> {
			PreparedStatement ps = conn.prepareStatementWithKeys(key.ordinal());
			for (int i = 0; i < values.length; i++)
			{
				ps.setObject(i + 1, values[i]);
			}
			return ps.executeUpdate();
		}, environment.logger, key.name()).run(environment.persistenceDbPool);
	}

	@Override
	public OutputStream openOutput(ThreadLocalContext context, String sessionToken, ContinuationToken chunk, long expiration) throws ServiceException
	{
		// The copy fixes the chunk's ids, so changes the caller later makes to its token do not
		// move the row that close updates.
		ContinuationToken name = chunk.copy();
		update(PersistenceWriteStatementKey.OPEN_CHUNK, sessionToken, name.executionId, name.streamId, name.sequenceId, expiration);
		return new ByteArrayOutputStream()
		{
			@Override
			public void close() throws IOException
			{
				try
				{
					// The whole buffer goes in one update; a database failure reaches the writer
					// as an IOException.
					update(PersistenceWriteStatementKey.CLOSE_CHUNK, toByteArray(), expiration, sessionToken, name.executionId, name.streamId, name.sequenceId);
				}
				catch (ServiceException e)
				{
					throw new IOException(e);
				}
			}
		};
	}

	@Override
	public OutputStream createOutput(ThreadLocalContext context, String sessionToken, ContinuationToken chunk, long expiration, int size) throws ServiceException
	{
		chunk.executionId = new DbOperation<Integer>((conn, tlc) -> {
			PreparedStatement ps = conn.prepareStatement(PersistenceQueryType.SELECT_LAST_EXECUTION.ordinal());
			ps.setString(1, sessionToken);
			try (ResultSet rs = ps.executeQuery())
			{
				// The next execution id is one above the session's last; an SQL NULL in the row
				// reads as 0 through getInt, which gives 1.
				rs.next();
				return rs.getInt(1) + 1;
			}
		}, environment.logger, "New execution").run(environment.persistenceDbPool);
		return openOutput(context, sessionToken, chunk, expiration);
	}

	@Override
	public InputStream openInput(ThreadLocalContext context, String sessionToken, ContinuationToken chunk, ExecutionStats stats, long retentionPeriod) throws ServiceException
	{
		Object[] row = new DbOperation<Object[]>((conn, tlc) -> {
			PreparedStatement ps = conn.prepareStatement(PersistenceQueryType.SELECT_CHUNK.ordinal());
			ps.setString(1, sessionToken);
			ps.setInt(2, chunk.executionId);
			ps.setInt(3, chunk.streamId);
			ps.setInt(4, chunk.sequenceId);
			try (ResultSet rs = ps.executeQuery())
			{
				// The row's columns are read as the complete flag, the expiration in milliseconds
				// and the bytes.
				return rs.next() ? new Object[] {rs.getBoolean(1), rs.getLong(2), rs.getBytes(3)} : null;
			}
		}, environment.logger, "Read chunk").run(environment.persistenceDbPool);
		long now = System.currentTimeMillis();
		// Expiration is tested before completeness, so an expired row raises the error even while
		// it is still being written.
		if (row == null || (Long) row[1] < now)
		{
			throw context.createError(222206012);
		}
		if (!(Boolean) row[0])
		{
			return null;
		}
		// A read keeps the chunk: e.g. with a retention of 600000 at now 1000 the new expiration
		// is 601000.
		update(PersistenceWriteStatementKey.KEEP_CHUNK, now + retentionPeriod, sessionToken, chunk.executionId, chunk.streamId, chunk.sequenceId);
		byte[] data = (byte[]) row[2];
		if (stats != null)
		{
			stats.bytesFetched += data.length;
		}
		return new ByteArrayInputStream(data);
	}

	@Override
	public void clearStream(ThreadLocalContext context, String sessionToken, int executionId, int streamId) throws ServiceException
	{
		update(PersistenceWriteStatementKey.DELETE_STREAM, sessionToken, executionId, streamId);
	}

	@Override
	public void clearExecution(ThreadLocalContext context, String sessionToken, int executionId) throws ServiceException
	{
		update(PersistenceWriteStatementKey.DELETE_EXECUTION, sessionToken, executionId);
	}

	@Override
	public void removeExpired(ThreadLocalContext context, long now) throws ServiceException
	{
		update(PersistenceWriteStatementKey.DELETE_EXPIRED, now);
	}

	@Override
	public void close()
	{
	}
}
