/*
 * Writes message data to an OutputStream in a compact binary form and counts the bytes it sends.
 * Fixed-width values go out big-endian. Compact ints and longs use a single byte for -3 to 236,
 * and otherwise a tag byte from 0 to 15 followed by an offset, so the tag alone gives the sign and
 * the length. Strings go out as a compact byte length, or -1 for null, followed by bytes from the
 * given encoder. setOutputStream must be called before any write; it resets the count, and close
 * flushes and releases the stream.
 */
package com.ellefen.cloud.message;

import com.ellefen.util.UtilException;
import com.ellefen.util.UtilStringFunctions;
import com.ellefen.util.UtilTransliterator;

import java.io.IOException;
import java.io.OutputStream;

public class StreamMessageWriter implements MessageOutput {

	/**
	 * Null until setOutputStream is called and again after close; each write goes straight to it,
	 * with no buffering here.
	 */
	private OutputStream out;
	private final UtilTransliterator encoder;
	/**
	 * Bytes written since the last setOutputStream, reported by getPosition; each write method
	 * adds exactly the number of bytes it sent.
	 */
	private int bytesWritten;

	// Constants for reading and writing packed data.
	public static final int SMALL_MAX = (127 + 128) - 19;		// 236
	/**
	 * One-byte range: a value v from -3 to 236 goes out as v + 19, which fills byte values 16 to
	 * 255 and leaves 0 to 15 free for tags.
	 */
	private static final int SMALL_MIN = -3;		// -3
	private static final int SMALL_BIAS = 19;
	/**
	 * Each MAX is the largest value its form reaches, and the next form stores the distance from
	 * one above it: 237 to 492 fit one byte after tag 0, 493 to 66028 fit two bytes after tag 1,
	 * and so on.
	 */
	private static final int MEDIUM1_MAX = 256 + SMALL_MAX;		// 492
	private static final int MEDIUM2_MAX = 65536 + MEDIUM1_MAX;	// 66028
	private static final int MEDIUM3_MAX = 16777216 + MEDIUM2_MAX;	// 16843244

	private static final long LONG4_MAX = 4294967296L + MEDIUM3_MAX;	// 4311810540
	private static final long LONG5_MAX = (1L << 40) + LONG4_MAX;	// 1103823438316
	private static final long LONG6_MAX = (1L << 48) + LONG5_MAX;		// 282578800148972
	private static final long LONG7_MAX = (1L << 56) + LONG6_MAX;	// 72340172838076908

	/**
	 * Negative bounds are the positive ones less 233, which is 236 positive one-byte values minus
	 * 3 negative ones, so magnitudes 4 to 259 fit one byte after tag 8.
	 */
	private static final int NEG_MEDIUM1_MAX = MEDIUM1_MAX - 233;		// 259
	private static final int NEG_MEDIUM2_MAX = MEDIUM2_MAX - 233;		// 65795
	private static final int NEG_MEDIUM3_MAX = MEDIUM3_MAX - 233;		// 16843011
	private static final long NEG_LONG4_MAX = LONG4_MAX - 233;		// 4311810307
	private static final long NEG_LONG5_MAX = LONG5_MAX - 233;		// 1103823438083
	private static final long NEG_LONG6_MAX = LONG6_MAX - 233;		// 282578800148739
	private static final long NEG_LONG7_MAX = LONG7_MAX - 233;		// 72340172838076675


	/**
	 * Scratch space for the multi-byte forms, the largest of which takes 9 bytes; it is shared by
	 * every call, so one writer must not be used from two threads at once.
	 */
	private byte[] buffer = new byte[16];

	public StreamMessageWriter(UtilTransliterator encoder) {
		this.encoder = encoder;
	}

	public void setOutputStream(OutputStream out) {
		// Resetting here makes getPosition count from the start of the new stream.
		this.bytesWritten = 0;
		this.out = out;
	}

	@Override
	public UtilTransliterator getCodec() {
		return encoder;
	}

	@Override
	public void writeBoolean(boolean value) throws IOException {
		out.write(value ? 1 : 0);
		bytesWritten += 1;
	}

	@Override
	public void writeShort(short s) throws IOException {
		// High byte first, so 0x1234 goes out as 0x12 and then 0x34.
		out.write((s >>> 8) & 0xff);	// Big-endian ordering.
		out.write((s >>> 0) & 0xff);
		bytesWritten += 2;
	}

	@Override
	public void writeRawInt(int integer) throws IOException {
		out.write((integer >>> 24) & 0xff);
		out.write((integer >>> 16) & 0xff);
		out.write((integer >>> 8) & 0xff);
		out.write((integer >>> 0) & 0xff);
		bytesWritten += 4;
	}

	@Override
	public void writeRawLong(long l) throws IOException {
		// Built in the scratch buffer so that the stream gets one 8-byte write instead of eight
		// single-byte writes.
		buffer[0] = (byte)(l >>> 56);
		buffer[1] = (byte)(l >>> 48);
		buffer[2] = (byte)(l >>> 40);
		buffer[3] = (byte)(l >>> 32);
		buffer[4] = (byte)(l >>> 24);
		buffer[5] = (byte)(l >>> 16);
		buffer[6] = (byte)(l >>> 8);
		buffer[7] = (byte)(l >>> 0);

		out.write(buffer, 0, 8);
		bytesWritten += 8;
	}

	@Override
	public void writeCompactLong(long l) throws IOException {
		long offset;

		// Smallest case.
		if (l >= SMALL_MIN && l <= SMALL_MAX) {
			// Same one-byte form as writeCompactInt; for example, 5 goes out as 24.
			out.write((int)l + SMALL_BIAS);
			bytesWritten += 1;
			return;
		}

		// Number fits in an int.
		if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
			// Any value in int range takes the int form, and tags 3 and 11 use the same offset
			// base in both methods, so the long forms only extend the int ones.
			writeCompactInt((int)l);
			return;
		}

		byte[] buffer = this.buffer;
		int offs;

		long pos;
		// Values reaching this point lie outside int range, so a positive one is at least
		// 2147483648 and always lands in the 4-byte case or a longer one.
		if ((pos = l) > 0) {
			// Positive number.
			if (pos <= LONG4_MAX) {
				// 4 Byte case.
				offset = pos - MEDIUM3_MAX - 1;
				buffer[0] = 3;
				buffer[1] = (byte)(offset >> 24);
				buffer[2] = (byte)(offset >> 16);
				buffer[3] = (byte)(offset >> 8);
				buffer[4] = (byte)offset;
				offs = 5;
			}
			else if (pos <= LONG5_MAX) {
				// 5 Byte case.
				offset = pos - LONG4_MAX - 1;
				// Example: 5000000000 is above LONG4_MAX, so its offset is 5000000000 - 4311810541
				// = 688189459, sent as tag 4 and five bytes, six bytes in all.
				buffer[0] = 4;
				buffer[1] = (byte)(offset >> 32);
				buffer[2] = (byte)(offset >> 24);
				buffer[3] = (byte)(offset >> 16);
				buffer[4] = (byte)(offset >> 8);
				buffer[5] = (byte)offset;
				offs = 6;
			}
			else if (pos <= LONG6_MAX) {
				// 6 Byte case.
				offset = pos - LONG5_MAX - 1;
				buffer[0] = 5;
				buffer[1] = (byte)(offset >> 40);
				buffer[2] = (byte)(offset >> 32);
				buffer[3] = (byte)(offset >> 24);
				buffer[4] = (byte)(offset >> 16);
				buffer[5] = (byte)(offset >> 8);
				buffer[6] = (byte)offset;
				offs = 7;
			}
			else if (pos <= LONG7_MAX) {
				// 7 Byte case.
				offset = pos - LONG6_MAX - 1;
				buffer[0] = 6;
				buffer[1] = (byte)(offset >> 48);
				buffer[2] = (byte)(offset >> 40);
				buffer[3] = (byte)(offset >> 32);
				buffer[4] = (byte)(offset >> 24);
				buffer[5] = (byte)(offset >> 16);
				buffer[6] = (byte)(offset >> 8);
				buffer[7] = (byte)offset;
				offs = 8;
			}
			else {
				// 8 Byte case.
				offset = pos - LONG7_MAX - 1;
				buffer[0] = 7;
				buffer[1] = (byte)(offset >> 56);
				buffer[2] = (byte)(offset >> 48);
				buffer[3] = (byte)(offset >> 40);
				buffer[4] = (byte)(offset >> 32);
				buffer[5] = (byte)(offset >> 24);
				buffer[6] = (byte)(offset >> 16);
				buffer[7] = (byte)(offset >> 8);
				buffer[8] = (byte)offset;
				offs = 9;
			}
		}
		else {
			// Negative number.
			if ((pos = -l) > 0 && pos <= NEG_LONG7_MAX) {
				// Magnitudes here are above 2147483648, so the shortest case is tag 11, the same
				// tag that writeCompactInt uses for its largest negatives.
				if (pos <= NEG_LONG4_MAX) {
					// 4 Byte case.
					offset = pos - NEG_MEDIUM3_MAX - 1;
					buffer[0] = 11;
					buffer[1] = (byte)(offset >> 24);
					buffer[2] = (byte)(offset >> 16);
					buffer[3] = (byte)(offset >> 8);
					buffer[4] = (byte)offset;
					offs = 5;
				}
				else if (pos <= NEG_LONG5_MAX) {
					// 5 Byte case.
					offset = pos - NEG_LONG4_MAX - 1;
					buffer[0] = 12;
					buffer[1] = (byte)(offset >> 32);
					buffer[2] = (byte)(offset >> 24);
					buffer[3] = (byte)(offset >> 16);
					buffer[4] = (byte)(offset >> 8);
					buffer[5] = (byte)offset;
					offs = 6;
				}
				else if (pos <= NEG_LONG6_MAX) {
					// 6 Byte case.
					offset = pos - NEG_LONG5_MAX - 1;
					buffer[0] = 13;
					buffer[1] = (byte)(offset >> 40);
					buffer[2] = (byte)(offset >> 32);
					buffer[3] = (byte)(offset >> 24);
					buffer[4] = (byte)(offset >> 16);
					buffer[5] = (byte)(offset >> 8);
					buffer[6] = (byte)offset;
					offs = 7;
				}
				else {
					// 7 Byte case.
					offset = pos - NEG_LONG6_MAX - 1;
					buffer[0] = 14;
					buffer[1] = (byte)(offset >> 48);
					buffer[2] = (byte)(offset >> 40);
					buffer[3] = (byte)(offset >> 32);
					buffer[4] = (byte)(offset >> 24);
					buffer[5] = (byte)(offset >> 16);
					buffer[6] = (byte)(offset >> 8);
					buffer[7] = (byte)offset;
					offs = 8;
				}
			}
			else {
				// 8 Byte case. It also takes the most negative number: negating Long.MIN_VALUE
				// overflows back to itself, and the offset wraps to the right unsigned value.
				offset = pos - NEG_LONG7_MAX - 1;
				buffer[0] = 15;
				buffer[1] = (byte)(offset >> 56);
				buffer[2] = (byte)(offset >> 48);
				buffer[3] = (byte)(offset >> 40);
				buffer[4] = (byte)(offset >> 32);
				buffer[5] = (byte)(offset >> 24);
				buffer[6] = (byte)(offset >> 16);
				buffer[7] = (byte)(offset >> 8);
				buffer[8] = (byte)offset;
				offs = 9;
			}
		}

		// Tag and offset bytes, 5 to 9 in all, go out in a single write.
		out.write(buffer, 0, offs);
		bytesWritten += offs;
	}

	@Override
	public void writeByte(byte b) throws IOException {
		out.write(b);
		bytesWritten += 1;
	}

	@Override
	public void writeIntValue(int ival) throws IOException {
		// OutputStream.write(int) sends only the low 8 bits, so this suits codes from 0 to 255;
		// 256 would go out as 0.
		out.write(ival);
		bytesWritten += 1;
	}

	@Override
	public void writeDouble(double d) throws IOException {
		// Raw IEEE 754 bits as 8 big-endian bytes; doubleToLongBits folds every NaN to one bit
		// pattern.
		long bits = Double.doubleToLongBits(d);
		writeRawLong(bits);
	}

	@Override
	public void writeFloat(float f) throws IOException {
		// Raw IEEE 754 bits as 4 big-endian bytes; floatToIntBits folds every NaN to one bit
		// pattern.
		int bits = Float.floatToIntBits(f);
		writeRawInt(bits);
	}

	@Override
	public void writeString(String string) throws IOException {

		if (string == null) {
			// Null and empty stay distinct in the output: null is -1, the single byte 18, and
			// empty is 0, the single byte 19.
			writeCompactInt(-1);
		}
		else {
			int count = string.length();
			if (count == 0) {
				writeCompactInt(0);
			}
			else {
				// Encode string into buffer.

				char[] chars = UtilStringFunctions.getCharArray(string);
				int offset = UtilStringFunctions.getCharArrayOffset(string);
				int i;

				// Sized for the encoder's worst case of getMaxBytesPerChar bytes for every char.
				int needed = count * encoder.getMaxBytesPerChar();

				byte[] bytes = encoder.getBytesCache(needed);

				try {
					// encode returns the number of bytes produced, which can be fewer than needed,
					// and that byte count, not the char count, becomes the length prefix.
					i = encoder.encode(chars, offset, count, bytes, 0);
				}
				catch (UtilException e) {
					// Only the message of the encoder's exception is kept; its type and cause are
					// not passed on.
					throw new IOException(e.getMessage());
				}

				writeCompactInt(i);
				out.write(bytes, 0, i);
				bytesWritten += i;
			}
		}
	}

	@Override
	public void writeBytes(byte[] buffer, int offset, int count) throws IOException {
		out.write(buffer, offset, count);
		bytesWritten += count;
	}

	@Override
	public void writeCompactInt(int i) throws IOException {
		int offset;

		// Smallest case.
		if (i >= SMALL_MIN && i <= SMALL_MAX) {
			out.write(i + SMALL_BIAS);
			bytesWritten += 1;
			return;
		}

		byte[] buffer = this.buffer;
		int offs;

		if (i > 0) {
			// Positive number.

			// Case where number is represented using 2 bytes.
			if (i <= MEDIUM1_MAX) {
				// Example: 300 is above 236, so it goes out as tag 0 followed by 300 - 237 = 63.
				buffer[0] = 0;
				buffer[1] = (byte)(i - SMALL_MAX - 1);
				offs = 2;
			}
			// Case where number is represented using 3 bytes.
			else if (i <= MEDIUM2_MAX) {
				// Example: 1000 gives an offset of 1000 - 493 = 507, sent as the bytes 1, 1, 251.
				offset = i - MEDIUM1_MAX - 1;
				buffer[0] = 1;
				buffer[1] = (byte)(offset >> 8);
				buffer[2] = (byte)offset;
				offs = 3;
			}
			// Case where number is represented using 4 bytes.
			else if (i <= MEDIUM3_MAX) {
				offset = i - MEDIUM2_MAX - 1;
				buffer[0] = 2;
				buffer[1] = (byte)(offset >> 16);
				buffer[2] = (byte)(offset >> 8);
				buffer[3] = (byte)offset;
				offs = 4;
			}
			// Case where number is represented using 5 bytes.
			else {
				// The largest int, 2147483647, gives an offset of 2130640402, which fits the 4
				// bytes as an unsigned value.
				offset = i - MEDIUM3_MAX - 1;
				buffer[0] = 3;
				buffer[1] = (byte)(offset >> 24);
				buffer[2] = (byte)(offset >> 16);
				buffer[3] = (byte)(offset >> 8);
				buffer[4] = (byte)offset;
				offs = 5;
			}
		}
		else {
			int neg;

			// Negative number.
			if ((neg = -i) > 0 && neg <= NEG_MEDIUM3_MAX) {
				// Case where number is represented using 2 bytes.
				if (neg <= NEG_MEDIUM1_MAX) {
					// Magnitudes start at 4 here because -3 to -1 took the one-byte form; -10 goes
					// out as 8, 6.
					buffer[0] = 8;
					buffer[1] = (byte)(neg - 4);
					offs = 2;
				}
				// Case where number is represented using 3 bytes.
				else if (neg <= NEG_MEDIUM2_MAX) {
					// Example: -300 has a magnitude of 300, giving 300 - 260 = 40, sent as 9, 0,
					// 40.
					int value = neg - NEG_MEDIUM1_MAX - 1;
					buffer[0] = 9;
					buffer[1] = (byte)(value >> 8);
					buffer[2] = (byte)value;
					offs = 3;
				}
				// Case where number is represented using 4 bytes.
				else {
					offset = neg - NEG_MEDIUM2_MAX - 1;
					buffer[0] = 10;
					buffer[1] = (byte)(offset >> 16);
					buffer[2] = (byte)(offset >> 8);
					buffer[3] = (byte)offset;
					offs = 4;
				}
			}
			// Case where number is represented using 5 bytes. It also takes the most negative
			// number: negating Integer.MIN_VALUE overflows to itself, and the offset wraps to the
			// right unsigned value.
			else {
				offset = neg - NEG_MEDIUM3_MAX - 1;
				buffer[0] = 11;
				buffer[1] = (byte)(offset >> 24);
				buffer[2] = (byte)(offset >> 16);
				buffer[3] = (byte)(offset >> 8);
				buffer[4] = (byte)offset;
				offs = 5;
			}
		}

		out.write(buffer, 0, offs);
		bytesWritten += offs;
	}

	@Override
	public void close() throws IOException {
		// Flushing first pushes out any buffered bytes before the close; out is then null, so
		// setOutputStream must be called before this writer is used again.
		out.flush();
		out.close();
		out = null;
	}

	@Override
	public OutputStream getOutputStream() {
		return out;
	}

	@Override
	public int getPosition() {
		return bytesWritten;
	}

	@Override
	public void beginSection() throws IOException {
		// Markers: writeByte(-2) sends byte 254, -1 sends 255 and -3 sends 253, while endGroup,
		// beginSubgroup and endSubgroup use compact ints and send 17, 18 and 16.
		writeByte((byte) -2);
	}

	@Override
	public void endSection() throws IOException {
		writeByte((byte) -1);
	}

	@Override
	public void beginGroup() throws IOException {
		writeByte((byte) -3);
	}

	@Override
	public void endGroup() throws IOException {
		writeCompactInt(-2);
	}

	@Override
	public void beginSubgroup() throws IOException {
		writeCompactInt(-1);
	}

	@Override
	public void endSubgroup() throws IOException {
		writeCompactInt(-3);
	}
}
