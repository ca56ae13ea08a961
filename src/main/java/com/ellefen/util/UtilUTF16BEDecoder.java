/*
 * Turns big-endian UTF-16 bytes into chars two bytes at a time, possibly across calls. An odd
 * trailing byte is held in m_leftOverByte and joined with the first byte of the next call unless
 * flush is set. m_charCount and m_byteCount record how much of each buffer the last call used.
 */
package com.ellefen.util;

/** Decoder for UTF-16BE byte to character conversion.
 */
public class UtilUTF16BEDecoder extends UtilDecoder {

    private byte m_leftOverByte = 0;
    private boolean m_haveLeftOverByte = false;

    public UtilUTF16BEDecoder() {
        super();
    }

    @Override
    public int decode(byte[] src, int srcOff, int srcLen, char[] dst, int dstOff,
            int dstLen, boolean flush) throws UtilException {
        // With nothing to read or no room, a flush drops any held byte, first throwing instead
        // when UtilTransliterator.allowExceptionForInvalidEncodedData is set.
        if (srcLen == 0 || dstLen == 0)
        { // no input or output
            if (flush) 
            {
                if (m_haveLeftOverByte && UtilTransliterator.allowExceptionForInvalidEncodedData)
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
        int bytesLeft = srcLen;
        int charsLeft = dstLen;

        // Needs at least one source byte and one destination char, which the check above
        // guarantees.
        if (m_haveLeftOverByte) {
            // Decode leftover first
            dst[dstOff++] = (char)(((m_leftOverByte & 0xFF) << 8) |  
                (src[srcOff++] & 0xFF));
            bytesLeft--;
            charsLeft--;
            m_haveLeftOverByte = false;
        }

        while (bytesLeft > 0 && charsLeft > 0) {
            // A lone final byte becomes '?' on flush or is kept for the next call; either way it
            // counts as consumed.
            if (bytesLeft == 1) {
                if (flush) {
                    if (UtilTransliterator.allowExceptionForInvalidEncodedData)
                    {
                        throw UtilException
                                .createTransliterationFailedException("Incomplete character encountered.");                
                    }
                    dst[dstOff++] = '?';
                    bytesLeft--;
                    charsLeft--;
                    m_haveLeftOverByte = false;
                }
                else {
                    m_leftOverByte = src[srcOff];
                    m_haveLeftOverByte = true;
                    bytesLeft = 0;
                }
                break;

            }
            // Surrogate pairs are passed through as two separate chars
            dst[dstOff++] = (char)(((src[srcOff++] & 0xFF) << 8) | 
                (src[srcOff++] & 0xFF)); 
            charsLeft--;
            bytesLeft -= 2;
        }
        // Example: five bytes, room for ten chars, no flush: two chars are written, the fifth byte
        // is held, and the counts are 2 chars and 5 bytes.
        m_charCount = dstLen - charsLeft;
        m_byteCount = srcLen - bytesLeft;
        return m_charCount;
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
