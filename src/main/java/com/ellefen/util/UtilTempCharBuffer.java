package com.ellefen.util;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Char-addressed temp buffer: every startPos, length and size counts chars, not bytes. Write calls
 * return a count whose sign shows whether everything fit, so callers advance by its magnitude and
 * treat a negative value as a partial write. getSize() is the logical size set by the truncate
 * variants, and truncate(true) leaves it unchanged. writeAndDecodeBytes and readAndEncodeBytes
 * report progress through counts. The caller must pass at least two elements and read both
 * entries, because bytes consumed and chars produced differ for multi-byte encodings.
 */
public interface UtilTempCharBuffer {

    /**
     * Interface fields are implicitly public static final, so every implementing class shares this
     * constant.
     */
    String footprint = "$Revision$";

    /*
     * Writes a single char at the specified position.
     *
     * @param startPos       the char position to write the data
     * @param b              the char to be written
     *
     * @return the number of bytes written; if all bytes could not be written due to space constraints,
     *         the value returns a negative value.
     *
     * Throws UtilException if the writing cannot be completed.
     */
    public int write(long startPos, char b) throws UtilException;

    /*
     * Writes an array of chars to the buffer starting at the position specified by a long integer.
     * This is equivalent to calling write(offset, data, 0, data.length).
     *
     * @param startPos the char position to write the data
     * @param data     the char array with the data
     *
     * @return the number of chars written; if all chars could not be written due to space constraints,
     *         the value returns a negative value.
     *
     * Throws UtilException if the writing cannot be completed.
     */
    public int write(long startPos, char[] data) throws UtilException;

    /*
     * Writes a portion of an array of chars to the the buffer starting at the position specified by a long integer.
     *
     * @param startPos the char position to write the data
     * @param data     the char array with the data
     * @param startInd data[startInd] will be the first char written from the data array
     * @param length   the number of chars to write
     *
     * @return the number of chars written; if all chars could not be written due to space constraints,
     *         the value returns a negative value.
     *
     * Throws UtilException if the writing cannot be completed.
     */
    public int write(long startPos, char[] data, int startInd, int length) throws UtilException;

    /*
     * Read the char at the specified position.
     *
     * @return the char read; if the the entire buffer could not be read, the remaining space of the buffer is filled with zeros.
     *
     * Throws UtilException if the reading cannot be completed.
     */
    public char read(long startPos) throws UtilException;

    /*
     * Reads chars from the buffer into a new char array.
     *
     * @param startPos The char position where the data will be read from
     * @param length the number of chars to read
     *
     * @return the data read; if the entire buffer could not be read, the remaining space of the buffer is filled with zeros.
     *
     * Throws UtilException if the reading cannot be completed.
     */
    public char[] read(long startPos, int length) throws UtilException;

    /*
     * Read chars from the buffer into the char array specified.
     *
     * @param startPos The char position where the data will be read from
     * @param data   The array to read the data into
     * @param startInd The start index of the data array where the data will be written
     * @param length The number of chars to read
     *
     * @return the number of chars read; if the the entire buffer could not be read, an exception is thrown.
     *
     * Throws UtilException if the reading cannot be completed.
     */
    public int read(long startPos, char[] data, int startInd, int length) throws UtilException;

    /**
     * Returns an input stream for reading chars from the buffer.
     *
     * @return an input stream
     */
    public InputStream getInputStream();

    /**
     * Returns an output stream for writing chars to the buffer.
     *
     * @return an output stream
     */
    public OutputStream getOutputStream();

    /*
     * Truncate the buffer to contain only the data that has been written into it.
     *
     * Throws UtilException if the truncate cannot be completed.
     */
    public void truncate() throws UtilException;

    /*
     * Truncate the buffer to contain <code>size</code> char.
     *
     * Throws UtilException if the truncate cannot be completed.
     */
    public void truncate(long size) throws UtilException;

    /*
     * Set the buffer end-of-file marker. If useEOF is false, the logical size will be set
     * to the current max write position. If useEOF is true, the logical size will not be changed.
     *
     * Throws UtilException if the truncate cannot be completed.
     */
    public void truncate(boolean useEOF) throws UtilException;

    /*
     * Return the logical size of the buffer.
     */
    public long getSize();

    /*
     * Decode bytes in b and write the resulting chars to the temp buffer
     * starting at specified offset.  Use decoder for the decoding.
     *
     * int[] counts.length should be 2.  Counts[0] contains the number of bytes
     * consumed and Counts[1] containts the number of chars added to the temp buffer.
     */

    public int writeAndDecodeBytes(long startPos, byte[] b, int startInd, int length,
									UtilDecoder tmpDecoder, int[] counts)
									throws UtilException;

    /*
     * Read bytes from the temp buffer starting at offset and encode
     * them into b.  Use encoder for the encoding.
     *
     * int[] counts.length should be 2.  Counts[0] contains the number of
     * chars read from temp buffer and Count[1] the number of bytes written b.
     */
    public int readAndEncodeBytes(long startPos, byte[] b, int startInd, int length,
									UtilEncoder tmpEncoder, int[] counts)
									throws UtilException;

   }
