package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * This class converts a stream that gets its input from the Reader to an
 * inputstream that contains UCS-2 big-endian encoded characters
 * (high byte first).
 */
public class UtilCharacterReaderToUCS2InputStream extends InputStream
{
    private static String footprint = "$Revision$";
    private java.io.Reader reader;
    boolean hibyte;
    boolean markHibyte;
    int lastRead;
    int markLastRead;

    /**
     * Construct a UtilCharacterReaderToUCS2InputStream, which
     * returns the high byte of each character first.
     */
    public UtilCharacterReaderToUCS2InputStream(Reader reader)
    {
        hibyte = true;
        markHibyte = false;
        this.reader = reader;
    }

    public int available() throws IOException
    {
        // Only a pending low byte is counted. The reader is never asked how much it holds.
        return hibyte ? 0 : 1;
    }

    public synchronized void close() throws IOException
    {
        reader.close();
    }

    public synchronized void mark(int readlimit)
    {
        markHibyte = hibyte;
        markLastRead = lastRead;
        try 
        {
            reader.mark((readlimit + 1)/2); // byte limit to char limit, rounded up
        } catch (IOException e) { }
    }

    public boolean markSupported()
    {
        return reader.markSupported();
    }

    public synchronized int read() throws IOException
    {
        // Each char becomes two bytes, high byte first. For example, 'A' (0x0041) gives 0x00 and
        // then 0x41. End of stream is reported only on a char boundary.
        if (hibyte == true)
        {
            lastRead = reader.read();

            if (lastRead == -1)
                return -1;
            hibyte = false;
            return (int)((char)lastRead >> 8 & 0xFF); //Upper byte
        } else
        {
            hibyte = true;
            return (int)((char)lastRead & 0xFF); //Lower byte
        }
    }
    
    public synchronized void reset() throws IOException
    {
        reader.reset();
        hibyte = true;
        // If the mark fell between the two bytes of a char, the reader was marked after that char.
        // lastRead is restored from the mark, so the next read returns its low byte.
        if (markHibyte != true)
        {
            lastRead = markLastRead;
            hibyte = false;
        }
    }    
}
