/*
 * Holds one entry of the JIT queue: a timestamp, a thread id, and either the text of a logger
 * record or, in JitStreamRecord, the position and size of bytes captured from a socket stream. The
 * type of each record lets the dumper tell sends, receives and read attempts apart.
 */
package com.ellefen.util.logging;

import com.ellefen.jdbcsnoop.SnoopSocket;

import java.util.LinkedList;
import java.util.logging.LogRecord;

public class JitQueueRecord
{
	enum RecordType
	{
		LOGGER,
		IN_STREAM,
		OUT_STREAM,
		ATTEMPTING_READ
	}

	long timeInMillisecs;
	int threadId;
	String context;
	RecordType recordType;

	public static class JitStreamRecord extends JitQueueRecord
	{
		public final static int
			IO_DIRECTION_BIT = 0,
			IO_ATTEMPT_READ_BIT = 1,
			IO_INPUT = 0,
			IO_OUTPUT = 1,
			IO_ATTEMPTING_READ = 0x10;

			public final int contextBitmask;
		public final int byteCount;
		public int bytesInQueue;
		/**
		 * startOffset is advanced and wrapped by JitStreamDumper as it reads the record's bytes.
		 */
		public int startOffset;
		protected final LinkedList<SnoopSocket.SnoopStreamFixupRecord> sendStreamFixupInfo;

		public JitStreamRecord(LogRecord logRecord)
		{
			super(logRecord.getMillis(), null, logRecord.getThreadID());

			Object[] ioParams = logRecord.getParameters();

			timeInMillisecs = logRecord.getMillis();
			contextBitmask = (int) ioParams[JitLogHandler.INDEX_BIT_MASK];
			startOffset = (int) ioParams[JitLogHandler.INDEX_START_OFFSET];
			byteCount = (int) ioParams[JitLogHandler.INDEX_BYTE_COUNT];

			@SuppressWarnings("unchecked")
			LinkedList<SnoopSocket.SnoopStreamFixupRecord> fixupList = (LinkedList<SnoopSocket.SnoopStreamFixupRecord>) (ioParams[JitLogHandler.INDEX_SEND_FIXUPS]);

			// The fixup list is shallow-copied so later changes to the caller's list do not alter
			// this record; an empty list is stored as null.
			sendStreamFixupInfo = ((null != fixupList) && !fixupList.isEmpty()) ? (LinkedList<SnoopSocket.SnoopStreamFixupRecord>) fixupList.clone() : null;

			// Bit 0x10 takes precedence over direction: mask 0x11 gives ATTEMPTING_READ, 0x01
			// gives OUT_STREAM and 0x00 gives IN_STREAM.
			if (0 != (IO_ATTEMPTING_READ & contextBitmask))
			{
				recordType = RecordType.ATTEMPTING_READ;
			}
			else
			{
				recordType = (IO_OUTPUT == (contextBitmask & IO_OUTPUT)) ? RecordType.OUT_STREAM : RecordType.IN_STREAM;
			}
		}
	}

	public JitQueueRecord(long t, String c, int tid)
	{
		timeInMillisecs = t;
		context = c;
		threadId = tid;
		recordType = RecordType.LOGGER;
	}
}
