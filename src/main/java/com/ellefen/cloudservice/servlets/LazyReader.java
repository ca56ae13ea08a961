/*
 * Drains the writer's segment queue on its own thread, blocking on take() until each segment
 * arrives, and writes the segments in order into a chain of persisted chunks that starts at the
 * given one. LazyTransfer also takes from writer.segments and writer.rows, so a segment either of
 * them took is gone from the queue. This class fills session.chunkRows for the chunks it writes.
 */
package com.ellefen.cloudservice.servlets;

import java.io.IOException;
import java.io.OutputStream;

import com.ellefen.cloud.message.BufferedMessageOutput;
import com.ellefen.cloud.message.ContinuationToken;
import com.ellefen.util.BufferPool;

/**
 * Stores the rest of a lazy execution's response once the client got a continuation: each
 * segment of the writer becomes a chunk of the persistence manager, where /continue finds it;
 * all but the last end with the continuation of the next chunk, which is opened before the chunk
 * before it is closed. At the end the execution's metrics are reported.
 */
public class LazyReader implements Runnable
{
	final String name;
	final LazyWriter writer;
	final OutputStream target;
	final ContinuationToken chunk;
	final ExecutionMetrics metrics;

	public LazyReader(String name, LazyWriter writer, OutputStream target, int maxRows, ContinuationToken chunk, ExecutionMetrics metrics)
	{
		this.name = name;
		this.writer = writer;
		this.target = target;
		this.chunk = chunk;
		this.metrics = metrics;
	}

	@Override
	public void run()
	{
		RequestSession session = writer.session;
		ThreadLocalContext context = session.environment.prepareContext("[" + name + "]", session, null);
		OutputStream out = target;
		ContinuationToken current = chunk;
		try
		{
			for (byte[] segment = writer.segments.take();; segment = writer.segments.take())
			{
				out.write(segment);
				// The segment's row counts move from the writer's map into the session under the
				// current token's text; removing them keeps the writer's map from holding sent
				// segments.
				session.chunkRows.put(current.toString(), writer.rows.remove(segment));
				// Identity comparison: only the exact array the writer marked as last ends the
				// loop, even if another segment has the same bytes.
				if (segment == writer.last)
				{
					out.close();
					break;
				}
				// Example: the chunk with sequence 2 gets a successor with sequence 3. The
				// successor's stream is opened before the token is written into this chunk, so the
				// continuation names a chunk that is already open.
				ContinuationToken next = current.copy();
				next.sequenceId++;
				// Each new chunk expires one retention period after it is opened.
				OutputStream nextOut = session.environment.getPersistenceManager().openOutput(context, session.token, next,
						System.currentTimeMillis() + session.environment.getCloudDbSettings().getRetentionPeriod());
				BufferedMessageOutput token = new BufferedMessageOutput(new BufferPool());
				token.setOutput(out);
				next.write(token);
				token.close();
				out = nextOut;
				current = next;
			}
			// Metrics are reported only when the loop ended at the last segment; a failure or an
			// interrupt skips them.
			if (metrics != null)
			{
				metrics.record(metrics.statementInfo, true, metrics.startTime, System.currentTimeMillis(), metrics.rowsFetched, metrics.rowsAffected);
				session.metricsReporter.report(metrics, context);
			}
		}
		catch (ServiceException | IOException e)
		{
			context.beginMessage(name + " could not store the response");
			context.logConfigException(e);
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag so that code owning the thread can still see it.
			Thread.currentThread().interrupt();
		}
	}
}
