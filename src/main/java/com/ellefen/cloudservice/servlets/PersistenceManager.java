package com.ellefen.cloudservice.servlets;

import com.ellefen.cloud.message.ContinuationToken;

import java.io.InputStream;
import java.io.OutputStream;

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
}
