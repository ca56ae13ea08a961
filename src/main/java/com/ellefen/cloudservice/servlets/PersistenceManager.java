/*
 * Contract for storing execution result chunks keyed by session token and continuation token.
 * Writers use createOutput for the first chunk and openOutput for later ones; readers see a chunk
 * only after its output is closed, and removeExpired deletes chunks past their expiration. The
 * default methods serve node-to-node requests by reusing openInput, and cancelQuery acts on the
 * context's runtime session rather than on stored chunks.
 */
package com.ellefen.cloudservice.servlets;

import com.ellefen.cloud.message.ContinuationToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Statement;

/**
 * Keeps the result chunks of executions until the client fetches them through /continue, chosen
 * by environment.xml's ExecutionPersistence type. A chunk is named by the session token and its
 * continuation token.
 */
public interface PersistenceManager
{
	/**
	 * Opens a new chunk for writing; it is there for openInput once the output is closed, and is
	 * kept until expiration (epoch milliseconds).
	 */
	OutputStream openOutput(ThreadLocalContext context, String sessionToken, ContinuationToken chunk, long expiration) throws ServiceException;

	/**
	 * Same as openOutput for the first chunk of a new execution, whose id it sets in the chunk;
	 * size is a hint in bytes (0 when unknown).
	 */
	OutputStream createOutput(ThreadLocalContext context, String sessionToken, ContinuationToken chunk, long expiration, int size) throws ServiceException;

	/**
	 * Opens a stored chunk and keeps it for retentionPeriod more milliseconds, or returns null
	 * while its output is still open; a chunk that is not there raises 222206012.
	 */
	InputStream openInput(ThreadLocalContext context, String sessionToken, ContinuationToken chunk, ExecutionStats stats, long retentionPeriod) throws ServiceException;

	void clearStream(ThreadLocalContext context, String sessionToken, int executionId, int streamId) throws ServiceException;

	void clearExecution(ThreadLocalContext context, String sessionToken, int executionId) throws ServiceException;

	/**
	 * Deletes the chunks whose expiration is before now (PersistenceCacheCleaner).
	 */
	void removeExpired(ThreadLocalContext context, long now) throws ServiceException;

	void close() throws ServiceException;

	// what another server node asks through the node-to-node API (PersistServlet) of the
	// chunks and executions of this server's sessions; the servlet has made the session the
	// context's runtime

	/**
	 * True when the token can name a chunk: an execution above 0, a stream and a sequence of 0 or
	 * more.
	 */
	default boolean isValidChunk(ContinuationToken chunk)
	{
		// Example: execution 1, stream 0, sequence 0 is valid; execution 0, or any negative id, is
		// not.
		return chunk.executionId > 0 && chunk.streamId >= 0 && chunk.sequenceId >= 0;
	}

	/**
	 * Opens a stored chunk as openInput does, keeping it sessionTimeout more seconds; null while
	 * its output is still open. The chunks do not record their rows, so the counts stay as they
	 * are (not counted).
	 */
	default InputStream fetchChunk(ThreadLocalContext context, String sessionToken, ContinuationToken chunk, RowCounts counts, int sessionTimeout) throws ServiceException
	{
		// Seconds become milliseconds as a long: 3600 gives 3,600,000, and the 1000L keeps a large
		// timeout from overflowing int arithmetic.
		return openInput(context, sessionToken, chunk, null, sessionTimeout * 1000L);
	}

	/**
	 * Keeps a stored chunk sessionTimeout more seconds; one that is not there raises 222206012.
	 */
	default void assureChunk(ThreadLocalContext context, long dataSourceId, String sessionToken, ContinuationToken chunk, int sessionTimeout) throws ServiceException
	{
		// The chunk is opened only to extend its retention; the stream is closed right away and
		// never read.
		InputStream input = openInput(context, sessionToken, chunk, null, sessionTimeout * 1000L);
		try
		{
			// A null input means the chunk's output is still open, so there is nothing to close
			// and no error.
			if (input != null)
			{
				input.close();
			}
		}
		catch (IOException e)
		{
			// A failing close becomes a ServiceException with this code.
			throw context.createError(222206015, (Exception) e);
		}
	}

	/**
	 * Cancels the running statement of the session's execution, as CloudSql's /cancel does: the
	 * lazy execution's writer and statement, or the worker and its statement.
	 */
	default void cancelQuery(ThreadLocalContext context, long dataSourceId, String sessionToken, int executionId) throws ServiceException
	{
		RequestSession session = context.runtime;
		Statement statement = null;
		// The lazy execution is checked first; an id that matches neither it nor the worker's
		// execution cancels nothing.
		if (executionId == session.getXdbcExecutionId())
		{
			LazyWriter writer = session.getXdbcWriter();
			if (writer != null)
			{
				writer.cancel();
			}
			statement = session.getXdbcStatement();
		}
		else if (executionId == session.executionState.executionId)
		{
			ExecutionState state = session.executionState;
			// Under the state's lock the worker's flags are set and the statement is taken and
			// cleared together, so a second cancel of the same execution finds no statement.
			synchronized (state)
			{
				WorkerThread worker = session.worker;
				if (worker != null)
				{
					worker.active = false;
					worker.canceled = true;
				}
				statement = state.statement;
				state.statement = null;
			}
		}
		// The statement is canceled after the lock is released, so the lock is not held during the
		// driver's cancel.
		if (statement != null)
		{
			CloudSql.cancelStmt(context, session.errorManager, statement, executionId);
		}
	}
}
