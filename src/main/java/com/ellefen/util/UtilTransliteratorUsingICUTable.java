/*
 * Reads a code page's table file once and keeps it in a static cache shared by all instances for
 * that page. From the file it builds the decoding tables (one char per single-byte value, or 256
 * chars per lead byte) and a reverse table giving a code for each of the 65536 chars. The
 * constructor fetches or builds the tables under the cache lock. createDecoder and createEncoder
 * then hand the shared arrays to a new decoder or encoder, and decodeAsUCS2ByteStream turns the
 * decoding Reader into a stream of two bytes per char.
 */
package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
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
public class UtilTransliteratorUsingICUTable extends UtilTransliteratorUsingCoders
{
    private static String footprint = "$Revision$";

    /**
     * Maps a code page name to its Tables, and entries are never removed. The arrays in them are
     * shared by every decoder and encoder made for that page, so nothing may change them after
     * readTables returns.
     */
    private static HashMap tableCache = new HashMap();

    private Tables tables;
    private boolean isCp300;

    public UtilTransliteratorUsingICUTable(String codepage) throws UtilException
    {
        // Lookup, read and put happen under one lock, so two threads asking for a new page read
        // its file only once. While a file is being read, lookups for every other page wait.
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
        minBytesPerChar = 1;
        maxBytesPerChar = tables.maxBytesPerChar;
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
        // A missing resource reported as null fails with the same error as one that could not be
        // opened.
        if (in == null)
        {
            throw new UtilException(1005, codepage);
        }

        Tables t = new Tables();
        try
        {
            // For a lead byte i the primary entry stays 0 and secondary[i] holds its chars; a null
            // secondary entry marks a single-byte value.
            t.primary = new int[256];
            t.secondary = new int[256][];
            for (int i = 0; i < 256; i++)
            {
                // Any kind other than 0 is taken as a lead byte. A table with only single-byte
                // values is 256 times 3 bytes plus the 4 trailing bytes, 772 in all; each lead
                // byte takes 513 bytes instead of 3.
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
            // Read before any call to map, since map skips chars equal to it.
            t.substitutionChar = (char) readChar(in);
            int substitutionCode = readChar(in);
            // A byte after the substitution code makes the table invalid, just like a table that
            // is cut short.
            if (in.read() != -1)
            {
                throw new IOException();
            }

            // Single-byte values come first, so a char that has both forms encodes to one byte; a
            // char with several codes of the same length takes the lowest.
            t.unicodeToCharset = new int[65536];
            // -1 marks chars with no code yet, so the first code found for a char wins. readChar
            // yields 0 to 65535, so no -1 remains after the fill below.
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
                        // A double-byte code is lead byte times 256 plus trail byte: lead 0x81
                        // with trail 0x40 gives 0x8140.
                        map(t, t.secondary[i][j], (i << 8) | j);
                    }
                }
            }
            for (int c = 0; c < 65536; c++)
            {
                if (t.unicodeToCharset[c] == -1)
                {
                    // Chars the page cannot represent, and the substitution char itself, encode to
                    // the substitution code.
                    t.unicodeToCharset[c] = substitutionCode;
                }
            }
        }
        catch (IOException ioe)
        {
            // A short read or trailing bytes end as error 1008 for the page, and the cache gets no
            // entry for it.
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
        // Chars equal to the substitution char stay unmapped, because in the table that char
        // stands for undefined values, not for a code.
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
        // Java evaluates the left operand first, so the first byte read is the high one: bytes
        // 0x30 then 0x42 give 0x3042.
        return (readByte(in) << 8) | readByte(in);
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
                // The char buffer is kept between calls and replaced only when a larger request
                // comes.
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
        // Each call makes a new decoder over the cached arrays; isCp300 is the only per-instance
        // setting it gets.
        return new UtilICUTableDecoder(tables.primary, tables.secondary, tables.substitutionChar, isCp300);
    }

    protected UtilEncoder createEncoder() throws UtilException
    {
        // The reverse table already holds the substitution code for every unmapped char, so the
        // encoder needs nothing else.
        return new UtilICUTableEncoder(tables.unicodeToCharset);
    }

    /**
     * The tables of one code page, shared by every transliterator for it.
     */
    private static class Tables
    {
        int[] primary;
        /**
         * secondary[lead][trail] is the char of a two-byte value; the entry is null for
         * single-byte values.
         */
        int[][] secondary;
        /**
         * Indexed by char value: single-byte values give codes 0 to 255, and two-byte values give
         * lead times 256 plus trail.
         */
        int[] unicodeToCharset;
        char substitutionChar;
        int maxBytesPerChar = 1;
    }
}
