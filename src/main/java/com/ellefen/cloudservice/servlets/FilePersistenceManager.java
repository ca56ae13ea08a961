package com.ellefen.cloudservice.servlets;

import com.ellefen.cloud.message.ContinuationToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Execution persistence of type "file": each chunk is a file
 * {@code <cache dir>/<session token>/<execution>_<stream>_<sequence>.chunk}.
 */
public class FilePersistenceManager implements PersistenceManager
{
	final Environment environment;

	public FilePersistenceManager(Environment environment)
	{
		this.environment = environment;
	}

	File sessionDir(String sessionToken)
	{
		// The token is used as a folder name, so characters outside [A-Za-z0-9_-] are replaced.
		return new File(environment.getCacheDir(), sessionToken.replaceAll("[^A-Za-z0-9_-]", "_"));
	}

	File chunkFile(String sessionToken, int executionId, int streamId, int sequenceId)
	{
		return new File(sessionDir(sessionToken), executionId + "_" + streamId + "_" + sequenceId + ".chunk");
	}

	@Override
	public OutputStream openOutput(ThreadLocalContext context, String sessionToken, ContinuationToken chunk, long expiration) throws ServiceException
	{
		File file = chunkFile(sessionToken, chunk.executionId, chunk.streamId, chunk.sequenceId);
		try
		{
			file.getParentFile().mkdirs();
			return new FileOutputStream(file);
		}
		catch (IOException e)
		{
			throw context.createError(222206015, (Exception) e);
		}
	}

	@Override
	public OutputStream createOutput(ThreadLocalContext context, String sessionToken, ContinuationToken chunk, long expiration, int size) throws ServiceException
	{
		return openOutput(context, sessionToken, chunk, expiration);
	}

	@Override
	public InputStream openInput(ThreadLocalContext context, String sessionToken, ContinuationToken chunk, ExecutionStats stats, long retentionPeriod) throws ServiceException
	{
		File file = chunkFile(sessionToken, chunk.executionId, chunk.streamId, chunk.sequenceId);
		if (!file.isFile())
		{
			return null;
		}
		try
		{
			if (stats != null)
			{
				stats.bytesFetched += file.length();
			}
			return new FileInputStream(file);
		}
		catch (IOException e)
		{
			throw context.createError(222206015, (Exception) e);
		}
	}

	@Override
	public void clearStream(ThreadLocalContext context, String sessionToken, int executionId, int streamId)
	{
		deleteMatching(sessionToken, executionId + "_" + streamId + "_");
	}

	@Override
	public void clearExecution(ThreadLocalContext context, String sessionToken, int executionId)
	{
		deleteMatching(sessionToken, executionId + "_");
	}

	private void deleteMatching(String sessionToken, String prefix)
	{
		File[] files = sessionDir(sessionToken).listFiles();
		if (files != null)
		{
			for (File f : files)
			{
				if (f.getName().startsWith(prefix))
				{
					f.delete();
				}
			}
		}
	}

	@Override
	public void close()
	{
	}
}
