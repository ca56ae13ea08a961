/*
 * Decodes message fields from an InputStream: single bytes, big-endian shorts, ints and longs,
 * variable-length compact integers, and length-prefixed strings turned into text by the codec.
 * Reads add their byte counts to bytesRead, which setInputStream resets, so getBytesRead reports
 * what was consumed from the current stream. setInputStream must be called before any read, and
 * again after close, which drops the stream. One byte buffer and one char buffer are reused by
 * every call, so their contents only last until the next read.
 */
package com.ellefen.cloud.message;

import com.ellefen.util.UtilException;
import com.ellefen.util.UtilTransliterator;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 *  Efficiently deserializes a data stream into messages.
 */
public class StreamMessageReader implements MessageInput
{
	private static final String END_OF_STREAM_MESSAGE = "unexpected end of stream reached"; //$NON-NLS-1$
	/**
	 * Starts at 32 KB. readRawLong and readCompactLong use its first bytes as scratch space.
	 * readIntoByteBuffer enlarges it for long strings, and the larger size is kept afterwards.
	 */
	private byte[] byteBuffer;
	private char[] charBuffer;
	private final UtilTransliterator codec;
	private InputStream inputStream;
	/**
	 * Per-stream count. Single-byte and fixed-width reads add their bytes before checking for end
	 * of stream.
	 */
	private int bytesRead;

	// range of values stored directly in the length byte, offset by INLINE_OFFSET
	public static final int MAX_INLINE_VALUE = 236;
	/**
	 * With INLINE_OFFSET 19, a length byte from 16 to 255 stands for itself minus 19, which gives
	 * -3 to 236. For example, byte 32 decodes to 13.
	 */
	static final int MIN_INLINE_VALUE = -3;
	static final int INLINE_OFFSET = 19;
	// largest positive value for each number of following bytes
	static final int MAX_ONE_BYTE_VALUE = 492;
	/**
	 * Each limit is the previous one plus the range of the longer form: 492 + 65536 = 66028, and
	 * 66028 + 16777216 = 16843244.
	 */
	static final int MAX_TWO_BYTE_VALUE = 66028;
	static final int MAX_THREE_BYTE_VALUE = 16843244;
	static final long MAX_FOUR_BYTE_VALUE = 4311810540L;
	static final long MAX_FIVE_BYTE_VALUE = 1103823438316L;
	static final long MAX_SIX_BYTE_VALUE = 282578800148972L;
	static final long MAX_SEVEN_BYTE_VALUE = 72340172838076908L;
	static final long[] LONG_LIMITS = {MAX_FOUR_BYTE_VALUE, MAX_FIVE_BYTE_VALUE, MAX_SIX_BYTE_VALUE, MAX_SEVEN_BYTE_VALUE};
	// magnitude of the smallest negative value for each number of following bytes
	static final int NEG_MAX_ONE_BYTE_VALUE = 259;
	/**
	 * Negative limits chain the same way: 259 + 65536 = 65795.
	 */
	static final int NEG_MAX_TWO_BYTE_VALUE = 65795;
	static final int NEG_MAX_THREE_BYTE_VALUE = 16843011;
	static final long NEG_MAX_FOUR_BYTE_VALUE = 4311810307L;
	static final long NEG_MAX_FIVE_BYTE_VALUE = 1103823438083L;
	static final long NEG_MAX_SIX_BYTE_VALUE = 282578800148739L;
	static final long NEG_MAX_SEVEN_BYTE_VALUE = 72340172838076675L;
	static final long[] NEG_LONG_LIMITS = {NEG_MAX_FOUR_BYTE_VALUE, NEG_MAX_FIVE_BYTE_VALUE, NEG_MAX_SIX_BYTE_VALUE, NEG_MAX_SEVEN_BYTE_VALUE};


	public StreamMessageReader(UtilTransliterator codec)
	{
		byteBuffer = new byte[32768];
		charBuffer = new char[32768];

		this.codec = codec;
	}

	public void setInputStream(InputStream inputStream)
	{
		this.inputStream = inputStream;

		bytesRead = 0;
	}


	/**
	 * @see com.ellefen.cloud.message.MessageInput#readBoolean()
	 */
	public boolean readBoolean()
			throws IOException
	{
		int ch = inputStream.read();
		++bytesRead;
		if (ch < 0) {
			throw new EOFException(END_OF_STREAM_MESSAGE);
		}

		// Any non-zero byte counts as true.
		return (ch != 0);
	}


	/**
	 * @see com.ellefen.cloud.message.MessageInput#readByte()
	 */
	public byte readByte()
			throws IOException
	{
		int ch = inputStream.read();
		++bytesRead;
		if (ch < 0) {
			throw new EOFException(END_OF_STREAM_MESSAGE);
		}

		return (byte) ch;
	}


	/**
	 * @see com.ellefen.cloud.message.MessageInput#readUnsignedByte()
	 */
	public int readUnsignedByte()
			throws IOException
	{
		int ch = inputStream.read();
		++bytesRead;
		if (ch < 0) {
			throw new EOFException(END_OF_STREAM_MESSAGE);
		}

		return ch;
	}

	/**
	 * @see com.ellefen.cloud.message.MessageInput#readShort()
	 */
	public short readShort()
			throws IOException
	{
		int ch1 = inputStream.read();
		int ch2 = inputStream.read();
		bytesRead += 2;
		// OR-ing the two results is negative only if a read returned -1, so one test catches end
		// of stream on either byte.
		if ((ch1 | ch2) < 0) {
			throw new EOFException(END_OF_STREAM_MESSAGE);
		}

		return (short) ((ch1 << 8) + (ch2));
	}


	public int readInt()
			throws IOException
	{
		int ch1 = inputStream.read();
		int ch2 = inputStream.read();
		int ch3 = inputStream.read();
		int ch4 = inputStream.read();
		bytesRead += 4;
		if ((ch1 | ch2 | ch3 | ch4) < 0) {
			throw new EOFException(END_OF_STREAM_MESSAGE);
		}

		return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
	}

	/*
	 * Decodes a compressed integer whose length code has already been read,
	 * reading the bytes that follow it.
	 */
	private int decodeCompactInt(int length)
			throws IOException
	{
		int value = 0;
		// Codes 0x00 to 0x03 are positive values above 236, and 0x08 to 0x0b are negative values
		// below -3. Each base is one past the range of the shorter form, so encodings never
		// overlap. For example, code 0x00 followed by byte 5 gives 5 + 236 + 1 = 242.
		if (length <= 0x07) {
			if (length == 0x00) {
				// small positive int
				value = readUnsignedByte() + MAX_INLINE_VALUE + 1;
			} else if (length == 0x01) {
				// medium positive int
				value = MAX_ONE_BYTE_VALUE + 1;
				// Code 0x01 adds two bytes to 493, which covers 493 to 66028.
				value += (readUnsignedByte() << 8);
				value += readUnsignedByte();
			} else if (length == 0x02) {
				// medium positive int (large)
				value = MAX_TWO_BYTE_VALUE + 1;
				value += (readUnsignedByte() << 16);
				value += (readUnsignedByte() << 8);
				value += readUnsignedByte();
			} else if (length == 0x03) {
				// large positive int
				value = MAX_THREE_BYTE_VALUE + 1;
				value += (readUnsignedByte() << 24);
				value += (readUnsignedByte() << 16);
				value += (readUnsignedByte() << 8);
				value += readUnsignedByte();
			} else {
				// Codes 0x04 to 0x07 are only handled by readCompactLong.
				throw new IOException("overflow reading compressed integer - length = " + length); //$NON-NLS-1$
			}
		} else {
			// Negative forms mirror the positive ones. Code 0x08 with byte 0 gives -3 - 1 - 0 =
			// -4, and with byte 255 gives -259.
			if (length == 0x08) {
				// small negative int
				value = MIN_INLINE_VALUE - 1 - readUnsignedByte();
			} else if (length == 0x09) {
				// medium negative int
				value = -NEG_MAX_ONE_BYTE_VALUE - 1;
				value -= (readUnsignedByte() << 8);
				value -= readUnsignedByte();
			} else if (length == 0x0a) {
				// medium negative int (large)
				value = -NEG_MAX_TWO_BYTE_VALUE - 1;
				value -= (readUnsignedByte() << 16);
				value -= (readUnsignedByte() << 8);
				value -= readUnsignedByte();
			} else if (length == 0x0b) {
				// large negative int
				value = -NEG_MAX_THREE_BYTE_VALUE - 1;
				value -= (readUnsignedByte() << 24);
				value -= (readUnsignedByte() << 16);
				value -= (readUnsignedByte() << 8);
				value -= readUnsignedByte();
			} else {
				throw new IOException("overflow reading compressed integer - length = " + length); //$NON-NLS-1$
			}
		}

		return value;
	}


	public int readCompactInt()
			throws IOException
	{
		int length = readUnsignedByte();
		// Bytes below 16 are codes for the longer forms. Codes 0x04 to 0x07 and 0x0c to 0x0f throw
		// in decodeCompactInt.
		if (length >= 0x10) {
			return (length - INLINE_OFFSET);
		} else {
			return decodeCompactInt(length);
		}
	}


	public long readRawLong()
			throws IOException
	{
		readFully(byteBuffer, 0, 8);

		// Only the first byte is left unmasked, so its sign extension carries the sign of the
		// result. The other seven are masked to 0 to 255.
		long value = ((long) byteBuffer[0]) << 56;
		value += ((long) (byteBuffer[1] & 0xff)) << 48;
		value += ((long) (byteBuffer[2] & 0xff)) << 40;
		value += ((long) (byteBuffer[3] & 0xff)) << 32;
		value += ((long) (byteBuffer[4] & 0xff)) << 24;
		value += (byteBuffer[5] & 0xff) << 16;
		value += (byteBuffer[6] & 0xff) << 8;
		value += (byteBuffer[7] & 0xff);

		return value;
	}


	public long readCompactLong()
			throws IOException
	{
		int length = readUnsignedByte();
		int bytesToRead;
		long value = 0;
		if (length >= 0x10) {
			return (long) (length - INLINE_OFFSET);
		} else if (length <= 0x02 || (length >= 0x08 && length <= 0x0a)) {
			// Only codes whose value always fits an int are sent here. Codes 0x03 and 0x0b are
			// handled by the long branches below instead.
			return decodeCompactInt(length);

		} else if (length <= 0x07) {
			// Codes 0x03 to 0x07 read 4 to 8 bytes.
			bytesToRead = length + 0x01; // 4 through 8 bytes

			readFully(byteBuffer, 0, bytesToRead);
			// The last four bytes are assembled first. The signed start byte does no harm, because
			// the result is masked to 32 unsigned bits below.
			value = byteBuffer[bytesToRead - 4];
			for (int t = bytesToRead - 3; t < bytesToRead; ++t) {
				value = (value << 8) + (byteBuffer[t] & 0xff);
			}

			// get the value of the last 4 bytes as an unsigned int
			long intValue = value & 0x00000000ffffffffL;

			// For example, code 0x03 with bytes 00 00 00 01 gives 1 + 16843244 + 1 = 16843246.
			if (bytesToRead == 0x04) {
				value = intValue + MAX_THREE_BYTE_VALUE + 1;
			} else {
				// With 5 to 8 bytes, the leading bytes form a prefix shifted above the low 32
				// bits, and the LONG_LIMITS base plus one is added. For example, code 0x04 with
				// five zero bytes gives 4311810540 + 1 = 4311810541.
				value = (byteBuffer[0] & 0xff);
				for (int t = 1; t <= bytesToRead - 5; ++t) {
					value = (value << 8) + (byteBuffer[t] & 0xff);
				}

				// make prefix a long
				value = (value << 32) + LONG_LIMITS[bytesToRead - 5] + 1;

				// add prefix to intValue
				value += intValue;
			}

		} else {
			// 11 through 15
			bytesToRead = length - 7;

			// Codes 0x0b to 0x0f read 4 to 8 bytes and subtract from the negative bases in the
			// same way.
			readFully(byteBuffer, 0, bytesToRead);
			value = byteBuffer[bytesToRead - 4];
			for (int t = bytesToRead - 3; t < bytesToRead; ++t) {
				value = (value << 8) + (byteBuffer[t] & 0xff);
			}

			// get the value of the last 4 bytes as an unsigned int
			long intValue = value & 0x00000000ffffffffL;

			// For example, code 0x0b with four zero bytes gives -16843011 - 1 = -16843012.
			if (bytesToRead == 0x04) {
				// 11
				value = -NEG_MAX_THREE_BYTE_VALUE - 1 - intValue;
			} else {
				// 12-15
				value = (byteBuffer[0] & 0xff);
				for (int t = 1; t <= bytesToRead - 5; ++t) {
					value = (value << 8) + (byteBuffer[t] & 0xff);
				}

				// make prefix a long
				long prefix = -NEG_LONG_LIMITS[bytesToRead - 5] - 1;
				value = prefix - (value << 32) - intValue;
			}
		}

		return value;
	}


	public double readDouble()
			throws IOException
	{
		return Double.longBitsToDouble(readRawLong());
	}


	public float readFloat()
			throws IOException
	{
		int value = readInt();
		return Float.intBitsToFloat(value);
	}


	/**
	 * Reads a string from the byte stream.
	 * 
	 * A <code>length</code> of 0xffffffff (-1) represents a null string.
	 * 
	 * @param length The byte length of the string.
	 * @return The string instance or null.
	 */
	public String readStringOfLength(int length)
			throws IOException, UtilException
	{
		// -1 marks null, and 0 returns an empty string without touching the stream.
		if (length == -1) {
			return null;
		}
		if (length == 0) {
			return ""; //$NON-NLS-1$
		}
		if (length < 0) {
			throw new IOException("invalid string length: " + length); //$NON-NLS-1$
		}

		readIntoByteBuffer(length);

		// Sized for the codec's worst case. When the buffer grows, the size rounds up to a
		// multiple of 1024, so 40000 becomes 40960.
		int len = length * codec.getMaxCharsPerByte();
		if (charBuffer.length < len) {
			charBuffer = new char[(len + 0x03ff) & ~0x03ff];
		}

		// The bytes sit at the start of byteBuffer, where readIntoByteBuffer placed them.
		int charsRead = codec.decode(byteBuffer, 0, length, charBuffer, 0);

		return new String(charBuffer, 0, charsRead);
	}


	/*
	 * Reads length bytes into byteBuffer, enlarging it only as the data arrives.
	 */
	private void readIntoByteBuffer(int length)
			throws IOException
	{
		int total = 0;
		while (total < length) {
			// Grows only once the buffer is full and bytes are still due, doubling each time but
			// never beyond length. For 100000 bytes and a 32768 buffer, it grows to 65536 and then
			// to 100000.
			if (total == byteBuffer.length) {
				int newSize = (int) Math.min((long) length, (long) byteBuffer.length * 2);
				byteBuffer = Arrays.copyOf(byteBuffer, newSize);
			}
			// Reads up to the end of the buffer or the end of the string, whichever comes first.
			int chunk = Math.min(byteBuffer.length, length) - total;
			readFully(byteBuffer, total, chunk);
			total += chunk;
		}
	}


	public String readString()
			throws IOException
	{
		try {
			// A length byte of 18 decodes to -1 and yields null.
			int length = readCompactInt();
			return readStringOfLength(length);
		} catch (UtilException e) {
			// Only the message is kept. The UtilException is not attached as the cause.
			throw new IOException(e.getMessage());
		}
	}


	public void readFully(byte[] buffer, int offset, int length)
			throws IOException
	{
		int total = 0;

		while (total < length) {
			// The local bytesRead shadows the field, which is updated explicitly below. Reaching
			// end of stream before length bytes arrive throws EOFException.
			int bytesRead = inputStream.read(buffer, offset + total, length - total);
			if (bytesRead < 0) {
				throw new EOFException();
			}

			total += bytesRead;
			this.bytesRead += bytesRead;
		}
	}
	
	public int read(byte[] buffer, int offset, int length)
			throws IOException
	{
		int result = inputStream.read(buffer, offset, length);
		// Leaves the count unchanged when the read returns -1 at end of stream or returns 0.
		if (result > 0) {
			bytesRead += result;
		}
		
		return result;
	}


	/**
	 * @see com.ellefen.cloud.message.MessageInput#close()
	 */
	public void close()
			throws IOException
	{
		inputStream.close();
		// Later reads fail until setInputStream supplies a new stream.
		inputStream = null;
	}


	/**
	 * @see com.ellefen.cloud.message.MessageInput#getCodec()
	 */
	public UtilTransliterator getCodec()
	{
		return codec;
	}


	/**
	 * @see com.ellefen.cloud.message.MessageInput#getBytesRead()
	 */
	public int getBytesRead()
	{
		return bytesRead;
	}


	public InputStream getInputStream()
	{
		return inputStream;
	}

}
