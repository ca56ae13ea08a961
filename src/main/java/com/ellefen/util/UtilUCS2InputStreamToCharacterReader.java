package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/** Converts a UCS2 input stream into a UTF-16 chars
 * @version $Revision$
 */
public class UtilUCS2InputStreamToCharacterReader extends Reader {
    private static String footprint = "$Revision$";

    /** Underlying UCS2 input stream */
    InputStream ucs2InputStream;

    /** Constructor using an InputStream of big-endian UCS2 characters.
     * <i>Without error handling.</i>
     * @param ucs2InputStream the underlying inputstream, representing a 
     * stream of UCS2 characters
     */
    public UtilUCS2InputStreamToCharacterReader(InputStream ucs2InputStream) {
        this.ucs2InputStream = ucs2InputStream;
    }


    public int read() throws IOException {
        // Big-endian pair, e.g. 0x00 0x41 gives 'A'. Surrogate halves pass through unchanged.
        int b1 = ucs2InputStream.read();
        if (b1 == -1) return -1;
        int b2 = ucs2InputStream.read() ;
        // A trailing odd byte is dropped and reported as end of stream.
        if (b2 == -1) return -1;
        return (b1 << 8 | b2);
   }
  
    /** Reads a block of data from the stream and stores it in the buffer array starting at position off.
     * Up to len characters are read.
     * @param off Position in the buffer to start storing.
     * @param len Number of characters to read.
     * @throws IOException Thrown when an I/O error has occurred.
    */
    public int read(final char[] buffer, int off, final int len) throws IOException {
        // Blocks until len chars or end of stream. It returns -1 only when nothing was read.
        if (len <= 0) return 0; 
        int count=0;
        boolean done = false;
        while (!done) {
            int c = read();
            if (c != -1) {
                buffer[off+count]=(char) c;
                count++;
                if (count == len) done=true;
            }
            else done = true;
        }
        if (count == 0) return -1;
        else return count;    
    }
    
    /** Closes this stream and releases any system resources associated with it.
     * @throws IOException Thrown when an I/O error has occurred.
    */
    public void close() throws IOException {
        ucs2InputStream.close();
    }

}
