package com.ellefen.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Adapts a JDK CharsetDecoder to array-based calls. A multi-byte sequence split across input
 * buffers is carried over to the next call.
 */
public class UtilVMDecoder extends UtilDecoder {

    // CharsetDecoder object to do actual decoding.
    private CharsetDecoder m_decoder;

    // When the input buffer ends in the middle of a multi-byte char the incomplete bytes
    // are stashed here and counted in m_leftOverByteCount.  On the next invocation of decode() they
    // are prepended to the input stream.
    private int m_leftOverByteCount = 0;
    private byte[] m_leftOverBytes;

    public UtilVMDecoder(Charset charset) {
        m_leftOverBytes = new byte[8]; // 8 should be more than sufficient, 4 is plenty for any known character set

        m_decoder = charset.newDecoder();
        // Substitute the replacement string for any unmappable characters found while decoding.
        m_decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);

        // If exception has not been enabled for invalid or incomplete byte sequence,
        // decoder should substitute the replacement string for malformed input
        if (!UtilTransliterator.allowExceptionForInvalidEncodedData) {
            m_decoder.onMalformedInput(CodingErrorAction.REPLACE);
        }
    }

    /**
     * Returns the number of chars written to outChars. m_byteCount is the number of input bytes
     * this call consumed, including bytes stashed for the next call.
     */
    public int decode(byte[] inBytes, int inOffset, int inLength, char[] outChars, int outOffset, int outLength, boolean endOfInput) throws UtilException {

        // First handle a number a special cases.  Handling these up front completely eliminates 
        // a whole class of errors and simplifies the more complex situations.

        // Block of special cases:
        // If we don't have any input or room for output we can just return zero bytes transliterated
        // unless it is the end of input.
        if (inLength == 0 || outLength == 0) {
            // With no room for output the input is left untouched, even if bytes are available.
            // Stashed bytes survive unless this is the end of input.
            if (endOfInput) {
                // If we have left over bytes from the previous decode then we got a character 
                // boundary problem.
                if (m_leftOverByteCount != 0 && UtilTransliterator.allowExceptionForInvalidEncodedData) {
                    throw UtilException.createTransliterationFailedException("Destination buffer too small or partial character encountered!");
                }
                // Without the exception setting, a partial character at end of input is dropped
                // here rather than reported.
                reset();
            }
            m_charCount = 0;
            m_byteCount = 0;
            return m_charCount;
        }

        // We have real work to do...

        // Wrap output buffer with a CharBuffer.
        CharBuffer outCharBuffer = CharBuffer.wrap(outChars, outOffset, outLength);

        m_byteCount = 0;

        // Append any left over bytes
        if (m_leftOverByteCount != 0) {
            ByteBuffer inByteBuffer = ByteBuffer.wrap(m_leftOverBytes, 0, m_leftOverByteCount);
            // Feeds the stashed sequence one new byte at a time until the decoder consumes all of
            // it, so only the bytes that complete the character are taken from inBytes. Two
            // stashed bytes of a three-byte character take exactly one byte.
            for (int i = 0; i < m_leftOverBytes.length && inLength > 0; ++i) {
                m_leftOverBytes[m_leftOverByteCount++] = inBytes[inOffset++];
                --inLength;
                ++m_byteCount;
                inByteBuffer.limit(m_leftOverByteCount);
                CoderResult stashResult = m_decoder.decode(inByteBuffer, outCharBuffer, endOfInput && (inLength == 0));
                if (stashResult.isMalformed() || stashResult.isError()) {
                    throw UtilException.createTransliterationFailedException("Decoding error: " + stashResult.toString());
                }
                if (stashResult.isOverflow()) {
                    // Give back the last byte and keep the unconsumed stashed bytes for the next call.
                    --m_byteCount;
                    m_leftOverByteCount -= 1 + inByteBuffer.position();
                    System.arraycopy(m_leftOverBytes, inByteBuffer.position(), m_leftOverBytes, 0, m_leftOverByteCount);
                    m_charCount = outCharBuffer.position() - outOffset;
                    return m_charCount;
                }
                if (inByteBuffer.position() == m_leftOverByteCount) {
                    m_leftOverByteCount = 0;
                    break;
                }
            }

            // If the input runs out first, the partial sequence stays stashed for the next call.
            if (inLength == 0) // If in is exhausted return
            {
                if (endOfInput) {
                    m_decoder.flush(outCharBuffer);
                    m_decoder.reset();
                }
                m_charCount = outCharBuffer.position() - outOffset;
                return m_charCount;
            }
        }

        // Wrap input buffer with a ByteBuffer.
        ByteBuffer inByteBuffer = ByteBuffer.wrap(inBytes, inOffset, inLength);

        // Preserve current position in inByteBuffer so can figure out how far 
        // m_decoder has moved the position after the call to decode().
        int saveInPos = inByteBuffer.position();

        CoderResult result = m_decoder.decode(inByteBuffer, outCharBuffer, endOfInput);

        // ByteBuffer.wrap starts the position at inOffset, so the difference counts only bytes the
        // decoder consumed.
        m_byteCount += inByteBuffer.position() - saveInPos;

        if (result.isUnderflow()) {
            // Stash left over bytes and prepend them to next set of input.
            m_leftOverByteCount = inByteBuffer.remaining();
            // The tail bytes of an incomplete character count as consumed, since they are kept
            // here and the caller should not resend them.
            System.arraycopy(inBytes, inByteBuffer.position(), m_leftOverBytes, 0, m_leftOverByteCount);
            m_byteCount += m_leftOverByteCount;
        } else if (result.isMalformed() || result.isError()) {
            // Unmappable input is always replaced, so this fires only for malformed input when
            // exceptions are enabled. An overflow falls through, and the caller resumes after the
            // m_byteCount bytes consumed.
            throw UtilException.createTransliterationFailedException("Decoding error: " + result.toString());
        }

        // This call will force all remaining output to be stuffed into out
        if (endOfInput) {
            // Flushing and resetting at end of input lets the next call start a new stream.
            m_decoder.flush(outCharBuffer);
            m_decoder.reset();
        }

        m_charCount = outCharBuffer.position() - outOffset;
        return m_charCount;
    }

    public boolean hasState() {
        return (m_leftOverByteCount != 0);
    }

    public void reset() {
        m_decoder.reset();
        m_leftOverByteCount = 0;
    }

}
