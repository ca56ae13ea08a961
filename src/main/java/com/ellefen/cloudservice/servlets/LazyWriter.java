package com.ellefen.cloudservice.servlets;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.sql.Statement;

import com.ellefen.cloud.message.BufferedMessageOutput;
import com.ellefen.cloud.message.MessageFormatter;
import com.ellefen.util.BufferPool;

/**
 * Runs a lazy (XDBC) execution on the executor service: the session executes the request and
 * the response flows through a pipe, from which LazyTransfer and then LazyReader take it.
 */
public class LazyWriter implements Runnable
{
	final String name;
	final MessageFormatter request;
	final RequestSession session;
	final LazyCallback callback;
	private final PipedInputStream source = new PipedInputStream(65536);
	private final PipedOutputStream sink;
	public String requestTag;
	/** The statement text, once the execution names it. */
	public volatile String statementInfo;
	volatile Statement statement;
	private volatile boolean canceled;
	/** Set once the whole response is in the pipe. */
	volatile boolean done;

	public LazyWriter(String name, MessageFormatter request, RequestSession session, LazyCallback callback) throws IOException
	{
		this.name = name;
		this.request = request;
		this.session = session;
		this.callback = callback;
		this.sink = new PipedOutputStream(source);
	}

	InputStream getInput()
	{
		return source;
	}

	@Override
	public void run()
	{
		ThreadLocalContext context = session.environment.prepareContext("[" + name + "]", session, null);
		BufferedMessageOutput output = new BufferedMessageOutput(new BufferPool());
		output.setOutput(sink);
		try
		{
			try
			{
				session.execute(request, output, context);
			}
			catch (ServiceException e)
			{
				session.environment.getErrorManager().writeExceptionChain(e, output);
			}
			output.writeByte(255);
			output.close();
		}
		catch (IOException e)
		{
			// The reading side went away (canceled or closed); nothing is left to send.
		}
		done = true;
		callback.finished(this);
	}

	/**
	 * Stops the execution: its statement is cancelled and its output closed.
	 */
	public void cancel()
	{
		canceled = true;
		try
		{
			Statement st = statement;
			if (st != null)
			{
				st.cancel();
			}
			source.close();
		}
		catch (Exception e)
		{
			// Cancel is best effort.
		}
	}

	boolean isCanceled()
	{
		return canceled;
	}
}
