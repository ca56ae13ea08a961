/*
 * Passes reads through to the socket's real input stream, telling the socket before each read and
 * logging only the bytes actually received. available and close pass straight through without
 * logging.
 */
package com.ellefen.jdbcsnoop;

import java.io.IOException;
import java.io.InputStream;

/**
 * The input stream of a SnoopSocket: reads from the real socket and hands the bytes read to the
 * socket's trace.
 */
class SnoopInputStream extends InputStream {

	private final SnoopSocket socket;

	SnoopInputStream(SnoopSocket socket) {
		this.socket = socket;
	}

	public int read() throws IOException {
		byte[] one = new byte[1];
		// The mask turns the signed byte into 0 to 255, so a byte of 0xFF is not mistaken for -1,
		// which means end of stream.
		return (read(one, 0, 1) == -1) ? -1 : (one[0] & 0xFF);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		socket.attemptingRead();
		int n = socket.realInputStream.read(b, off, len);
		// A result of 0 or -1 (end of stream) is not logged.
		if (n > 0)
			socket.logBytes(SnoopSocket.SNOOP_READ, b, off, n);
		return n;
	}

	public int available() throws IOException {
		return socket.realInputStream.available();
	}

	public void close() throws IOException {
		socket.realInputStream.close();
	}
}
