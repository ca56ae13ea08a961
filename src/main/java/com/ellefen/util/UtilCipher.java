/*
 * Declares a symmetric cipher that works on whole arrays, array slices and streams. The slice
 * forms write the count of valid output bytes into actualLength[0], because the returned array may
 * be longer than the result. The Cached forms may work in the array given to setCache. The stream
 * forms read streamLen bytes and return an int count.
 */
package com.ellefen.util;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A symmetric cipher. The Cached forms work in the array given to setCache where it is big enough.
 */
public interface UtilCipher
{
    public byte[] encrypt(byte[] data) throws UtilException;

    public byte[] encrypt(byte[] data, int offset, int length, int[] actualLength) throws UtilException;

    public byte[] encryptCached(byte[] data, int offset, int length, int[] actualLength) throws UtilException;

    public byte[] decrypt(byte[] data) throws UtilException;

    public byte[] decrypt(byte[] data, int offset, int length, int[] actualLength) throws UtilException;

    public byte[] decryptCached(byte[] data, int offset, int length, int[] actualLength) throws UtilException;

    public int encrypt(InputStream in, int streamLen, OutputStream out) throws UtilException;

    public int decrypt(InputStream in, int streamLen, OutputStream out) throws UtilException;

    public void setCache(byte[] cacheArg);
}
