/*
 * Wraps an existing socket and writes a hex and character dump of traffic to a numbered trace
 * file, an optional SnoopScope and, when enabled, a JIT log builder. Connection, option and state
 * calls are forwarded to the wrapped socket, while getInputStream and getOutputStream return
 * SnoopInputStream and SnoopOutputStream objects built around this socket. logBytes groups
 * consecutive bytes of one direction into a block headed by "Send :" or "Receive :", and a change
 * of direction closes the previous block with a byte count. Before the bytes they apply to are
 * logged, callers may queue fixup records that hide send-stream bytes or insert text at a given
 * offset. cleanup or close ends the last block, writes any in-memory buffer and closes the trace
 * file.
 */
package com.ellefen.jdbcsnoop;

import com.ellefen.util.UtilFilePath;
import com.ellefen.util.UtilTempFile;
import com.ellefen.util.logging.JitConnectionOptions;
import com.ellefen.util.logging.JitLogBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.util.Date;
import java.util.LinkedList;
import java.util.Properties;
import java.util.logging.Level;

public class SnoopSocket extends Socket {

	// Protocol trace properties
	public static final String DDTDBG_PROTOCOL_TRACEENABLE = "DDTDBG.PROTOCOLTRACEENABLE";
	public static final String DDTDBG_PROTOCOL_TRACELOCATION = "DDTDBG.PROTOCOLTRACELOCATION";
	public static final String DDTDBG_PROTOCOL_TRACEPREFIX = "DDTDBG.PROTOCOLTRACEPREFIX";
	public static final String DDTDBG_PROTOCOL_TRACESHOWTIME = "DDTDBG.PROTOCOLTRACESHOWTIME";
	public static final String DDTDBG_PROTOCOL_TRACEMAXBYTES = "DDTDBG.PROTOCOLTRACEMAXBYTES";
	public static final String DDTDBG_PROTOCOL_TRACEMAXLINE = "DDTDBG.PROTOCOLTRACEMAXLINE";
	public static final String DDTDBG_PROTOCOL_TRACEEBCDIC = "DDTDBG.PROTOCOLTRACEEBCDIC";
	public static final String DDTDBG_PROTOCOL_TRACESCOPE = "DDTDBG.PROTOCOLTRACESCOPE";
	public static final String DDTDBG_PROTOCOL_TRACESCOPEEXIT = "DDTDBG.PROTOCOLTRACESCOPEEXIT";
	public static final String DDTDBG_PROTOCOL_TRACEFILE = "DDTDBG.PROTOCOLTRACEFILE";

	/**
	 * The wrapped socket's own streams, captured in the constructor and visible to the rest of the
	 * package.
	 */
	InputStream realInputStream;
	OutputStream realOutputStream;
	private SnoopInputStream snoopInputStream;
	private SnoopOutputStream snoopOutputStream;
	private Socket realSocket;

	// Helper members for snooping.

	private PrintStream logStream;
	/**
	 * Values for logType, which records the direction of the block being printed; a change of
	 * direction triggers a summary and a new header.
	 */
	public static final int SNOOP_NONE = 0;
	public static final int SNOOP_SEND = 1;
	public static final int SNOOP_READ = 2;

	public int logType = SNOOP_NONE;
	private boolean showEBCDIC = false;

	/**
	 * Non-null only when PROTOCOLTRACEMAXBYTES is above zero; output then collects here instead of
	 * going to the file, is trimmed to its last maxBytesInFile characters, and reaches the file
	 * only in cleanup.
	 */
	private StringBuilder maxBytesBuffer;
	private int maxBytesInFile;
	/**
	 * Bytes per dump line; the line array is sized from this once the options are read.
	 */
	private int maxBytesInLine = 8;

	/**
	 * numBytesInLine is how much of line is filled, and numBytesProcessed counts bytes dumped
	 * since the last summary, hidden bytes excluded.
	 */
	private int numBytesInLine;
	private int numBytesProcessed;
	private byte[] line;
	/**
	 * Pending fixup records, in order of offset; only the head is examined, and offsets count from
	 * the last "Send :" header, where currentSendStreamIndex restarts at 0.
	 */
	private LinkedList sendStreamFixupInfo;
	private int currentSendStreamIndex;
	/**
	 * Hidden bytes still to be skipped from the current hide record.
	 */
	private int sendStreamSkipBytes;
	private boolean timestamp = true;
	public static char[] hex_map = {'0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

	// SnoopScope that receives a copy of the trace output
	SnoopScope snoopScope;
	// jit logging also receives the snoop trace, independent of the
	// snoop trace file
	private boolean jitEnabled = false;
	private final JitLogBuilder jitLogBuilder;

	/**
	 * Returns true if JIT logging enabled and log level is loggable
	 * 
	 * @return whether JIT logging is enabled
	 */
	public boolean isJitEnabled() {
		return jitEnabled;
	}

	private boolean snoopLogEnabled = false;

	/**
	 * Returns true if either the protocol trace option or the JIT option is
	 * enabled in the connection properties
	 * 
	 * @return whether JDBC snoop logging is enabled
	 */
	static public boolean isSnoopEnabled(Properties connProperties) {
		// Both options are always evaluated because the non-short-circuit | is used.
		return JitConnectionOptions.isOptionEnabled(connProperties,
				DDTDBG_PROTOCOL_TRACEENABLE)
				| JitConnectionOptions.isOptionEnabled(connProperties,
						"DDTDBG.JITENABLE");
	}

	public SnoopSocket(Socket realSocket, Properties connProperties)
			throws java.io.IOException {
		this.realSocket = realSocket;
		// The builder is looked up under the JIT_LOGGER property's value, and that property is
		// removed only when a builder is found.
		jitLogBuilder = JitConnectionOptions
				.getLoggerAndRemoveFromCache(connProperties
						.getProperty("JIT_LOGGER"));
		if (null != jitLogBuilder) {
			jitEnabled = jitLogBuilder.isConfigLoggable();
			connProperties.remove("JIT_LOGGER");
		}
		// Options, the file and the line array are set up only when tracing is enabled; otherwise
		// logBytes returns before touching them.
		snoopLogEnabled = JitConnectionOptions.isOptionEnabled(connProperties,
				DDTDBG_PROTOCOL_TRACEENABLE);
		if (snoopLogEnabled)
			getSnoopOptions(connProperties);
		realInputStream = realSocket.getInputStream();
		realOutputStream = realSocket.getOutputStream();
		snoopOutputStream = new SnoopOutputStream(this);
		snoopInputStream = new SnoopInputStream(this);
	}

	/**
	 * Missing or unparseable numbers keep their defaults: 0 for maxBytesInFile (no buffering) and
	 * 8 for maxBytesInLine.
	 */
	private void getSnoopOptions(Properties connProperties) throws IOException {
		String logLocation = connProperties
				.getProperty(DDTDBG_PROTOCOL_TRACELOCATION);
		if (logLocation == null) {
			logLocation = UtilTempFile.getSystemTempDirectory();
		}
		String logPrefix = connProperties
				.getProperty(DDTDBG_PROTOCOL_TRACEPREFIX);
		String logShowTime = connProperties
				.getProperty(DDTDBG_PROTOCOL_TRACESHOWTIME);
		if (logShowTime != null) {
			// Defaults to true when the option is not set
			timestamp = Boolean.parseBoolean(logShowTime);
		}
		String logMaxBytes = connProperties
				.getProperty(DDTDBG_PROTOCOL_TRACEMAXBYTES);
		if (logMaxBytes != null) {
			try {
				maxBytesInFile = Integer.parseInt(logMaxBytes);
			} catch (Exception e) {
			}
		}
		if (maxBytesInFile > 0) {
			maxBytesBuffer = new StringBuilder();
		}
		String logMaxLine = connProperties
				.getProperty(DDTDBG_PROTOCOL_TRACEMAXLINE);
		if (logMaxLine != null) {
			try {
				maxBytesInLine = Integer.parseInt(logMaxLine);
			} catch (Exception e) {
			}
		}
		String logEBCDIC = connProperties
				.getProperty(DDTDBG_PROTOCOL_TRACEEBCDIC);
		// parseBoolean(null) is false, so the EBCDIC column is off unless the option is set to
		// "true".
		showEBCDIC = Boolean.parseBoolean(logEBCDIC);

		String logScope = connProperties
				.getProperty(DDTDBG_PROTOCOL_TRACESCOPE);
		String logScopeExit = connProperties
				.getProperty(DDTDBG_PROTOCOL_TRACESCOPEEXIT);
		// If the scope cannot be started, snoopScope stays null and print and println skip it.
		if (Boolean.parseBoolean(logScope)) {
			try {
				snoopScope = SnoopScope
						.start(Boolean.parseBoolean(logScopeExit));
			} catch (Exception e) {
			}
		}

		String logFile = connProperties
				.getProperty(DDTDBG_PROTOCOL_TRACEFILE);
		// A file is opened when the option is absent or "true"; for example, "false" leaves
		// logStream null, so output goes only to the scope or the buffer.
		if (logFile == null || Boolean.parseBoolean(logFile)) {
			logStream = getLogWriter(logLocation, logPrefix);
		}
		line = new byte[maxBytesInLine];
	}

	public String snoopFileName = null;

	/**
	 * Tries location + prefix + "_" + N + ".txt" for N = 0, 1, … and opens the first name that
	 * does not exist; location "/tmp/" and prefix "db" with db_0.txt present gives /tmp/db_1.txt.
	 * The location is joined without a separator, so it must end with one.
	 */
	PrintStream getLogWriter(String logLocation, String logPrefix)
			throws java.io.IOException {
		File logFile;
		String filePrefix = logLocation;
		if (logPrefix != null) {
			filePrefix = filePrefix + logPrefix + "_";
		}
		int logNumber = 0;
		while (true) {
			String filePath = filePrefix + Integer.toString(logNumber)
					+ ".txt";
			logFile = UtilFilePath.cleanFile(filePath,
					DDTDBG_PROTOCOL_TRACELOCATION);
			if (!logFile.exists())
				break;
			logNumber++;
		}
		PrintStream ps = new PrintStream(new FileOutputStream(logFile));
		snoopFileName = logFile.getAbsolutePath();
		return ps;
	}

	/**
	 * The final block is flushed before the buffer is written and the stream closed; after this
	 * logStream is null, so later output reaches neither file nor buffer-to-file.
	 */
	public synchronized void cleanup() {
		finishLastLog(true /* print summary */);
		flushMaxBytesBuffer();
		if (logStream != null) {
			logStream.close();
		}
		logStream = null;
	}

	/**
	 * The trace is completed before the real socket closes.
	 */
	public synchronized void close() throws IOException {
		cleanup();
		realSocket.close();
	}

	/**
	 * Queues a hide record: numBytesToHide bytes starting at streamOffset are left out of the dump
	 * and count, and placeHolderText is printed in their place.
	 */
	public synchronized void doNotLogBytesInSendStream(int streamOffset,
			int numBytesToHide, String placeHolderText) {
		if (sendStreamFixupInfo == null)
			sendStreamFixupInfo = new LinkedList();
		SnoopStreamFixupRecord fixup = new SnoopStreamFixupRecord();
		fixup.type = SnoopStreamFixupRecord.FIXUP_HIDE;
		fixup.offset = streamOffset;
		fixup.length = numBytesToHide;
		fixup.text = placeHolderText;
		fixup.resetByteCount = false;
		sendStreamFixupInfo.addLast(fixup);
	}

	/**
	 * Queues text to print when the send stream reaches streamOffset; resetByteCount makes that
	 * point end the block with a summary.
	 */
	public synchronized void addTextToSendStream(int streamOffset,
			String text, boolean resetByteCount) {
		if (sendStreamFixupInfo == null)
			sendStreamFixupInfo = new LinkedList();
		SnoopStreamFixupRecord fixup = new SnoopStreamFixupRecord();
		fixup.type = SnoopStreamFixupRecord.FIXUP_ADD_TEXT;
		fixup.offset = streamOffset;
		fixup.text = text;
		fixup.resetByteCount = resetByteCount;
		sendStreamFixupInfo.addLast(fixup);
	}

	public InputStream getInputStream() throws IOException {
		return snoopInputStream;
	}

	public OutputStream getOutputStream() throws IOException {
		return snoopOutputStream;
	}

	/**
	 * JIT logging sees the raw bytes plus the fixup list on sends before the snoop checks, so it
	 * works even when the trace file is off.
	 */
	public synchronized void logBytes(int type, byte[] buffer, int offset,
			int length) {
		if (jitEnabled) {
			jitLogBuilder.logStream(Level.CONFIG, type == SNOOP_SEND ? 1 : 0,
					buffer, offset, length,
					(SNOOP_SEND == type) ? sendStreamFixupInfo : null);
		}
		// Without snoop tracing the fixup list is dropped, so records never accumulate across
		// calls.
		if (!snoopLogEnabled) {
			sendStreamFixupInfo = null;
			return;

		}
		// For example, a receive after sends prints "Bytes Sent : n", a blank line, then "Receive
		// :" and the optional timestamp.
		if (type != logType) {
			if (logType != SNOOP_NONE) {
				finishLastLog(true /* print summary */);
			}
			if (type == SNOOP_SEND) {
				println("Send :");
				currentSendStreamIndex = 0;

			} else
				println("Receive :");
			if (timestamp) {
				Date now = new Date(System.currentTimeMillis());
				println(now.toString() + " : " + now.getTime());
			}
			logType = type;
		}
		for (int i = 0; i < length; i++) {
			if (logType == SNOOP_SEND && sendStreamFixupInfo != null
					&& !sendStreamFixupInfo.isEmpty()) {
				// Send stream fixup information has been provided.
				// Get the first record and see if it's relevant.
				SnoopStreamFixupRecord fixup = (SnoopStreamFixupRecord) sendStreamFixupInfo
						.getFirst();
				// A record applies only on an exact offset match, so it must be queued before the
				// stream passes its offset.
				if (fixup.offset == currentSendStreamIndex) {
					// Fixup record applies to the current byte in the send
					// stream - use it.
					// First check for a text string to be added to the log.
					if (fixup.text != null) {
						// Ends the current partial line; a summary is printed only when the record
						// asks for it and this is not the first byte of the send block.
						finishLastLog(fixup.resetByteCount
								&& (currentSendStreamIndex > 0));
						print(fixup.text);
						if (numBytesInLine > 0) {
							println(" (at offset " + numBytesInLine + ")");
						} else {
							println("");
						}
					}
					// The hide count is set here, and the current byte is then the first one
					// skipped below.
					if (fixup.type == SnoopStreamFixupRecord.FIXUP_HIDE) {
						sendStreamSkipBytes = fixup.length;
					}
					sendStreamFixupInfo.removeFirst();
				}
			}
			// With a hide record at offset 10 of length 4, bytes 10 to 13 are neither dumped nor
			// counted, but currentSendStreamIndex still advances over them.
			if (sendStreamSkipBytes == 0) {
				line[numBytesInLine++] = buffer[i + offset];
				if (numBytesInLine == maxBytesInLine) {
					printLine();
				}
				numBytesProcessed++;
			} else {
				sendStreamSkipBytes--;
			}
			currentSendStreamIndex++;
		}
		if (logStream != null) {
			logStream.flush();
		}
	}

	/**
	 * Prints any partial line; with printSummary it also prints the total and zeroes the count,
	 * while without it the count keeps accumulating into the next summary.
	 */
	public void finishLastLog(boolean printSummary) {
		if (logType != SNOOP_NONE) {
			if (numBytesInLine > 0) {
				printLine();
			}
			if (printSummary) {
				print("Bytes ");
				if (logType == SNOOP_SEND) {
					print("Sent : ");
				} else {
					print("Received : ");
				}
				println(Integer.toString(numBytesProcessed));
				numBytesProcessed = 0;
				println("");
			}
		}
		this.flushPrints();
	}

	/**
	 * Unless a receive block is already open, the current block is closed and logType reset to
	 * SNOOP_NONE, so the next logBytes call prints a fresh header in either direction.
	 */
	synchronized void attemptingRead() {
		if (logType != SNOOP_READ) {
			if (snoopLogEnabled) {
				this.finishLastLog(true /* print summary */);
				logType = SNOOP_NONE;
			}
			if (jitEnabled) {
				jitLogBuilder.logStream(Level.CONFIG, 16,
						null, -1, -1, null);
			}
		}
	}

	/**
	 * With maxBytesInLine 8 and bytes 0x41 0x42 0x0A, prints "41 42 0A ", five three-space pads,
	 * four spaces, then "AB.".
	 */
	private void printLine() {
		int i;
		for (i = 0; i < numBytesInLine; i++) {
			char[] two = SnoopSocket.byteToHex(line[i]);
			print(Character.toString(two[0]));
			print(Character.toString(two[1]));
			print(" ");
		}
		for (i = 0; i < (maxBytesInLine - numBytesInLine); i++) {
			print("   ");
		}
		print("    ");
		for (i = 0; i < numBytesInLine; i++) {
			print(Character.toString(byteToASCII(line[i])));
		}
		// Here the padding is one space per missing byte, matching the one-character width of this
		// column.
		if (showEBCDIC) {
			for (i = 0; i < (maxBytesInLine - numBytesInLine); i++) {
				print(" ");
			}
			print("    ");
			for (i = 0; i < numBytesInLine; i++) {
				print(Character.toString(eByteToASCII(line[i])));
			}
		}
		println("");
		this.flushPrints();
		numBytesInLine = 0;
	}

	/**
	 * When buffering, text goes to the buffer and not to the file, but the scope always gets a
	 * copy.
	 */
	private void print(String str) {
		if (maxBytesBuffer == null) {
			if (logStream != null) {
				logStream.print(str);
			}
		} else {
			maxBytesBuffer.append(str);
		}
		if (snoopScope != null) {
			snoopScope.print(str);
		}
	}

	public void println(String str) {
		if (maxBytesBuffer == null) {
			if (logStream != null) {
				logStream.println(str);
			}
		} else {
			maxBytesBuffer.append(str);
			maxBytesBuffer.append("\r\n");
		}
		if (snoopScope != null) {
			snoopScope.println(str);
		}

	}

	/**
	 * Trimming keeps the newest text: with maxBytesInFile 100 and a 130-character buffer, the
	 * first 30 characters are dropped. The limit counts characters, not file bytes.
	 */
	private void flushPrints() {
		if (maxBytesBuffer == null) {
			if (logStream != null) {
				logStream.flush();
			}
		} else {
			// If buffer length is larger than maxBytesInFile, remove unwanted
			// bytes from the beginning
			int bufferLength = maxBytesBuffer.length();
			if (bufferLength > maxBytesInFile) {
				// Truncate
				String newContents = maxBytesBuffer.substring(bufferLength
						- maxBytesInFile, bufferLength);
				maxBytesBuffer.setLength(0);
				maxBytesBuffer.append(newContents);
			}
		}
	}

	private void flushMaxBytesBuffer() {
		if (maxBytesBuffer != null) {
			if (logStream != null) {
				logStream.print(maxBytesBuffer.toString());
			}
		}
	}

	/**
	 * The mask stops sign extension of negative bytes; -1 gives "FF".
	 */
	public static char[] byteToHex(byte b) {
		char hexlet[] = new char[2];
		hexlet[0] = hex_map[(b >> 4) & 0x0F];
		hexlet[1] = hex_map[b & 0x0F];
		return hexlet;
	}

	/**
	 * Only 32 to 126 print as themselves; every negative byte falls to '.'.
	 */
	public static char byteToASCII(byte b) {
		if (b > 31 && b < 127)
			return (char) b;
		else
			return '.';
	}

	/**
	 * Masks to 0–255, then maps letter and digit runs by offset, for example 0xC3 gives 'A' + 2 =
	 * 'C'; remaining values go through the switch, and any unmatched value returns the default.
	 */
	public static char eByteToASCII(byte b) {
		int i = b & 0xFF;
		if (i >= 0x81 && i <= 0x89)
			return (char) ('a' + (i - 0x81));
		if (i >= 0x91 && i <= 0x99)
			return (char) ('j' + (i - 0x91));
		if (i >= 0xA2 && i <= 0xA9)
			return (char) ('s' + (i - 0xA2));
		if (i >= 0xC1 && i <= 0xC9)
			return (char) ('A' + (i - 0xC1));
		if (i >= 0xD1 && i <= 0xD9)
			return (char) ('J' + (i - 0xD1));
		if (i >= 0xE2 && i <= 0xE9)
			return (char) ('S' + (i - 0xE2));
		if (i >= 0xF0 && i <= 0xF9)
			return (char) ('0' + (i - 0xF0));
		switch (i) {
		case 0x40 :
			return (char) 0x20;
		case 0x4B :
			return (char) 0x2E;
		case 0x4C :
			return (char) 0x3C;
		case 0x4D :
			return (char) 0x28;
		case 0x4E :
			return (char) 0x2B;
		case 0x4F :
			return (char) 0x7C;
		case 0x50 :
			return (char) 0x26;
		case 0x5A :
			return (char) 0x21;
		case 0x5B :
			return (char) 0x24;
		case 0x5C :
			return (char) 0x2A;
		case 0x5D :
			return (char) 0x29;
		case 0x5E :
			return (char) 0x3B;
		case 0x60 :
			return (char) 0x2D;
		case 0x61 :
			return (char) 0x2F;
		case 0x6B :
			return (char) 0x2C;
		case 0x6C :
			return (char) 0x25;
		case 0x6D :
			return (char) 0x5F;
		case 0x6E :
			return (char) 0x3E;
		case 0x6F :
			return (char) 0x3F;
		case 0x7A :
			return (char) 0x3A;
		case 0x7B :
			return (char) 0x23;
		case 0x7C :
			return (char) 0x40;
		case 0x7D :
			return (char) 0x27;
		case 0x7E :
			return (char) 0x3D;
		case 0x7F :
			return (char) 0x22;
		case 0xB9 :
			return (char) 0x60;
		default :
			return (char) 0x2E;
		}
	}

	/**
	 * This override and those below forward unchanged to the wrapped socket, so state and options
	 * reflect the real connection.
	 */
	@Override
	public void bind(SocketAddress address) throws IOException {
		realSocket.bind(address);
	}

	@Override
	public void connect(SocketAddress address) throws IOException {
		realSocket.connect(address);
	}

	@Override
	public void connect(SocketAddress address, int timeout) throws IOException {
		realSocket.connect(address, timeout);
	}

	@Override
	public InetAddress getInetAddress() {
		return realSocket.getInetAddress();
	}

	@Override
	public InetAddress getLocalAddress() {
		return realSocket.getLocalAddress();
	}

	@Override
	public int getPort() {
		return realSocket.getPort();
	}

	@Override
	public int getLocalPort() {
		return realSocket.getLocalPort();
	}

	@Override
	public SocketAddress getRemoteSocketAddress() {
		return realSocket.getRemoteSocketAddress();
	}

	@Override
	public SocketAddress getLocalSocketAddress() {
		return realSocket.getLocalSocketAddress();
	}

	@Override
	public SocketChannel getChannel() {
		return realSocket.getChannel();
	}

	@Override
	public void setTcpNoDelay(boolean on) throws SocketException {
		realSocket.setTcpNoDelay(on);
	}

	@Override
	public boolean getTcpNoDelay() throws SocketException {
		return realSocket.getTcpNoDelay();
	}

	@Override
	public void setSoLinger(boolean on, int linger) throws SocketException {
		realSocket.setSoLinger(on, linger);
	}

	@Override
	public int getSoLinger() throws SocketException {
		return realSocket.getSoLinger();
	}

	@Override
	public void sendUrgentData(int data) throws IOException {
		realSocket.sendUrgentData(data);
	}

	@Override
	public void setOOBInline(boolean on) throws SocketException {
		realSocket.setOOBInline(on);
	}

	@Override
	public boolean getOOBInline() throws SocketException {
		return realSocket.getOOBInline();
	}

	@Override
	public void setSoTimeout(int timeout) throws SocketException {
		realSocket.setSoTimeout(timeout);
	}

	@Override
	public int getSoTimeout() throws SocketException {
		return realSocket.getSoTimeout();
	}

	@Override
	public void setKeepAlive(boolean on) throws SocketException {
		realSocket.setKeepAlive(on);
	}

	@Override
	public boolean getKeepAlive() throws SocketException {
		return realSocket.getKeepAlive();
	}

	@Override
	public void setTrafficClass(int trafficClass) throws SocketException {
		realSocket.setTrafficClass(trafficClass);
	}

	@Override
	public int getTrafficClass() throws SocketException {
		return realSocket.getTrafficClass();
	}

	@Override
	public void setReuseAddress(boolean on) throws SocketException {
		realSocket.setReuseAddress(on);
	}

	@Override
	public boolean getReuseAddress() throws SocketException {
		return realSocket.getReuseAddress();
	}

	@Override
	public void shutdownInput() throws IOException {
		realSocket.shutdownInput();
	}

	@Override
	public void shutdownOutput() throws IOException {
		realSocket.shutdownOutput();
	}

	@Override
	public String toString() {
		return realSocket.toString();
	}

	@Override
	public boolean isConnected() {
		return realSocket.isConnected();
	}

	@Override
	public boolean isBound() {
		return realSocket.isBound();
	}

	@Override
	public boolean isClosed() {
		return realSocket.isClosed();
	}

	@Override
	public boolean isInputShutdown() {
		return realSocket.isInputShutdown();
	}

	@Override
	public boolean isOutputShutdown() {
		return realSocket.isOutputShutdown();
	}

	/**
	 * Gives direct access to the wrapped socket, whose traffic bypasses the trace.
	 */
	public Socket getWrappedSocket() {
		return realSocket;
	}

	/**
	 * A queued fixup: offset is the index in the current send block, length is used only for
	 * hides, and text, when non-null, is printed for either type.
	 */
	public static class SnoopStreamFixupRecord {
		public static final int FIXUP_HIDE = 1;
		public static final int FIXUP_ADD_TEXT = 2;

		public int type;
		public int offset;
		public int length;
		public String text;
		public boolean resetByteCount;
	}

}
