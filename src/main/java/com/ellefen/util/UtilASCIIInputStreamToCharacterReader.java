/*
 * Adapts a byte InputStream to a Reader by turning each byte into the char of the same value, with
 * no charset decoding, and passes reads and close straight to the wrapped stream.
 */
package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;

public class UtilASCIIInputStreamToCharacterReader extends java.io.Reader {
    private static String footprint = "$Revision$";
    
    java.io.InputStream asciiInputStream;
    
    public UtilASCIIInputStreamToCharacterReader(InputStream asciiInputStream) {
        this.asciiInputStream = asciiInputStream;
    }

    // Standard Methods
    public int read() throws IOException {
        return asciiInputStream.read();
    }

    public int read(char cbuf[], int off, int len) throws IOException {
        int value;
        int numBytesRead=0;
        boolean done=false;

        if (len <= 0) {
            return 0;
        }
        // Reads one byte at a time until len chars are stored or the stream ends, so a call waits
        // for the whole request; len 5 over a 3-byte stream returns 3, then -1.
        while (! done) {
            value = read();
            if (value == -1) { // end-of-stream reached
                done = true;
            } else {
                cbuf[off+numBytesRead] = (char) value;
                numBytesRead++;
                if (numBytesRead == len) {
                    done = true;
                }
            }
        }
        if (numBytesRead == 0)    { // nothing was read
            return -1;            // so return  end-of-stream 
        } else {
            return numBytesRead;
        }
    }

    public void close() throws IOException {
        asciiInputStream.close();
    }
}
