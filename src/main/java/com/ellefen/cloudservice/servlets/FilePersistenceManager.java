/*
 * Keeps execution chunks as files in one folder per session under the cache directory, using
 * modification times as expirations. Writers fill a uniquely named part file and rename it
 * atomically on close, so readers see a chunk whole or not at all, and a reader takes a missing
 * chunk that has a part as still being written. Deletion by prefix and the expiry sweep allow for
 * a part becoming a chunk between listing and deleting.
 */
package com.ellefen.cloudservice.servlets;

import com.ellefen.cloud.message.ContinuationToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Execution persistence of type "file": each chunk is a file
 * {@code <cache dir>/<session token>/<execution>_<stream>_<sequence>.chunk} whose modification
 * time is its expiration. While its output is open the chunk is written to a ".part" file beside
 * it, which closing the output renames to the chunk.
 */
public class FilePersistenceManager implements PersistenceManager
{
	final Environment environment;

	public FilePersistenceManager(Environment environment)
	{
		this.environment = environment;
	}

	/**
	 * e.g. the token "a.b/c" gives the folder "a_b_c".
	 */
	File sessionDir(String sessionToken)
	{
		// The token is used as a folder name, so characters outside [A-Za-z0-9_-] are replaced.
		return new File(environment.getCacheDir(), sessionToken.replaceAll("[^A-Za-z0-9_-]", "_"));
	}

	static String chunkName(int executionId, int streamId, int sequenceId)
	{
		// e.g. 3, 1, 7 gives "3_1_7"; the execution id comes first, so name prefixes select an
		// execution or a stream.
		return executionId + "_" + streamId + "_" + sequenceId;
	}

	File chunkFile(String sessionToken, int executionId, int streamId, int sequenceId)
	{
		return new File(sessionDir(sessionToken), chunkName(executionId, streamId, sequenceId) + ".chunk");
	}

	@Override
	public OutputStream openOutput(ThreadLocalContext context, String sessionToken, ContinuationToken chunk, long expiration) throws ServiceException
	{
		File file = chunkFile(sessionToken, chunk.executionId, chunk.streamId, chunk.sequenceId);
		try
		{
			file.getParentFile().mkdirs();
			// createTempFile adds a unique middle, as in "3_1_7.<n>.part", so two writers of one
			// chunk never share a part.
			File part = File.createTempFile(chunkName(chunk.executionId, chunk.streamId, chunk.sequenceId) + ".", ".part", file.getParentFile());
			return new FileOutputStream(part)
			{
				@Override
				public void close() throws IOException
				{
					super.close();
					// A part that /clear deleted meanwhile stays gone.
					if (part.exists())
					{
						// The chunk's modification time becomes its expiration before it is
						// visible; the atomic move replaces any earlier chunk in one step.
						part.setLastModified(expiration);
						Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
					}
				}
			};
		}
		catch (IOException e)
		{
			throw context.createError(222206015, (Exception) e);
		}
	}

	/**
	 * Opens the first chunk of a new execution: the chunk gets the next execution id of the
	 * session.
	 */
	@Override
	public OutputStream createOutput(ThreadLocalContext context, String sessionToken, ContinuationToken chunk, long expiration, int size) throws ServiceException
	{
		int last = 0;
		String[] names = sessionDir(sessionToken).list();
		for (String name : names == null ? new String[0] : names)
		{
			// Chunks and parts both begin with the execution id: files 2_0_0.chunk and 5_1_3.chunk
			// give 6, and an absent folder gives 1.
			last = Math.max(last, Integer.parseInt(name.substring(0, name.indexOf('_'))));
		}
		chunk.executionId = last + 1;
		return openOutput(context, sessionToken, chunk, expiration);
	}

	/**
	 * A chunk read is kept for another retention period. A chunk still being written gives null;
	 * one that is not there, or has expired, raises 222206012.
	 */
	@Override
	public InputStream openInput(ThreadLocalContext context, String sessionToken, ContinuationToken chunk, ExecutionStats stats, long retentionPeriod) throws ServiceException
	{
		File file = chunkFile(sessionToken, chunk.executionId, chunk.streamId, chunk.sequenceId);
		long now = System.currentTimeMillis();
		if (!file.isFile() || file.lastModified() < now)
		{
			// The parts are listed before the chunk is looked at again: a part moved in between is found as the chunk.
			String prefix = chunkName(chunk.executionId, chunk.streamId, chunk.sequenceId) + ".";
			String[] parts = sessionDir(sessionToken).list((d, name) -> name.startsWith(prefix) && name.endsWith(".part"));
			boolean isFile = file.isFile();
			// No chunk but a part means the chunk is still being written, so the caller gets null.
			if (!isFile && parts != null && parts.length > 0)
			{
				return null;
			}
			if (!isFile || file.lastModified() < now)
			{
				// A missing or expired chunk is deleted, if there, before the error is raised.
				file.delete();
				throw context.createError(222206012);
			}
		}
		try
		{
			// Reading extends the chunk: its expiration becomes now plus the retention period.
			file.setLastModified(now + retentionPeriod);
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
		// The trailing underscore keeps stream 1 from matching stream 10: the prefix "3_1_" spares
		// "3_10_0.chunk".
		deleteMatching(sessionToken, executionId + "_" + streamId + "_");
	}

	@Override
	public void clearExecution(ThreadLocalContext context, String sessionToken, int executionId)
	{
		// Likewise the prefix "3_" spares execution 13.
		deleteMatching(sessionToken, executionId + "_");
	}

	private void deleteMatching(String sessionToken, String prefix)
	{
		File[] files = sessionDir(sessionToken).listFiles();
		if (files != null)
		{
			for (File f : files)
			{
				// A part that its writer moved to the chunk after the listing is deleted as that chunk.
				if (f.getName().startsWith(prefix) && !f.delete() && f.getName().endsWith(".part"))
				{
					// The chunk name is the part's name up to its first dot: "3_1_7.42.part" gives
					// "3_1_7.chunk".
					new File(f.getParentFile(), f.getName().substring(0, f.getName().indexOf('.')) + ".chunk").delete();
				}
			}
		}
	}

	/**
	 * Deletes the chunks expired before now, the parts last written before the server session
	 * timeout, and session folders left empty.
	 */
	@Override
	public void removeExpired(ThreadLocalContext context, long now)
	{
		String dir = environment.getCacheDir();
		File[] sessions = dir == null ? null : new File(dir).listFiles(File::isDirectory);
		if (sessions == null)
		{
			return;
		}
		// Parts carry their last write time, not an expiration, so they are judged against the
		// session timeout: with 1800 seconds, a part untouched for 30 minutes is deleted.
		long abandoned = now - environment.getServerSessionTimeout() * 1000L;
		for (File session : sessions)
		{
			File[] files = session.listFiles();
			for (File f : files == null ? new File[0] : files)
			{
				if (f.lastModified() < (f.getName().endsWith(".part") ? abandoned : now))
				{
					f.delete();
				}
			}
			// The folder is listed again after the deletions, and only an empty one is removed.
			String[] left = session.list();
			if (left != null && left.length == 0)
			{
				session.delete();
			}
		}
	}

	@Override
	public void close()
	{
	}
}
