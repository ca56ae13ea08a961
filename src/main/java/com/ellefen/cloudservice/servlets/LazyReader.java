package com.ellefen.cloudservice.servlets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.ellefen.cloud.message.ContinuationToken;

/**
 * Stores the rest of a lazy execution's response once the client got a continuation: it copies
 * from the writer into the persistence output, where /continue finds it.
 */
public class LazyReader implements Runnable
{
	final LazyWriter writer;
	final OutputStream target;

	public LazyReader(String name, LazyWriter writer, OutputStream target, int maxRows, ContinuationToken chunk, ExecutionMetrics metrics)
	{
		this.writer = writer;
		this.target = target;
	}

	@Override
	public void run()
	{
		InputStream in = writer.getInput();
		byte[] buffer = new byte[8192];
		try (OutputStream out = target)
		{
			int n;
			while ((n = in.read(buffer)) >= 0)
			{
				out.write(buffer, 0, n);
			}
		}
		catch (IOException e)
		{
			// A canceled writer closes the pipe; what was stored stays.
		}
	}
}
