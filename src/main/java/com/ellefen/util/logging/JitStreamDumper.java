/*
 * Writes stream records as a hex dump, reading their bytes from a circular byte array and printing
 * each line as hex pairs, an ASCII column and optionally an EBCDIC column. State carries across
 * records: the current transfer type, a partly filled line, the byte position within the transfer,
 * and pending send fixups that add notes or mask bytes. Callers pass records in order to
 * writeStreamBytes, which prints a new header whenever the record type changes, then call
 * finishStream to flush the last partial line and print the byte total.
 */
package com.ellefen.util.logging;

import com.ellefen.jdbcsnoop.SnoopSocket;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.LinkedList;

public class JitStreamDumper
{
	public OutputStreamWriter getOutputStreamWriter()
	{
		return outputStreamWriter;
	}

	public void setOutputStreamWriter(OutputStreamWriter outputStreamWriter)
	{
		this.outputStreamWriter = outputStreamWriter;
	}

	private OutputStreamWriter outputStreamWriter;
	private final byte[] streamQueue;
	private final int queueLength;
	/**
	 * This is null until the first record arrives, so the first call to writeStreamBytes always
	 * starts a new transfer.
	 */
	JitQueueRecord.RecordType recordType;
	private boolean showEBCDIC;
	private final int formattedBytesPerLine;
	private final byte[] byteLine;

	public void setShowEBCDIC(
		boolean showEBCDIC)
	{
		this.showEBCDIC = showEBCDIC;
	}

	private int bytesAddedToLine = 0;
	/**
	 * Position within the current transfer, counting missing bytes too. Fixup offsets are compared
	 * against it, and it is printed as the transfer's byte total.
	 */
	private int currentStreamIndex = 0;
	private int sendStreamSkipBytes = 0;
	private int missingBytes = 0;
	private final StringBuilder stringBuilder = new StringBuilder();
	protected LinkedList<SnoopSocket.SnoopStreamFixupRecord> sendStreamFixupInfo =
		new LinkedList<SnoopSocket.SnoopStreamFixupRecord>();

	public JitStreamDumper(
		OutputStreamWriter osWriter,
		byte[] queue,
		int queueLen,
		int hexDumpBytesPerLine,
		boolean outputEbcdic)
	{
		streamQueue = queue;
		queueLength = queueLen;
		showEBCDIC = outputEbcdic;
		formattedBytesPerLine = hexDumpBytesPerLine;
		byteLine = new byte[formattedBytesPerLine];
		outputStreamWriter = osWriter;
	}

	/**
	 * Flushes and totals the current transfer, then marks the type so that a following send or
	 * receive record opens a new header.
	 */
	public void attemptingRead() throws IOException
	{
		finishStream(true);
		recordType = JitQueueRecord.RecordType.ATTEMPTING_READ;
	}

	public void writeStreamBytes(
		JitQueueRecord.JitStreamRecord record)
			 throws IOException
	{
		// Missing bytes - We should still write the bytes because some of the "missing" bytes may still be in the cache
	 	missingBytes = record.byteCount - record.bytesInQueue;

		 if (recordType != record.recordType)
		 {
			 startNewTransfer(record);
		 }

		// With byteCount 100 and bytesInQueue 40, missingBytes is 60: writeRecordBytes counts the
		// first 60 positions without printing them and then copies the 40 retained bytes.
		if (0 != missingBytes)
		{
			stringBuilder.setLength(0);

			stringBuilder.append("*** The next ")
					.append(missingBytes).append(" bytes are no longer in the cache ***\n");

			outputStreamWriter.write(stringBuilder.toString());
		}

		 if (JitQueueRecord.RecordType.OUT_STREAM == record.recordType &&
			 null != record.sendStreamFixupInfo &&
			 !record.sendStreamFixupInfo.isEmpty())
		 {
			 // startNewTransfer sets the list to null, so a transfer's first fixups are taken as
			 // the record's own list and later ones are appended to it.
			 if (null == sendStreamFixupInfo)
			 {
				 sendStreamFixupInfo = record.sendStreamFixupInfo;
			 }
			 else
			 {
				 for (SnoopSocket.SnoopStreamFixupRecord r : record.sendStreamFixupInfo)
				 {
					 sendStreamFixupInfo.add(r);
				 }
			 }
		 }

		 writeRecordBytes(record);
	}

	void writeRecordBytes(JitQueueRecord.JitStreamRecord record)
		 throws IOException
 {
	 int byteCount = 0;

	 // The loop makes one pass per byte the record describes. currentStreamIndex advances on every
	 // pass, missing bytes included, so fixup offsets stay aligned with the transfer.
	 while (byteCount < record.byteCount)
	 {
		 handleStreamFixup(record);

		 // A masked position always prints '*', but the queue offset moves only once the missing
		 // bytes have been passed.
		 if (sendStreamSkipBytes > 0)
		 {
			 --sendStreamSkipBytes;
			 byteLine[bytesAddedToLine++] = '*';

			 if (0 == missingBytes)
			 {
				 ++record.startOffset;
			 }
		 }
		 else if (0 == missingBytes)
		 {
			 byteLine[bytesAddedToLine++] = streamQueue[record.startOffset++];
		 }

		 // The queue is circular: with a length of 1024, reading index 1023 leaves startOffset at
		 // 1024, which wraps to 0.
		 if (record.startOffset >= queueLength)
		 {
			 record.startOffset = 0;
		 }

		 if (bytesAddedToLine == formattedBytesPerLine)
		 {
			 outputStreamWriter.write(buildHexDumpLine(byteLine, formattedBytesPerLine));
			 bytesAddedToLine = 0;
		 }

		 if (0 != missingBytes)
		 {
			 --missingBytes;
		 }

		 ++byteCount;
		 ++currentStreamIndex;
	 }
 }

 protected void handleStreamFixup(JitQueueRecord.JitStreamRecord record)
	 throws IOException
 {
	 // Only the head of the list is checked, once per byte, so fixups have to be in offset order.
	 if (JitQueueRecord.RecordType.OUT_STREAM == record.recordType &&
		 null != sendStreamFixupInfo &&
		 !sendStreamFixupInfo.isEmpty())
	 {
		 SnoopSocket.SnoopStreamFixupRecord fixup = sendStreamFixupInfo.getFirst();

		 if (fixup.offset == currentStreamIndex)
		 {
			 if (null != fixup.text)
			 {
				 // When resetByteCount is set, the total so far is printed and currentStreamIndex
				 // restarts at 0, so later fixup offsets count from this point.
				 finishStream(fixup.resetByteCount && currentStreamIndex > 0);

				 stringBuilder.setLength(0);
				 stringBuilder.append(fixup.text);

				 if (bytesAddedToLine > 0)
				 {
					 stringBuilder.append(" (at offset ").append(bytesAddedToLine).append(')');
				 }

				 stringBuilder.append('\n');

				 outputStreamWriter.write(stringBuilder.toString());
			 }

			 // Type 1 masks the following bytes with '*' in the dump
			 if (fixup.type == 1)
			 {
				 sendStreamSkipBytes = fixup.length;
			 }

			 sendStreamFixupInfo.removeFirst();
		 }
	 }
 }

	protected void startNewTransfer(
		JitQueueRecord.JitStreamRecord record)
			throws IOException
	{
		// An attempting-read record does not close the current stream
		if (JitQueueRecord.RecordType.ATTEMPTING_READ != record.recordType)
		{
			finishStream(true);
		}

		stringBuilder.setLength(0);
		stringBuilder.append('\n');

		if (JitQueueRecord.RecordType.OUT_STREAM == record.recordType)
		{
			stringBuilder.append("Send :");
		}
		else
		{
			stringBuilder.append("Receive :");
		}

		Date timestamp = new Date(record.timeInMillisecs);
		stringBuilder.append(timestamp.toString()).append(" : ").append(timestamp.getTime());
		stringBuilder.append('\n');
		outputStreamWriter.write(stringBuilder.toString());
		// Pending fixups, masking and the stream position belong to the previous transfer, so they
		// are dropped.
		sendStreamFixupInfo = null;
		sendStreamSkipBytes = 0;
		currentStreamIndex = 0;
		recordType = record.recordType;
	}

	protected String buildHexDumpLine(
		byte[] byteBuf,
		int numFormattedBytes)
	{
		// Unused slots are padded so the text columns line up: with 16 bytes per line and 3 bytes
		// given, the three hex pairs are followed by 13 blanks of three spaces.
		int missingBlanks = (formattedBytesPerLine - numFormattedBytes);

		stringBuilder.setLength(0);

		for (int c = 0; c < numFormattedBytes; ++c)
		{
			// Format: nn nn nn <padding> <4 spaces> <ASCII> [<padding> <4 spaces> <EBCDIC>]\n
			char[] hexpair = SnoopSocket.byteToHex((byteBuf[c]));
			stringBuilder.append(Character.toString(hexpair[0])).append(Character.toString(hexpair[1]));
			stringBuilder.append(' ');
		}

		for (int c = 0; c < missingBlanks; ++c)
		{
			stringBuilder.append("   ");
		}

		stringBuilder.append("    ");

		for (int c = 0; c < numFormattedBytes; ++c)
		{
			stringBuilder.append(Character.toString(SnoopSocket.byteToASCII(byteBuf[c])));
		}

		if (showEBCDIC)
		{
			for (int c = 0; c < missingBlanks; ++c)
			{
				stringBuilder.append(' ');
			}

			stringBuilder.append("    ");

			for (int c = 0; c < numFormattedBytes; ++c)
			{
				stringBuilder.append(Character.toString(SnoopSocket.eByteToASCII(byteBuf[c])));
			}

		}

		stringBuilder.append('\n');
		return (stringBuilder.toString());
	}

	public void finishStream(
		boolean streamOver)
		throws IOException
	{
		if (0 != bytesAddedToLine)
		{
			String partialLine = buildHexDumpLine(byteLine, bytesAddedToLine);
			outputStreamWriter.write(partialLine);

			// Ensure the next line will start anew
			bytesAddedToLine = 0;
		}

		if (streamOver)
		{
			// Prints "Bytes Sent : n" for an OUT_STREAM transfer and "Bytes Received : n" for any
			// other type.
			if (0 != currentStreamIndex)
			{
				stringBuilder.setLength(0);

				stringBuilder.append("Bytes ")
					.append(recordType == JitQueueRecord.RecordType.OUT_STREAM ? "Sent" : "Received")
					.append(" : ").append(currentStreamIndex).append("\n");

				outputStreamWriter.write(stringBuilder.toString());
			}

			currentStreamIndex = 0;
		}
	}
}
