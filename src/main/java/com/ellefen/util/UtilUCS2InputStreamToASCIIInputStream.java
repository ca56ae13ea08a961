package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;

/** Converts a UCS2 input stream into a readable 8-bit character stream.
 * @version $Revision$
 */
public class UtilUCS2InputStreamToASCIIInputStream extends InputStream {
    private static String footprint = "$Revision$";

    /** Underlying UCS2 input stream */
    InputStream ucs2InputStream;

    /** Constructor using an InputStream of big-endian UCS2 characters.
     * <i>Without error handling.</i>
     * @param ucs2InputStream the underlying inputstream, representing a 
     * stream of UCS2 characters
     */
    public UtilUCS2InputStreamToASCIIInputStream(InputStream ucs2InputStream) {
        this.ucs2InputStream = ucs2InputStream;
    }


    /** Reads one UCS2 character and returns its low byte. */
    public int read() throws IOException {
        // Keeps only the low byte, e.g. 0x30 0x42 gives 0x42. A trailing odd byte is dropped and
        // reported as end of stream.
        if (ucs2InputStream.read() == -1) return -1;
        int c = ucs2InputStream.read() ;
        if (c == -1) return -1;
        return c;
   }
  
    /** Reads a block of data from the stream and stores it in the buffer array starting at position off.
     * Up to len bytes of data are read.
     * @param off Position in the buffer to start storing.
     * @param len Number of bytes to read.
     * @throws IOException Thrown when an I/O error has occurred.
    */
    public int read(final byte[] buffer, int off, final int len) throws IOException {
        // Blocks until len bytes or end of stream. It returns -1 only when nothing was read.
        if (len <= 0) return 0; 
        int count=0;
        boolean done = false;
        while (!done) {
            int c = read();
            if (c != -1) {
                buffer[off+count]=(byte) c;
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
