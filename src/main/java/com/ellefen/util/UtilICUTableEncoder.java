package com.ellefen.util;

/**
 * Table encoder indexed by char value. Mapped values above 0xFF are written as two bytes, high
 * byte first.
 */
public class UtilICUTableEncoder extends UtilEncoder
{
    private int[] m_unicodeToCharsetMapping = null;
    private byte m_leftOverByte = (byte)0;
    private boolean m_haveLeftOverByte = false;


    /**
     * constructor
     */
    public UtilICUTableEncoder(int[] unicodeToCharsetMapping)
    {
        m_unicodeToCharsetMapping = unicodeToCharsetMapping;
    }

    /**
     * this is the meat of the encoding
     *
     * @param srcBuff the buffer to be encoded
     * @param srcOffset the offset into the buffer to start encoding
     * @param srcLen the number of characters to encode
     * @param destBuff the destination buffer for the encoded characters
     * @param destOffset the offset into the destination buffer to start writing at
     * @param destLen the max number of bytes we can write to
     *
     * @return the number of bytes stored into the destination buffer
     */
    public int encode(char[] srcBuff, int srcOffset, int srcLen, byte[] destBuff,
                      int destOffset, int destLen, boolean flush) throws UtilException {
        // Unlike the decoder, a pending trail byte at flush always throws.
        if (destLen == 0 || (srcLen == 0 && m_haveLeftOverByte == false)) {
            if (flush) {
                if (m_haveLeftOverByte)
                    throw UtilException.createTransliterationFailedException("Destination buffer too small or partial character encountered!");
                else {
                    reset();
                }
            }
            m_charCount = 0;
            m_byteCount = 0;
            return 0;
        }

        int destRemaining = destLen;
        int srcRemaining = srcLen;
        if (m_haveLeftOverByte) {
            // The trail byte left over from the previous call goes out first; the check above
            // guarantees room for it.
            destBuff[destOffset++] = m_leftOverByte;
            --destRemaining;
            m_haveLeftOverByte = false;
        }
        while (destRemaining > 0 && srcRemaining > 0) {
            char curChar = srcBuff[srcOffset++];
            --srcRemaining;
            int mapping = m_unicodeToCharsetMapping[curChar];
            if (mapping > 0xFF) {
                destBuff[destOffset++] = (byte) ((mapping >>> 8) & 0xFF);
                // There is room for the high byte only. The char counts as consumed and its low
                // byte is held for the next call.
                if (destRemaining == 1) {
                    if (flush) {
                        // The high byte has already been written when this is thrown.
                        throw UtilException.createTransliterationFailedException("Destination buffer too small.");
                    }
                    m_leftOverByte = (byte) ((mapping) & 0xFF);
                    m_haveLeftOverByte = true;
                    destRemaining = 0;
                }
                else {
                    destBuff[destOffset++] = (byte) ((mapping) & 0xFF);
                    destRemaining -= 2;
                }
            }
            else {
                destBuff[destOffset++] = (byte) (mapping & 0xFF);
                --destRemaining;
            }
        }
        // m_charCount is chars consumed and m_byteCount is bytes written, including any pending
        // byte from the previous call.
        m_charCount = srcLen - srcRemaining;
        m_byteCount = destLen - destRemaining;
        return m_byteCount;
    }

    public boolean hasState()
    {
        return m_haveLeftOverByte;
    }

    public void reset()
    {
        m_haveLeftOverByte = false;
    }

}
