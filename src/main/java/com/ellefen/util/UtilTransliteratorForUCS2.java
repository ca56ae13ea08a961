/*
 * Converts between chars and UCS2 bytes by supplying UTF-16BE coders to
 * UtilTransliteratorUsingCoders, with every char fixed at two bytes.
 */
package com.ellefen.util;

import java.io.InputStream;

/**
 * UCS2 charset transliteration code. Each char is two bytes, high byte first; surrogate pairs
 * pass through as two chars.
 */
public class UtilTransliteratorForUCS2 extends UtilTransliteratorUsingCoders
{
    static private String footprint = "$Revision$";

    public UtilTransliteratorForUCS2()
    {
        // Both sizes are set first because setDefaultCacheSize sizes the caches from them.
        minBytesPerChar = 2;
        maxBytesPerChar = 2;
        setDefaultCacheSize();
    }

    /**
     * The source already is a UCS2 byte stream, so it is returned as is.
     */
    public InputStream decodeAsUCS2ByteStream(InputStream input, int byteLength) throws UtilException
    {
        return input;
    }

    protected UtilDecoder createDecoder() throws UtilException
    {
        // Big-endian coders match the high-byte-first layout of UCS2.
        return new UtilUTF16BEDecoder();
    }

    protected UtilEncoder createEncoder() throws UtilException
    {
        return new UtilUTF16BEEncoder();
    }
}
