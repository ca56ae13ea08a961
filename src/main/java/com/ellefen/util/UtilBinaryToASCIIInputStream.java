/*
 * Turns a byte stream into its hex text: each byte is returned as two upper-case hex digit chars,
 * high nibble first, then -1 once the wrapped stream ends.
 */
package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;

public class UtilBinaryToASCIIInputStream extends java.io.InputStream {
    private static String footprint = "$Revision$";
    
    java.io.InputStream binaryInputStream;
    private int lastByteRead;
    private int nibbleReadPosition;
    private final String HEX_DIGITS = "0123456789ABCDEF";
    
    public UtilBinaryToASCIIInputStream(InputStream binaryInputStream) {
        this.binaryInputStream = binaryInputStream;
        lastByteRead = 0;
        nibbleReadPosition = 0; // could only be 0 or 1
    }

    // Standard Methods
    public int read() throws IOException {
        int value = -1;
    
        // A byte is read only before its high nibble, and never again after -1, so both digits of
        // a byte come from one read and end of stream repeats -1.
        if ((nibbleReadPosition == 0) && (lastByteRead != -1))
            lastByteRead = binaryInputStream.read();
    
        if (lastByteRead != -1) {
            int valueToLookup;
            if (nibbleReadPosition == 0) {
                valueToLookup = lastByteRead>>4;
                nibbleReadPosition = 1;
            } else {
                valueToLookup = lastByteRead & 0x0f;
                nibbleReadPosition = 0;
            }
            value = HEX_DIGITS.charAt(valueToLookup);
        } 

        return value;
    }
}
