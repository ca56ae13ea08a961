/*
 * Write-side interface through which header and message classes serialize fields in a fixed order:
 * typed numbers, strings, raw bytes, and begin and end markers for sections, groups and subgroups.
 */
package com.ellefen.cloud.message;

import com.ellefen.util.UtilTransliterator;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Defines a write-only API for a message output stream
 */
public interface MessageOutput {
	/**
	 * Marker constants: zero plus four distinct negative values, one each for value, string, array
	 * and object.
	 */
	static final int NO_VALUE = 0x0;
	static final int NULL_VALUE = -1;
	static final int NULL_STRING = -2;
	static final int NULL_ARRAY = -3;
	static final int NULL_OBJECT = -4;


	public void writeBoolean(boolean value) throws IOException;

	public void writeShort(short value)
			throws IOException;

	public void writeRawInt(int value)
			throws IOException;

	/**
	 * Header classes pair this with readCompactInt, and messages use writeCompactLong for values
	 * wider than an int.
	 */
	public void writeCompactInt(int value)
			throws IOException;

	public void writeRawLong(long value)
			throws IOException;

	public void writeCompactLong(long value)
			throws IOException;

	public void writeByte(byte value) throws IOException;
	
	public void writeIntValue(int value) throws IOException;

	public void writeDouble(double value) throws IOException;

	public void writeFloat(float value) throws IOException;

	public void writeString(String value) throws IOException;

	public void writeBytes(byte[] bytes, int pos, int len)
			throws IOException;

	
	public void beginSection()
			throws IOException;
	
	public void endSection()
			throws IOException;
	
	public void beginGroup()
			throws IOException;
	
	public void endGroup()
			throws IOException;

	public void beginSubgroup()
			throws IOException;
	
	public void endSubgroup()
			throws IOException;

	
	public int getPosition();

	public OutputStream getOutputStream();


	public void close()
			throws IOException;

	/**
	 * Exposes the codec so callers can work with the same string encoding the stream uses.
	 */
	public UtilTransliterator getCodec();

}
