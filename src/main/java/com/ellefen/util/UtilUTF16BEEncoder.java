/*
 * Writes each char as its high byte and then its low byte. When the destination ends right after a
 * high byte and flush is off, the low byte is kept and written first on the next call. This is why
 * a call with no chars but a held byte still writes output.
 */
package com.ellefen.util;

/** Encoder for UTF-16BE character to byte conversion.
 */
public class UtilUTF16BEEncoder extends UtilEncoder {

    private byte m_leftOverByte = 0;
    private boolean m_haveLeftOverByte = false;

    public UtilUTF16BEEncoder() { 
        super();
    }

    @Override
    public int encode(char[] src, int srcOff, int srcLen, byte[] dst, int dstOff,
            int dstLen, boolean flush) throws UtilException {
        if (dstLen == 0 || (srcLen == 0 && !m_haveLeftOverByte))
        { // no input or output
            if (flush) 
            {
                // Flushing with a held byte but no destination room always throws, unlike the
                // decoder.
                if (m_haveLeftOverByte)
                {
                    throw UtilException.createTransliterationFailedException(
                            "Destination buffer too small or partial character encountered!");
                }
                reset();
            }
            m_charCount = 0;
            m_byteCount = 0;
            return 0;
        }

        int bytesLeft = dstLen; // Available space for destination
        int charsLeft = srcLen; // Available number of chars for source

        // Needs at least one destination byte, which the check above guarantees.
        if (m_haveLeftOverByte) {
            dst[dstOff++] = m_leftOverByte;
            bytesLeft--;
            m_haveLeftOverByte = false;
        }

        while (bytesLeft > 0 && charsLeft > 0) {
            char curChar = src[srcOff++];
            dst[dstOff++] = (byte)(curChar >>> 8);
            // Example: chars "AB" into 3 bytes without flush write both bytes of A and the high
            // byte of B, hold the low byte of B, and report 2 chars and 3 bytes; with flush this
            // case throws.
            if (bytesLeft == 1 ) {
                if (flush) {
                    throw UtilException
                            .createTransliterationFailedException("Destination buffer too small.");
                }
                m_leftOverByte = (byte)(curChar & 0xFF);
                m_haveLeftOverByte = true;
                bytesLeft = 0;
            }
            else
            {
                dst[dstOff++] = (byte)(curChar & 0xFF);
                bytesLeft -= 2;
            }
            charsLeft--;
        }

        m_charCount = srcLen - charsLeft;
        m_byteCount = dstLen - bytesLeft;
        return m_byteCount;
    }

    @Override
    public boolean hasState() {
        return m_haveLeftOverByte;
    }

    @Override
    public void reset() {
        m_haveLeftOverByte = false;
    }

}
