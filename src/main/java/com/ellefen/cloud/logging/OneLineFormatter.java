/*
 * Each record is built in a per-thread StringBuilder that is emptied before use, so threads never
 * share a buffer and no builder is created per record. The returned String is a copy, so reusing
 * the buffer later does not change it.
 */
package com.ellefen.cloud.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats a log record on one line: time, level, logger and message, with the stack trace of a
 * thrown exception below it. Each thread reuses its own line buffer until clear().
 */
public class OneLineFormatter extends Formatter
{
	private static final ThreadLocal<StringBuilder> LINE = ThreadLocal.withInitial(() -> new StringBuilder(256));

	private final SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Drops the current thread's line buffer.
	 */
	public static void clear()
	{
		LINE.remove();
	}

	@Override
	public String format(LogRecord record)
	{
		StringBuilder sb = LINE.get();
		sb.setLength(0);
		// SimpleDateFormat is not thread-safe, and this one instance is shared by every thread
		// that uses the formatter, so each use is locked.
		synchronized (time)
		{
			sb.append(time.format(new Date(record.getMillis())));
		}
		sb.append(' ').append(record.getLevel().getName()).append(' ').append(record.getLoggerName());
		// formatMessage fills in the record's parameters and localizes the message, as the
		// Formatter base class does.
		sb.append(": ").append(formatMessage(record)).append(System.lineSeparator());
		if (record.getThrown() != null)
		{
			StringWriter sw = new StringWriter();
			record.getThrown().printStackTrace(new PrintWriter(sw));
			sb.append(sw);
		}
		return sb.toString();
	}
}
