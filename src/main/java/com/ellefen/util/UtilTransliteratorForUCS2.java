package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

/**
 * UCS2 charset transliteration code. Each char is two bytes, high byte first; surrogate pairs
 * pass through as two chars.
 */
public class UtilTransliteratorForUCS2 extends UtilTransliterator
{
    static private String footprint = "$Revision$";

    private int[] resultLength;

    //
    // source of the reader returned by decodeAsReader; handed to the reader when it is created.
    //
    private InputStream sourceStream;

    public UtilTransliteratorForUCS2()
    {
        setDefaultCacheSize();
    }

    public boolean isFixedBytesPerChar()
    {
        return true;
    }

    public int getMaxBytesPerChar()
    {
        return 2;
    }

    /**
     * Two bytes give one char.
     */
    public int getMaxCharsPerByte()
    {
        return 1;
    }

    public byte[] encode(String string) throws UtilException
    {
        if (resultLength == null)
        {
            resultLength = new int[1];
        }

        // The result is the shared cache, so only resultLength[0] bytes are taken.
        byte[] result = encode(string, resultLength);
        return UtilByteArray.duplicate(result, resultLength[0]);
    }

    public byte[] encode(char[] chars, int offset, int count) throws UtilException
    {
        setCacheSize(count);
        int j = encode(chars, offset, count, bytesCache, 0);
        return UtilByteArray.duplicate(bytesCache, j);
    }

    /**
     * The caller must leave room for two bytes per char.
     */
    public int encode(char[] chars, int offset, int count, byte[] bytes, int bytesOffset) throws UtilException
    {
        UtilEncoder encoder = getEncoder();
        try
        {
            return encoder.encode(chars, offset, count, bytes, bytesOffset, count * 2, true);
        }
        finally
        {
            releaseEncoder(encoder);
        }
    }

    public int encode(String string, byte[] bytes, int bytesOffset) throws UtilException
    {
        int count = string.length();
        setCharsCacheSize(count);
        string.getChars(0, count, charsCache, 0);
        return encode(charsCache, 0, count, bytes, bytesOffset);
    }

    public byte[] encode(String string, int[] resultLength) throws UtilException
    {
        int count = string.length();
        setCacheSize(count);
        string.getChars(0, count, charsCache, 0);
        resultLength[0] = encode(charsCache, 0, count, bytesCache, 0);
        return bytesCache;
    }

    /**
     * Each source byte is taken as the char of the same value (ISO-8859-1 style).
     */
    public void encode(InputStream input, int inputLength, OutputStream output) throws UtilException
    {
        setCacheSize(streamChunkSize);
        try
        {
            while (inputLength > 0)
            {
                int read = input.read(bytesCache, 0, Math.min(inputLength, streamChunkSize));
                if (read == -1)
                {
                    throw new UtilException(1002);
                }
                for (int i = 0; i < read; i++)
                {
                    charsCache[i] = (char)(bytesCache[i] & 0xFF);
                }
                output.write(bytesCache, 0, encode(charsCache, 0, read, bytesCache, 0));
                inputLength -= read;
            }
        }
        catch (IOException ioe)
        {
            throw UtilException.createTransliterationFailedException(ioe.getMessage());
        }
    }

    public void encode(Reader input, int inputLength, OutputStream output) throws UtilException
    {
        setCacheSize(streamChunkSize);
        try
        {
            while (inputLength > 0)
            {
                int read = input.read(charsCache, 0, Math.min(inputLength, streamChunkSize));
                if (read == -1)
                {
                    throw new UtilException(1002);
                }
                output.write(bytesCache, 0, encode(charsCache, 0, read, bytesCache, 0));
                inputLength -= read;
            }
        }
        catch (IOException ioe)
        {
            throw UtilException.createTransliterationFailedException(ioe.getMessage());
        }
    }

    public String decode(byte[] bytes, int offset, int count) throws UtilException
    {
        if (count == 0)
        {
            return EMPTY_STRING;
        }
        setCacheSize(count);
        int chars = decode(bytes, offset, count, charsCache, 0);
        return new String(charsCache, 0, chars);
    }

    /**
     * An odd last byte throws when allowExceptionForInvalidEncodedData is set and becomes '?'
     * otherwise.
     */
    public int decode(byte[] bytes, int offset, int count, char[] chars, int charsOffset) throws UtilException
    {
        UtilDecoder decoder = getDecoder();
        try
        {
            return decoder.decode(bytes, offset, count, chars, charsOffset, chars.length - charsOffset, true);
        }
        finally
        {
            releaseDecoder(decoder);
        }
    }

    /**
     * The result is always finalLength chars, cut or padded with spaces.
     */
    public String decode(byte[] bytes, int offset, int count, int finalLength) throws UtilException
    {
        setCacheSize(Math.max(count, finalLength));
        int chars = decode(bytes, offset, count, charsCache, 0);
        for (int i = chars; i < finalLength; i++)
        {
            charsCache[i] = ' ';
        }
        return new String(charsCache, 0, finalLength);
    }

    public synchronized Reader decodeAsReader(InputStream input) throws UtilException
    {
        sourceStream = input;
        final UtilDecoder decoder = createDecoder();

        return new Reader()
        {
            private InputStream in = sourceStream;
            private byte[] bytes;

            public int read(char[] chars, int offset, int count) throws IOException
            {
                if (count == 0)
                {
                    return 0;
                }
                if (bytes == null || bytes.length < count * 2)
                {
                    bytes = new byte[count * 2];
                }
                try
                {
                    // A byte held by the decoder takes one place of the request; a read of one
                    // byte decodes to no char, and its byte is held.
                    while (true)
                    {
                        int read = in.read(bytes, 0, count * 2 - (decoder.hasState() ? 1 : 0));
                        if (read == -1)
                        {
                            // A byte still held at the end is an incomplete char.
                            decoder.decode(bytes, 0, 0, chars, offset, count, true);
                            return -1;
                        }
                        int decoded = decoder.decode(bytes, 0, read, chars, offset, count, false);
                        if (decoded > 0)
                        {
                            return decoded;
                        }
                    }
                }
                catch (UtilException e)
                {
                    throw e.createIOException();
                }
            }

            public void close() throws IOException
            {
                in.close();
            }
        };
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
        return new UtilUTF16BEDecoder();
    }

    protected UtilEncoder createEncoder() throws UtilException
    {
        return new UtilUTF16BEEncoder();
    }
}
