/*
 * Declares a byte source read one reply at a time: receive starts a reply, getByte and
 * getArrayOfBytes read from it, and empty drops whatever is left of it.
 */
package com.ellefen.util;

/**
 * A source of bytes, read one byte or one array at a time.
 */
public interface UtilDataProvider
{
    public byte getByte() throws UtilException;

    /**
     * Returns the number of bytes copied into the array.
     */
    public int getArrayOfBytes(byte[] returnArray, int offset, int length) throws UtilException;

    /**
     * Discards what is left of the current reply.
     */
    public void empty() throws UtilException;

    /**
     * Starts reading the next reply.
     */
    public void receive() throws UtilException;

    public boolean moreUnbufferedDataToReturn();

    public void reset();
}
