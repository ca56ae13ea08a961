package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.security.PrivilegedActionException;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Transliterator for single- and double-byte charsets read from a code-page table (.t file)
 * beside UtilResourceLocator. The table holds, for each byte value 0 to 255, a kind byte: 0 for a
 * single-byte value followed by its char, 1 for a lead byte followed by the 256 chars of its trail
 * bytes. Then come the substitution char, which stands in the table for undefined values, and the
 * substitution code that unmappable chars encode to (one byte when it is 0xFF or less). Chars are
 * two bytes, high byte first; the table ends there.
 */
public class UtilTransliteratorUsingICUTable extends UtilTransliterator
{
    private static String footprint = "$Revision$";

    private static HashMap tableCache = new HashMap();

    private Tables tables;
    private boolean isCp300;

    private InputStream sourceStream;

    public UtilTransliteratorUsingICUTable(String codepage) throws UtilException
    {
        synchronized (tableCache)
        {
            tables = (Tables) tableCache.get(codepage);
            if (tables == null)
            {
                tables = readTables(codepage);
                tableCache.put(codepage, tables);
            }
        }
        // Cp300 writes a trailing 0 after each single-byte value.
        isCp300 = codepage.startsWith("Cp300");
        setDefaultCacheSize();
    }

    private static Tables readTables(String codepage) throws UtilException
    {
        InputStream in;
        try
        {
            in = new UtilResource(UtilResourceLocator.class, codepage).openStream();
        }
        catch (PrivilegedActionException pe)
        {
            throw new UtilException(1005, codepage);
        }
        if (in == null)
        {
            throw new UtilException(1005, codepage);
        }

        Tables t = new Tables();
        try
        {
            t.primary = new int[256];
            t.secondary = new int[256][];
            for (int i = 0; i < 256; i++)
            {
                int kind = readByte(in);
                if (kind == 0)
                {
                    t.primary[i] = readChar(in);
                }
                else
                {
                    t.secondary[i] = new int[256];
                    for (int j = 0; j < 256; j++)
                    {
                        t.secondary[i][j] = readChar(in);
                    }
                    t.maxBytesPerChar = 2;
                }
            }
            t.substitutionChar = (char) readChar(in);
            int substitutionCode = readChar(in);
            if (in.read() != -1)
            {
                throw new IOException();
            }

            // Single-byte values come first, so a char that has both forms encodes to one byte; a
            // char with several codes of the same length takes the lowest.
            t.unicodeToCharset = new int[65536];
            Arrays.fill(t.unicodeToCharset, -1);
            for (int i = 0; i < 256; i++)
            {
                if (t.secondary[i] == null)
                {
                    map(t, t.primary[i], i);
                }
            }
            for (int i = 0; i < 256; i++)
            {
                if (t.secondary[i] != null)
                {
                    for (int j = 0; j < 256; j++)
                    {
                        map(t, t.secondary[i][j], (i << 8) | j);
                    }
                }
            }
            for (int c = 0; c < 65536; c++)
            {
                if (t.unicodeToCharset[c] == -1)
                {
                    t.unicodeToCharset[c] = substitutionCode;
                }
            }
        }
        catch (IOException ioe)
        {
            throw new UtilException(1008, codepage);
        }
        finally
        {
            try { in.close(); } catch (IOException e) { }
        }
        return t;
    }

    private static void map(Tables t, int c, int code)
    {
        if (c != t.substitutionChar && t.unicodeToCharset[c] == -1)
        {
            t.unicodeToCharset[c] = code;
        }
    }

    private static int readByte(InputStream in) throws IOException
    {
        int b = in.read();
        if (b == -1)
        {
            throw new IOException();
        }
        return b;
    }

    private static int readChar(InputStream in) throws IOException
    {
        return (readByte(in) << 8) | readByte(in);
    }

    public boolean isFixedBytesPerChar()
    {
        return tables.maxBytesPerChar == 1;
    }

    public int getMaxBytesPerChar()
    {
        return tables.maxBytesPerChar;
    }

    public int getMaxCharsPerByte()
    {
        return 1;
    }

    public byte[] encode(String string) throws UtilException
    {
        int[] length = new int[1];
        byte[] result = encode(string, length);
        return UtilByteArray.duplicate(result, length[0]);
    }

    public byte[] encode(char[] chars, int offset, int count) throws UtilException
    {
        setCacheSize(count);
        int j = encode(chars, offset, count, bytesCache, 0);
        return UtilByteArray.duplicate(bytesCache, j);
    }

    /**
     * The caller must leave room for getMaxBytesPerChar() bytes per char.
     */
    public int encode(char[] chars, int offset, int count, byte[] bytes, int bytesOffset) throws UtilException
    {
        UtilEncoder encoder = getEncoder();
        try
        {
            return encoder.encode(chars, offset, count, bytes, bytesOffset, count * tables.maxBytesPerChar, true);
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
     * A lead byte without its trail byte at the end throws when allowExceptionForInvalidEncodedData
     * is set and becomes the substitution char otherwise.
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
                if (bytes == null || bytes.length < count)
                {
                    bytes = new byte[count];
                }
                try
                {
                    // A read that ends in a lead byte holds it in the decoder; a read of that byte
                    // alone decodes to no char.
                    while (true)
                    {
                        int read = in.read(bytes, 0, count);
                        if (read == -1)
                        {
                            // A lead byte still held at the end is an incomplete char.
                            decoder.decode(bytes, 0, 0, chars, offset, 0, true);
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
     * Emits each decoded char as two bytes, high byte first.
     */
    public InputStream decodeAsUCS2ByteStream(InputStream input, int byteLength) throws UtilException
    {
        final Reader reader = decodeAsReader(input);

        return new InputStream()
        {
            private char[] chars;

            public int read() throws IOException
            {
                throw new IOException("Single byte reads are not supported by this InputStream derivative");
            }

            public int read(byte[] bytes, int offset, int count) throws IOException
            {
                // Whole chars only, so the request is rounded down to an even count.
                count &= ~1;
                if (count == 0)
                {
                    return 0;
                }
                if (chars == null || chars.length < count / 2)
                {
                    chars = new char[count / 2];
                }
                int read = reader.read(chars, 0, count / 2);
                if (read <= 0)
                {
                    return read;
                }
                for (int i = 0; i < read; i++)
                {
                    bytes[offset++] = (byte)(chars[i] >> 8);
                    bytes[offset++] = (byte)chars[i];
                }
                return read * 2;
            }

            public void close() throws IOException
            {
                reader.close();
            }
        };
    }

    protected UtilDecoder createDecoder() throws UtilException
    {
        return new UtilICUTableDecoder(tables.primary, tables.secondary, tables.substitutionChar, isCp300);
    }

    protected UtilEncoder createEncoder() throws UtilException
    {
        return new UtilICUTableEncoder(tables.unicodeToCharset);
    }

    /**
     * The tables of one code page, shared by every transliterator for it.
     */
    private static class Tables
    {
        int[] primary;
        int[][] secondary;
        int[] unicodeToCharset;
        char substitutionChar;
        int maxBytesPerChar = 1;
    }
}
