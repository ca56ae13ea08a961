/*
 * Logs every write through the socket and then passes it to the real output stream; flush and
 * close pass straight through. Bytes are logged before they are written, so a write that then
 * fails still appears in the trace.
 */
package com.ellefen.jdbcsnoop;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The output stream of a SnoopSocket: hands the bytes to the socket's trace and writes them to the
 * real socket.
 */
class SnoopOutputStream extends OutputStream {

	private final SnoopSocket socket;

	SnoopOutputStream(SnoopSocket socket) {
		this.socket = socket;
	}

	public void write(int b) throws IOException {
		// The cast keeps the low 8 bits of b, which is what OutputStream.write(int) is meant to
		// write.
		write(new byte[] { (byte) b }, 0, 1);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		socket.logBytes(SnoopSocket.SNOOP_SEND, b, off, len);
		socket.realOutputStream.write(b, off, len);
	}

	public void flush() throws IOException {
		socket.realOutputStream.flush();
	}

	public void close() throws IOException {
		socket.realOutputStream.close();
	}
}
