/*
 * Callers must read values in exactly the order and with the types they were written. The
 * interface only defines the primitive reads that element classes such as ContinuationToken and
 * ErrorMessage chain together.
 */
package com.ellefen.cloud.message;

import java.io.IOException;

/**
 * Reads back what MessageOutput writes, in the order it was written.
 */
public interface MessageInput {

	public boolean readBoolean()
			throws IOException;

	public int readUnsignedByte()
			throws IOException;

	public int readCompactInt()
			throws IOException;

	public long readCompactLong()
			throws IOException;

	/**
	 * A compact byte length, then the encoded bytes; length -1 gives null.
	 */
	public String readString()
			throws IOException;
}
