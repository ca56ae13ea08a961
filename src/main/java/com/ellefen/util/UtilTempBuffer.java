/*
 * Declares a byte buffer addressed by long offsets. It can be written one byte at a time, from an
 * array or from a data provider, read the same ways or as streams, truncated, and asked for its
 * size.
 */
package com.ellefen.util;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A temporary byte buffer addressed by offset.
 */
public interface UtilTempBuffer
{
    public int write(long tboffset, byte b) throws UtilException;

    public int write(long tboffset, byte[] buffer, int boffset, int length) throws UtilException;

    public int write(UtilDataProvider inputValue) throws UtilException;

    public byte read(long tboffset) throws UtilException;

    public int read(long tboffset, byte[] buffer, int boffset, int length) throws UtilException;

    public InputStream getInputStream();

    public OutputStream getOutputStream();

    public void truncate() throws UtilException;

    public long getSize();
}
