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
	 * Opens a new chunk for writing; it is kept until expiration (epoch milliseconds).
	 */
	OutputStream openOutput(ThreadLocalContext context, String sessionToken, ContinuationToken chunk, long expiration) throws ServiceException;

	/**
	 * Same as openOutput, with a size hint in bytes (0 when unknown).
	 */
	OutputStream createOutput(ThreadLocalContext context, String sessionToken, ContinuationToken chunk, long expiration, int size) throws ServiceException;

	/**
	 * Opens a stored chunk, or returns null when it is not (yet) there.
	 */
	InputStream openInput(ThreadLocalContext context, String sessionToken, ContinuationToken chunk, ExecutionStats stats, long retentionPeriod) throws ServiceException;

	void clearStream(ThreadLocalContext context, String sessionToken, int executionId, int streamId) throws ServiceException;

	void clearExecution(ThreadLocalContext context, String sessionToken, int executionId) throws ServiceException;

	void close() throws ServiceException;
}
