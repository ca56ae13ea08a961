package com.ellefen.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Adapts a JDK CharsetEncoder to array-based calls. It carries between calls a char that could not
 * be encoded alone and bytes that did not fit into the output buffer.
 */
public class UtilVMEncoder extends UtilEncoder {
    CharsetEncoder m_encoder;

    // When the input ends with a char the encoder could not consume (e.g. half of a surrogate pair)
    // we stash the char here and set a flag to show it is present.  On the next invocation the next
    // input char is appended to it and the pair is encoded.
    private boolean m_haveLeftOverChar = false;
    private char[] m_leftOverCharAndFriend = new char[2];
    private CharBuffer m_leftOverCharAndFriendBuffer; // Wrapper around leftOverCharAndFriend.
    private ByteBuffer m_leftOverByteBuffer;
    private byte[] m_leftOverBytes; // Save left over bytes if preceding char won't fit into out.
    private int m_leftOverByteCount = 0; // Number of bytes that didn't fit into out.

    public UtilVMEncoder(Charset charset) {
        m_encoder = charset.newEncoder();
        // Substitute the replacement bytes for any unmappable characters found while encoding.
        m_encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
        m_leftOverCharAndFriendBuffer = CharBuffer.wrap(m_leftOverCharAndFriend);
        // Sized for the bytes of one character; maxBytesPerChar returns a float, which is
        // truncated.
        m_leftOverBytes = new byte[(int) m_encoder.maxBytesPerChar()];
        m_leftOverByteBuffer = ByteBuffer.wrap(m_leftOverBytes);
    }

    public int encode(char[] inChars, int inOffset, int inLength, byte[] outBytes, int outOffset, int outLength, boolean endOfInput) throws UtilException {
        // Cleared first so every early return reports zero chars and bytes.
        m_charCount = m_byteCount = 0;

        // First handle a number a special cases.  Handling these up front completely eliminates
        // a whole class of errors and simplifies the more complex situations.
        //
        // Block of special cases:
        // If we don't have any input or room for output we can just return zero bytes transliterated
        // unless it is the end of input.
        if ((inLength == 0 && (m_leftOverByteCount == 0)) || (outLength == 0)) {
            // Unlike the decoder, leftover state at end of input is always an error here, whatever
            // the exception setting.
            if (endOfInput) {
                if (m_haveLeftOverChar || m_leftOverByteCount != 0) {
                    throw UtilException.createTransliterationFailedException("Destination buffer too small or partial character encountered!");
                }
                reset();
            }
            return 0;
        }

        // We have real work to do so wrap input and output arrays
        ByteBuffer outByteBuffer;

        // Pending bytes from the last call must go out before any new bytes to keep output in
        // order, and the unsent rest is shifted to the front. With 3 pending bytes and outLength
        // 2, 2 bytes are written and 1 is kept.
        if (m_leftOverByteCount != 0) {
            int localOutOffset = outOffset;
            int numBytesToWrite;
            if (m_leftOverByteCount <= outLength) {
                numBytesToWrite = m_leftOverByteCount;
            } else {
                numBytesToWrite = outLength;
            }
            for (int i = 0; i < numBytesToWrite; ++i) {
                outBytes[localOutOffset++] = m_leftOverBytes[i];
            }

            outLength -= numBytesToWrite;
            m_leftOverByteCount -= numBytesToWrite;

            for (int i = 0; i < m_leftOverByteCount; ++i) {
                m_leftOverBytes[i] = m_leftOverBytes[numBytesToWrite + i];
            }

            if (outLength == 0) // Output buffer exhausted?
            {
                m_byteCount = (localOutOffset - outOffset);
                m_charCount = 0;
                return m_byteCount;
            }

            outByteBuffer = ByteBuffer.wrap(outBytes, localOutOffset, outLength);
        } else if (m_haveLeftOverChar) {
            // This also requires special case handling
            outByteBuffer = ByteBuffer.wrap(outBytes, outOffset, outLength);

            // The stashed char is completed with the next input char and the pair is encoded
            // together. inLength is at least 1 here because the empty-input case returned above.
            m_leftOverCharAndFriend[1] = inChars[inOffset++];
            --inLength;

            // Encode this char then flush any extra bytes.

            m_leftOverCharAndFriendBuffer.position(0);

            if (m_encoder.encode(m_leftOverCharAndFriendBuffer, outByteBuffer, endOfInput).isOverflow()) {
                // No room for the pair; keep the stashed char and consume nothing.
                return 0;
            }

            m_haveLeftOverChar = false;
            m_charCount = 1;

            if (inLength == 0) // If in is exhausted return
            {
                if (endOfInput) {
                    m_encoder.flush(outByteBuffer);
                    m_encoder.reset();
                }
                // Only the newly taken char counts; the stashed one was counted when it was
                // stored.
                m_charCount = 1;
                m_byteCount = (outByteBuffer.position() - outOffset);
                return m_byteCount;
            }
        } else {
            outByteBuffer = ByteBuffer.wrap(outBytes, outOffset, outLength);
        }

        // Start of special case processing, now on to the common main line of code.
        CharBuffer inCharBuffer = CharBuffer.wrap(inChars, inOffset, inLength);

        CoderResult result = m_encoder.encode(inCharBuffer, outByteBuffer, endOfInput);

        // Check if in was not exhausted and out ran out of space.
        if ((outByteBuffer.position() < outOffset + outLength) && result.isOverflow()) {
            // Unless at the end of input we should always have chars left over.
            if (inCharBuffer.position() == inOffset + inLength) {
                throw UtilException.createTransliterationFailedException("Internal error!  Output buffer overflow but no left over chars!");
            }

            // Encode the remaining chars into the left over buffer; whatever doesn't fit
            // into out is kept for the next call.
            m_byteCount = outByteBuffer.position() - outOffset;
            // From here outOffset and outLength describe the unused space left in outBytes.
            outOffset += m_byteCount;
            outLength -= m_byteCount;
            // The rest of the input is encoded into the left over buffer as if it were the end of
            // input, so output can be split at a byte boundary. The encoder is reset afterwards.
            m_leftOverByteBuffer.position(0);

            // Encode what is left
            m_encoder.encode(inCharBuffer, m_leftOverByteBuffer, true);

            // Flush any remaining output into the left over buffer
            m_encoder.flush(m_leftOverByteBuffer);

            // Reset encoder
            m_encoder.reset();

            if (m_leftOverByteBuffer.position() > 0) {
                for (int i = 0; i < outLength; ++i) {
                    outBytes[outOffset++] = m_leftOverBytes[i];
                }
                // If 3 bytes were encoded into the left over buffer and 1 byte of room remains, 1
                // byte is written and 2 are kept for the next call.
                m_leftOverByteCount = m_leftOverByteBuffer.position() - outLength;
                for (int i = 0; i < m_leftOverByteCount; ++i) {
                    m_leftOverBytes[i] = m_leftOverBytes[outLength + i];
                }

                m_byteCount += outLength;
            }

            // All remaining chars count as consumed, since their bytes are now written or kept.
            m_charCount += inCharBuffer.position() - inOffset;
            return m_byteCount;
        }

        // Some chars in inChars weren't consumed (due to an underflow likely caused by a partial multibyte 
        // char) so we can stuff the leftOverChar into this object for prepending next time.
        int newOffsetIn = inOffset;
        if ((inCharBuffer.position() < inOffset + inLength) && result.isUnderflow()) {
            m_leftOverCharAndFriend[0] = inChars[inCharBuffer.position()];
            // Lowering the start by one counts the stashed char as consumed, so the caller does
            // not resend it.
            --newOffsetIn; // Fake inOffset to account for left over char
            m_haveLeftOverChar = true;
        } else if (result.isError()) {
            throw UtilException.createTransliterationFailedException("CharsetEncoder error: " + result.toString());
        }

        // This call will force all remaining output to outByteBuffer
        if (endOfInput) {
            m_encoder.flush(outByteBuffer);
            m_encoder.reset();
        }

        // Positions are absolute array indexes, so measuring from the original outOffset includes
        // any pending bytes or pair bytes written earlier in this call.
        m_byteCount += outByteBuffer.position() - outOffset;
        m_charCount += inCharBuffer.position() - newOffsetIn;
        return m_byteCount;
    }

    // Return true if encoder has any left over state from the last call.
    public boolean hasState() {
        return (m_leftOverByteCount != 0 || m_haveLeftOverChar);
    }

    // Reset encoder to process new data.
    public void reset() {
        m_encoder.reset();
        m_haveLeftOverChar = false;
        m_leftOverByteCount = 0;
    }
}
