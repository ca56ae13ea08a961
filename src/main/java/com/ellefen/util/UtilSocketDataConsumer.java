package com.ellefen.util;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * This class represents a UtilDataConsumer which writes data directly to a socket.
 */
public class UtilSocketDataConsumer implements UtilDataConsumer {

	private static String footprint = "$Revision$";

	private Socket destinationSocket;
	private OutputStream socketOutputStream = null;

	/**
	 * Constructor which specifies the socket to write data to.
	 * 
	 * @param dest - the destination socket 
	 */
	public UtilSocketDataConsumer(Socket dest) {
		destinationSocket = dest;
	}

	private OutputStream getSocketOutputStream() throws IOException {
		// Fetched once and reused. The lazy fetch is unsynchronized.
		if (socketOutputStream == null) {
			socketOutputStream = destinationSocket.getOutputStream();
		}

		return socketOutputStream;
	}

	/**
	 * The byte b is put on the internal output socket.  The method is synchronous.
	 * 
	 * @param b - the byte to be written
	 */
	public void putByte(byte b) throws UtilException {
		try {
			getSocketOutputStream().write(b);
		} catch (InterruptedIOException e) {
			String ctx = UtilException.getLocalizedReason(1033, (String) null);
			throw new UtilException(1018, ctx);
		} catch (IOException e) {
			throw new UtilException(1018, e.getMessage());
		}
	}

	/**
	 * The method writes size bytes from the specified byte array starting at offset to this output socket.
	 * 
	 * @param src - the data to be written
	 * @param offset - the start offset in the data
	 * @param size - the number of bytes that are written
	 */
	public void putArrayOfBytes(byte[] src, int offset, int size) throws UtilException {
		// Nothing is written and the stream is not fetched for an empty or negative size.
		if (size <= 0) {
			return;
		}

		try {
			getSocketOutputStream().write(src, offset, size);
		} catch (InterruptedIOException e) {
			String ctx = UtilException.getLocalizedReason(1033, (String) null);
			throw new UtilException(1018, ctx);
		} catch (IOException e) {
			throw new UtilException(1018, e.getMessage());
		}
	}

	/**
	 * Getting the position in socket is not supported in this implementation. 
	 * 
	 * @return not supported in this implementation.
	 */
	public int getPosition() throws UtilException {
		// The socket is a stream with no position, so this always throws.
		throw new UtilException(1022);
	}

	/**
	 * Setting the position in socket is not supported in this implementation. 
	 * 
	 * @param value - the new position 
	 */
	public void setPosition(int value) throws UtilException {
		throw new UtilException(1022);
	}

	public void send() throws UtilException {
		try {
			// The data reaches the peer only after this flush.
			getSocketOutputStream().flush();
		} catch (IOException e) {
			throw new UtilException(1018, e.getMessage());
		}
	}
}
