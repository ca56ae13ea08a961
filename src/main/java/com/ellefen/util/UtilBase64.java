/*
 * Converts between bytes and base64 text in two alphabets: the standard one ending in '+' and '/',
 * and the URL one ending in '-' and '_'. A static block builds each 64-entry char map and its
 * 256-entry reverse table once. The public methods only pick a table and delegate to one shared
 * private encoder or decoder. Encoded output length is always a multiple of four, padded with '='.
 */
package com.ellefen.util;

import java.util.Arrays;

/**
 * A class that converts binary data to character data in base64.
 */
public class UtilBase64 {
    private UtilBase64() {}

    private static final char[] BASE64_MAP = new char[64];
    /**
     * Reverse tables are indexed by char value; a char outside the alphabet finds BAD, which
     * decode reports as error 1077 with the char and its index.
     */
    private static final byte[] BASE64_UNMAP = new byte[256];
    private static final char[] BASE64URL_MAP = new char[64];
    private static final byte[] BASE64URL_UNMAP = new byte[256];
    private static final byte BAD = -1;
    
    static {
        for (int i = 0; i < 26; i++) {
            BASE64URL_MAP[i] = BASE64_MAP[i] = (char) ('A' + i);
            BASE64URL_MAP[i + 26] = BASE64_MAP[i + 26] = (char) ('a' + i);
        }
        for (int i = 0; i < 10; i++)
            BASE64URL_MAP[i + 52] = BASE64_MAP[i + 52] = (char) ('0' + i);
        BASE64_MAP[62] = '+';
        BASE64_MAP[63] = '/';
        BASE64URL_MAP[62] = '-';
        BASE64URL_MAP[63] = '_';

        // Filled with BAD before the alphabet entries are written, so every other char value is
        // rejected.
        Arrays.fill(BASE64_UNMAP, 0, BASE64_UNMAP.length, BAD);
        Arrays.fill(BASE64URL_UNMAP, 0, BASE64URL_UNMAP.length, BAD);
        for (int i = 0; i < BASE64_MAP.length; i++) {
            BASE64_UNMAP[BASE64_MAP[i]] = (byte) i;
            BASE64URL_UNMAP[BASE64URL_MAP[i]] = (byte) i;
        }
    }

    /**
     * Encodes bytes to a char array using the BASE64 algorithm.
     */
    public static char[] encode(byte[] data) {
        return encode(data, BASE64_MAP);
    }

    /**
     * Encodes bytes to a char array using a URL safe version of the BASE64 algorithm.
     */
    public static char[] encodeURL(byte[] data) {
        return encode(data, BASE64URL_MAP);
    }

    /**
     * Encodes bytes to a char array.
     */
    private static char[] encode(byte[] data, char[] map) {
        int bytesLength = data.length;
        // Four chars per three bytes, rounded up; 4 bytes give ((4+2)/3)<<2 = 8 chars.
        char[] chars = new char[((bytesLength + 2) / 3) << 2];
        int r, u, j;
        // The bound length-2 limits the loop to complete 3-byte groups; for 4 bytes it runs once
        // and leaves r=3 for the tail.
        for (r = 0,u = 0,j = bytesLength - 2; r < j; r += 3)
        {
            // Bytes sign-extend to int, so every shifted value is masked to keep only that byte's
            // bits.
            int tempByte0 = data[r];
            int tempByte1 = data[r + 1];
            int tempByte2 = data[r + 2];

            chars[u++] = map[(tempByte0 >>> 2) & 0x3f];
            chars[u++] = map[((tempByte0 << 4) & 0x30) | ((tempByte1 >>> 4) & 0x0f)];
            chars[u++] = map[((tempByte1 << 2) & 0x3c) | ((tempByte2 >>> 6) & 0x03)];
            chars[u++] = map[tempByte2 & 0x3f];
        }

        // Two bytes left fill three chars and one '='; with 5 bytes the loop stops at r=3, and 3 <
        // 4 picks this branch.
        if (r < bytesLength - 1)
        {
            int tempByte0 = data[r];
            int tempByte1 = data[r + 1];

            chars[u++] = map[(tempByte0 >>> 2) & 0x3f];
            chars[u++] = map[((tempByte0 << 4) & 0x30) | ((tempByte1 >>> 4) & 0x0f)];
            chars[u++] = map[(tempByte1 << 2) & 0x3c];
            chars[u] = '=';
        }
        else if (r < bytesLength)
        {
            int tempByte0 = data[r];

            chars[u++] = map[(tempByte0 >>> 2) & 0x3f];
            chars[u++] = map[(tempByte0 << 4) & 0x30];
            chars[u++] = '=';
            chars[u] = '=';
        }
        return chars;
    }

    /**
     * Decodes bytes from a char array using the BASE64 algorithm.
     */
    public static byte[] decode(char[] chars) throws UtilException {
        return decode(chars, BASE64_UNMAP);
    }
    
    /**
     * Decodes bytes from a char array using a URL safe version of the BASE64 algorithm.
     */
    public static byte[] decodeURL(char[] chars) throws UtilException {
        return decode(chars, BASE64URL_UNMAP);
    }

    /**
     * Decodes bytes from a char array.
     */
    private static byte[] decode(char[] chars, byte[] map) throws UtilException {
        int s = chars.length;
        // Each full group of 4 chars gives 3 bytes, and a short final group of 2 or 3 chars
        // gives 1 or 2. For example, 8 chars ending in "==" give 2*3-2 = 4 bytes.
        int d = (s >> 2) * 3 + (((s & 3) * 3) >> 2);

        // Each trailing '=' takes one byte off the count; "QQ==" gives 3-2 = 1. The s>1 and s>2
        // guards keep the index in range for tiny input.
        if (s > 1 && chars[s - 1] == '=') {
            --d;
        }
        if (s > 2 && chars[s - 2] == '=') {
            --d;
        }
        byte bytes[] = new byte[d];
        int r = 0,u = 0;

        char quad[] = new char[4];

        // Takes up to four chars per pass; a short final group is filled out with '=', so "QQ"
        // decodes like "QQ==".
        while (r < s)
        {
            // read in 4 6-bit values
            int qi = r;
            // qi keeps the group's start, so errors report the absolute index of the bad char.
            int qi2 = 0;
            while (qi2 < 4) {
                if (r >= s) break;
                quad[qi2++] = chars[r++];
            }
            while (qi2 < 4) {
                quad[qi2++] = '=';
            }
            // Masking with 0xff keeps the index inside the 256-entry table.
            byte ba0 = map[quad[0] & 0xff];
            if (ba0 == BAD) {
                throw new UtilException(1077, new String[] { Character.toString(quad[0]), Integer.toString(qi)});
            }
            byte ba1 = map[quad[1] & 0xff];
            if (ba1 == BAD) {
                throw new UtilException(1077, new String[] { Character.toString(quad[1]), Integer.toString(qi + 1)});
            }
            // The first two chars always yield one byte: all 6 bits of ba0 and the top 2 of ba1.
            bytes[u++] = (byte) (((ba0 << 2) & 0xfc) | ((ba1 >>> 4) & 0x03));

            // '=' maps to BAD, so it is tested before lookup; padding in the third or fourth place
            // ends the group after one or two bytes.
            if (quad[2] != '=')
            {
                byte ba2 = map[quad[2] & 0xff];
                if (ba2 == BAD) {
                    throw new UtilException(1077, new String[] { Character.toString(quad[2]), Integer.toString(qi + 2)});
                }
                bytes[u++] = (byte) (((ba1 << 4) & 0xf0) | ((ba2 >>> 2) & 0x0f));

                if (quad[3] != '=') {
                    byte ba3 = map[quad[3] & 0xff];
                    if (ba3 == BAD) {
                        throw new UtilException(1077, new String[] { Character.toString(quad[3]), Integer.toString(qi + 3)});
                    }
                    bytes[u++] = (byte) (((ba2 << 6) & 0xc0) | (ba3 & 0x3f));
                }
            }
        }
        return bytes;
    }
}
