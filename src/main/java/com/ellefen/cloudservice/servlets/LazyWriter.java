/*
 * Connects a running execution to its readers through a queue. The session writes into a
 * BufferedMessageOutput whose target stream copies each write into a new segment array, pairs that
 * array with the rows counted since the previous one, and queues it. The finally block appends the
 * end byte and marks the final flush as last, then sets done, and the callback is told afterwards.
 * cancel only sets a flag that isCanceled reports.
 */
package com.ellefen.cloudservice.servlets;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import com.ellefen.cloud.message.BufferedMessageOutput;
import com.ellefen.cloud.message.MessageFormatter;
import com.ellefen.util.BufferPool;

/**
 * Runs a lazy (XDBC) execution on the executor service: the session executes the request, and
 * each flush of its output (after each fetch limit's number of rows, and at the end) becomes a
 * segment of whole elements, which LazyTransfer sends to the client and LazyReader stores. The
 * last segment ends with the end byte.
 */
public class LazyWriter implements Runnable
{
	final String name;
	final MessageFormatter request;
	final RequestSession session;
	final LazyCallback callback;
	final LinkedBlockingQueue<byte[]> segments = new LinkedBlockingQueue<byte[]>();
	/** The rows of each queued segment, by the segment, and those counted since the last one. */
	final Map<byte[], ExecutionStats> rows = new ConcurrentHashMap<byte[], ExecutionStats>();
	private final ExecutionStats counts = new ExecutionStats();
	/** The last segment, once it is queued. */
	volatile byte[] last;
	private boolean ending;
	public String requestTag;
	/** The statement text, once the execution names it. */
	public volatile String statementInfo;
	volatile Statement statement;
	private volatile boolean canceled;
	/** Set once the whole response is queued. */
	volatile boolean done;

	/**
	 * The request is read here, on the servlet's thread, since the execution may outlive it.
	 */
	public LazyWriter(String name, MessageFormatter request, RequestSession session, LazyCallback callback) throws IOException
	{
		this.name = name;
		this.session = session;
		this.callback = callback;
		byte[] bytes = new byte[4096];
		int length = 0;
		// Reads the whole request into memory, doubling the buffer when it is full. A 5000-byte
		// request fills 4096 bytes, grows the buffer to 8192, takes the last 904 bytes and stops
		// when read returns 0 or less.
		for (int n; (n = request.read(bytes, length, bytes.length - length)) > 0;)
		{
			length += n;
			if (length == bytes.length)
			{
				bytes = Arrays.copyOf(bytes, bytes.length * 2);
			}
		}
		this.request = new MessageFormatter(new BufferPool());
		// The copy's input covers only the filled length, not the spare capacity of the buffer.
		this.request.setInput(new ByteArrayInputStream(bytes, 0, length));
	}

	@Override
	public void run()
	{
		ThreadLocalContext context = session.environment.prepareContext("[" + name + "]", session, null);
		BufferedMessageOutput output = new BufferedMessageOutput(new BufferPool());
		output.setOutput(new OutputStream()
		{
			@Override
			public void write(int b)
			{
				// A single byte goes through the array write, so it also becomes a one-byte
				// segment.
				write(new byte[] {(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len)
			{
				// Copying gives every write its own array, which becomes its key in rows and the
				// object that last is compared against.
				byte[] segment = Arrays.copyOfRange(b, off, off + len);
				// While ending is set, every write becomes the last one; it is set only just
				// before the final flush.
				if (ending)
				{
					last = segment;
				}
				// An empty write queues nothing, so readers never take a zero-length segment.
				if (len > 0)
				{
					// counts.take() hands over the rows counted since the previous segment; the
					// map entry is made before the segment is queued, so whoever takes the segment
					// finds its rows.
					rows.put(segment, counts.take());
					segments.add(segment);
				}
			}
		});
		try
		{
			try
			{
				session.execute(request, output, context, counts);
			}
			catch (ServiceException e)
			{
				// An execution error is written into the same output as an exception chain, so the
				// client receives it as part of the response.
				session.environment.getErrorManager().writeExceptionChain(e, output);
			}
		}
		catch (IOException e)
		{
			// Writing to memory does not fail.
		}
		finally
		{
			try
			{
				output.writeByte(255);
				// ending is set between writing the end byte and flushing, so the write that the
				// flush makes is the one marked last.
				ending = true;
				output.flush();
			}
			catch (IOException e)
			{
				// Writing to memory does not fail.
			}
			// done is set even when the execution failed, because it sits in finally.
			done = true;
		}
		callback.finished(this);
	}

	/**
	 * Stops the execution after its running statement, which /cancel cancels.
	 */
	public void cancel()
	{
		canceled = true;
	}

	boolean isCanceled()
	{
		return canceled;
	}
}
