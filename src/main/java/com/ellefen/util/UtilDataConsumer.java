/*
 * Declares a byte sink that collects bytes one at a time or from an array slice, can move its
 * write position, and passes on what it collected when send is called.
 */
package com.ellefen.util;

/**
 * A sink of bytes; send() passes on what was put.
 */
public interface UtilDataConsumer
{
    public void putByte(byte data) throws UtilException;

    public void putArrayOfBytes(byte[] data, int offset, int length) throws UtilException;

    public void send() throws UtilException;

    public int getPosition() throws UtilException;

    public void setPosition(int position) throws UtilException;
}
