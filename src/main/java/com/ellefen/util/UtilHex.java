package com.ellefen.util;

/**
 * Pre-compiled and optimized Hexadecimal manipulation.
 */
public final class UtilHex {
    
    private UtilHex() {        
    }
    
    /**
     * Upper-case hexadecimal character encodings.
     */
    public static final char[] HEX_UPPER 
        = new char[16];
    
    static {
        // Index equals digit value: 0-9, then A-F for 10-15.
        int pos = 0;
        for (int i='0';i<='9';i++) {
            HEX_UPPER[pos++] = (char) i;
        }
        for (int i='A';i<='F';++i) {
            HEX_UPPER[pos++] = (char) i;
        }
    }
    
    /**
     * Convert the low byte to two hex digits.
     * @param value The number to convert.
     * @return  A string containing the two converted digits.
     */
    public static String two(final int value) {
        // Only the low 8 bits of value are used. For example 0x1A5 gives "A5".
        final char[] three = { HEX_UPPER[(value >> 4) & 0x0F],
                             HEX_UPPER[value & 0x0F]
                           };
        return(String.valueOf(three, 0, 2));
    }
    
    /**
     * Hex encode. Return an uppercase encoding for strings of Hex.
     * @param src   A source of bytes to convert to hex strings.
     * @param srcOff  Offset into the bytes to start the conversion.
     * @param dst   The destination of encoded text, assumed to be large enough
     *              for all the encoded data or null if there is no limit for
     *              the output size.
     * @param dstOff      Offset at which to store hex encodings.
     * @param len  The max number of bytes to encode.
     * @return    The array holding the encoded characters.
     */
    public static char[] encode(final byte[] src, 
                                 int srcOff,
                                 char[] dst,
                                 int dstOff,
                                 final int len) {
        // A new array keeps the first dstOff characters as '\0'.
        if (dst==null)
        {
          // create an array of chars large enough for the offset and output
          dst = new char[len*2 + dstOff];
        }
        for (int i=srcOff,d=dstOff,e=srcOff+len;i<e;) {
            // The byte is sign-extended, but masking with 0x0f after the shift drops the sign
            // bits. For example (byte)0xF0 gives 'F', '0'.
            final byte b = src[i++];
            dst[d++] = HEX_UPPER[(b >> 4)& 0x0f];  // Top nibble
            dst[d++] = HEX_UPPER[b & 0x0f];        // Bottom nibble
        }
        return((char[]) dst);
    }
    
}
