/*
 * Builds a java.util.logging Logger of its own, whose added JitLogHandler keeps records in a
 * CircularJitRecordQueue until an alert record asks for a dump. A record count of zero disables
 * this: no logger, queue or alert is kept. logStream packs raw socket bytes into log parameters so
 * the handler stores them as stream records, and getThreadSafeLogBuilder hands out copies that log
 * through the same logger.
 */
package com.ellefen.util.logging;

import com.ellefen.jdbcsnoop.SnoopSocket;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JitLogBuilder extends BaseLogBuilder
{
	private final CircularJitRecordQueue recordQueue;
	public final static String DUMP_ALERT = "**DUMP_ALERT**";
	private final JitDumpAlert jitDumpAlert;

	public CircularJitRecordQueue getRecordQueue() {
		return recordQueue;
	}

	/**
	 * Delegates to the alert settings given at construction. Those are null on a builder made with
	 * a record count of zero and on a copy, so callers must use a builder made with a nonzero
	 * count.
	 */
	public boolean isAlertException(SQLException se) {
		return jitDumpAlert.isAlertException(se);
	}

	public JitLogBuilder(int jitRecordCount, int streamQueueSize,
						 JitDumpAlert jitDumpAlert, String fileName)
	{
		// The logger name is a random UUID, so each builder gets its own logger instance rather
		// than sharing one by name.
		super(((0 != jitRecordCount) ? Logger.getLogger(UUID.randomUUID().toString()) : null));

		if (0 == jitRecordCount)
		{
			this.recordQueue = null;
			this.jitDumpAlert = null;
		}
		else
		{
			this.recordQueue = new CircularJitRecordQueue(jitRecordCount, streamQueueSize);
			this.jitDumpAlert = jitDumpAlert;
			getLogger().addHandler(new JitLogHandler(this.recordQueue,
												DUMP_ALERT, fileName));
		}
	}

	protected JitLogBuilder(Logger logger)
	{
		super(null);

		throw new UnsupportedOperationException("Please use the constructor JitLogHandler(int maxElements, int maxStreamBytes) " +
			                                     "or JitLogBuilder(JitLogBuilder jitLogBuilder)");
	}

	protected JitLogBuilder()
	{
		super(null);

		throw new UnsupportedOperationException("Please use the constructor JitLogHandler(int maxElements, int maxStreamBytes)");
	}

	/**
	 * A copy shares the logger, and through it the handler and queue, but holds no queue or alert
	 * reference of its own.
	 */
	private JitLogBuilder(final JitLogBuilder jitLogBuilder) {
		super(jitLogBuilder.getLogger());

		this.recordQueue = null;
		this.jitDumpAlert = null;
	}

	@Override
	public DDLogBuilder getThreadSafeLogBuilder() {
		return (new JitLogBuilder(this));
	}

	public void logStream(final Level level,
						  final int contextMask,
						  final byte[] buffer, final int off, final int len,
						  final LinkedList<SnoopSocket.SnoopStreamFixupRecord> sendStreamFixupInfo) {
		final Logger logger = getLogger();

		if (null == logger) {
			return;
		}

		// The order must match JitLogHandler's INDEX_ constants: mask 0, buffer 1, offset 2, count
		// 3, fixups 4.
		Object[] createLogParams = { contextMask, buffer, off, len, sendStreamFixupInfo };

		IOBytesEntry ioBytesEntry = new IOBytesEntry(logger, level, createLogParams);
		ioBytesEntry.logme();
	}

	protected static class IOBytesEntry extends BaseLogBuilder.Entry {
		public IOBytesEntry(Logger logger, Level level, Object[] parameters) {
			super(logger, level, null, "", null);

			// A non-null parameter array is what makes JitLogHandler.publish treat the record as
			// stream data rather than as text.
			this.logRecord.setParameters(parameters);
		}
	}
}
