/*
 * Receives records from a JIT logger and sorts them three ways. Records that carry parameters
 * become byte-stream entries in the circular queue. A record whose message equals the dump-alert
 * marker writes the whole queue to a new numbered file and empties it. Any other record is stored
 * as a text line with its source method and stack traces. A null queue turns the handler into a
 * no-op, and the StringWriter/PrintWriter pair is reused for every thrown exception.
 */
package com.ellefen.util.logging;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class JitLogHandler extends Handler
{
	public final static int
		INDEX_BIT_MASK = 0,
        INDEX_BYTE_ARRAY = 1,
        INDEX_START_OFFSET = 2,
        INDEX_BYTE_COUNT = 3,
        INDEX_SEND_FIXUPS = 4;

	private final CircularJitRecordQueue circularRecordQueue;
	private final boolean isEnabled;
	public final String dumpAlert;
	private final String dumpFile;
	private int fileCount = 0;

	StringWriter stringWriter;
	PrintWriter printWriter;

	JitLogHandler(CircularJitRecordQueue jitQueue,
				  String dumpAlert, String fileName)
	{
		stringWriter = new StringWriter();
		printWriter = new PrintWriter(stringWriter);
		this.circularRecordQueue = jitQueue;
		this.isEnabled = (null != circularRecordQueue);
		this.dumpAlert = dumpAlert;
		dumpFile = fileName;
	}

	JitLogHandler()
	{
		throw new UnsupportedOperationException("Please use JitLogHandler(CircularJitRecordQueue jitQueue)");
	}

	@Override
	public void publish(LogRecord record)
	{
		if (!isEnabled || (null == record))
		{
			return;
		}

		if (null != record.getParameters())
		{
			addIoRecord(record);
		}
		else
		{
			StringBuilder sb = new StringBuilder(256);
			String message = record.getMessage();

			if (message.equals(dumpAlert))
			{
				FileWriter fileWriter = null;

				try
				{
					fileWriter = openDumpFile();
					circularRecordQueue.dumpToStream(fileWriter);
					// The queue is reset only after the write succeeds, so a failed dump leaves
					// its records in place.
					circularRecordQueue.reset();
				}
				catch (Exception e)
				{
					// The failure is added to the queue as a text record before being rethrown
					// unchecked, so it is kept alongside the other records.
					sb.setLength(0);
                    sb.append("JitLogHandler.publish - Error writing ").append(dumpFile).append(" - ").append(e.toString());
                    circularRecordQueue.addRecord(new JitQueueRecord(record.getMillis(), sb.toString(), record.getThreadID()));
                    throw new RuntimeException(sb.toString());
				}
				finally
				{
					if (null != fileWriter)
					{
						try
						{
							fileWriter.close();
						}
						catch (IOException ex)
						{
						}
					}
				}
			}
			else
			{
				sb.append(record.getSourceMethodName());
				sb.append(" - ").append(message);

				Throwable thrown = record.getThrown();

				if (null != thrown)
				{
					// The shared buffer is cleared first so that text from an earlier exception is
					// not carried into this record.
					stringWriter.getBuffer().setLength(0);
					formatThrowable(thrown);
					printWriter.flush();
					sb.append('\n').append(stringWriter.toString());
				}

				circularRecordQueue.addRecord(new JitQueueRecord(record.getMillis(), sb.toString(), record.getThreadID()));
			}
		}
	}

	void formatThrowable(Throwable throwable)
	{
		throwable.printStackTrace(printWriter);
		Throwable cause = throwable.getCause();

		// Recursion walks the cause chain and stops at a null cause or at one that points back at
		// itself.
		if (null != cause && cause != throwable)
		{
			formatThrowable(cause);
		}
	}
	@Override
	public void flush()
	{
		// Do nothing - We have no persistent "state".
	}

	@Override
	public void close() throws SecurityException
	{
		// Do nothing - We have no persistent "state".
	}

	private FileWriter openDumpFile() throws IOException
	{
		StringBuilder sb;
		File out;
		boolean created;

		// createNewFile returns false when the name already exists, so the counter climbs until a
		// free name is found. With base "jit" the tries are jit0.log, jit1.log and so on, and
		// fileCount keeps its value so later dumps start past the last number used.
		do
		{
			sb = new StringBuilder(dumpFile).append((fileCount++)).append(".log");
			out = new File(sb.toString());
			created = out.createNewFile();
		}
		while (!created);

		return (new FileWriter(out));
	}

	private void addIoRecord(LogRecord record)
	{
		try
		{
			// Parameter 1 is the byte buffer the stream record refers to. A malformed parameter
			// array fails here and is recorded and rethrown the same way as a dump failure.
			circularRecordQueue.addRecord(new JitQueueRecord.JitStreamRecord(record), (byte[]) (record.getParameters())[1]);
		}
		catch (Exception e)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("JitLogHandler.publish - Error writing ").append(dumpFile).append(" - ").append(e.toString());
			circularRecordQueue.addRecord(new JitQueueRecord(record.getMillis(), sb.toString(), record.getThreadID()));
			throw new RuntimeException(sb.toString());
		}
	}
}
