/*
 * Transliterates between Java chars and single bytes for ASCII: encoding keeps each char's low
 * byte, and decoding widens each byte to a char whose high byte is zero, so byte and char counts
 * are always equal. Most conversions go through the inherited per-instance charsCache and
 * bytesCache, which setCacheSize grows on demand and never shrinks. Because those caches are
 * shared, a later call on the same instance overwrites data earlier calls left in them. The stream
 * methods copy in chunks of streamChunkSize, and the reader and UCS2 views wrap a caller's stream
 * without buffering ahead.
 */
package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

/**
 * ASCII charset transliteration code. ASCII already <B>IS</B> UCS2, just without
 * the garbage byte on the front -- in Java represented by a character's low
 * byte.
 */
public class UtilTransliteratorForASCII extends UtilTransliterator {
    private static java.lang.String footprint = "$Revision$";

    public UtilTransliteratorForASCII() {
        super();
        // With one byte per char both ways, this sizes both caches to exactly 256 entries.
        setDefaultCacheSize();
    }

    @Override
    public boolean isFixedBytesPerChar() {
        return true;
    }

    @Override
    public int getMaxBytesPerChar() {
        return 1;
    }

    @Override
    public int getMaxCharsPerByte() {
        return 1;
    }

    /**
     * Translate a Java string into an ASCII byte[]
     */
    @Override
    public byte[] encode(String toTranslit) throws UtilException {
        // Save some re-allocation
        if (rl == null) {
            rl = new int[1];
        }

        // rl[0] always equals toTranslit.length(), so that length is passed as the count of valid
        // bytes in the shared cache.
        byte[] result = this.encode(toTranslit, rl);
        byte fixed[] = UtilByteArray.duplicate(result, toTranslit.length());

        return fixed;
    }

    /**
     * Translate into an ASCII array
     */
    @Override
    public int encode(String toTranslit, byte[] result, int resultIndex) throws UtilException {
        int charByteCount = 0;

        // The caller's array must have room for length() bytes from resultIndex; nothing here
        // checks it.
        charByteCount = toTranslit.length();
        setCharsCacheSize(charByteCount);
        toTranslit.getChars(0, charByteCount, this.charsCache, 0);

        for (int ii = 0; ii < charByteCount; ++ii) {
            result[resultIndex + ii] = (byte) this.charsCache[ii];
        }

        return charByteCount;
    }

    @Override
    public byte[] encode(char[] result, int offsets, int chars) throws UtilException {
        // Both caches grow, though only bytesCache is used; with chars = 0 an empty copy results.
        setCacheSize(chars);

        for (int ii = 0; ii < chars; ++ii) {
            this.bytesCache[ii] = (byte) result[offsets + ii];
        }

        return UtilByteArray.duplicate(this.bytesCache, chars);
    }

    /**
     * Translate into an ASCII array
     */
    @Override
    public int encode(char[] result, int fromCharIndex, int charCount, byte[] target, int fromTargetIndex) throws UtilException {
        // Writes straight into target without touching the caches, so this overload leaves shared
        // state alone.
        for (int ii = 0; ii < charCount; ++ii) {
            target[fromTargetIndex + ii] = (byte) result[fromCharIndex + ii];
        }

        return charCount;
    }

    // saves some re-allocation when encoding
    private int[] rl;
    
    /**
     * Transliterate into an ASCII array
     * 
     * @param toTranslit
     *	The Java string to be encoded
     * @param result
     *	Receives the number of valid bytes in the returned array
     * @return The shared bytes cache holding the encoded data
     * @throws com.ellefen.util.UtilException
     */
    @Override
    public byte[] encode(String toTranslit, int[] result) throws UtilException {
        byte[] bytes;
        int byteCount;

        byteCount = toTranslit.length();
        // The returned array is bytesCache itself, which can be longer than the string; only
        // result[0] bytes are valid, and only until the next call that writes the cache.
        setCacheSize(byteCount);
        toTranslit.getChars(0, byteCount, this.charsCache, 0);
        for (int i = 0; i < byteCount; ++i) {
            this.bytesCache[i] = (byte) this.charsCache[i];
        }

        result[0] = byteCount;
        bytes = this.bytesCache;

        return bytes;
    }

    @Override
    public void encode(final InputStream fromStream, int byteCount, final OutputStream toStream) throws UtilException {
        int bytesRead;

        // Bytes are copied unchanged, since ASCII input is already in the native form. With
        // byteCount 600 and a chunk size of 256, reads ask for 256, 256 and then 88 bytes, and
        // short reads just loop again.
        setCacheSize(this.streamChunkSize);

        try {
            while (byteCount > 0) {
                int maxChunkSize = Math.min(byteCount, this.streamChunkSize);
                bytesRead = fromStream.read(this.bytesCache, 0, maxChunkSize);
                if (bytesRead == -1) {
                    // The stream ended before byteCount bytes arrived.
                    throw new UtilException(1002);
                }
                toStream.write(this.bytesCache, 0, bytesRead);
                byteCount -= bytesRead;
            }
        } catch (java.io.IOException ioe) {
            throw UtilException.createTransliterationFailedException(ioe.getMessage());
        }
    }

    @Override
    public void encode(Reader fromReader, int charCount, OutputStream fromStream) throws UtilException {
        int charsRead, bytesWritten;

        setCacheSize(this.streamChunkSize);

        try {
            while (charCount > 0) {
                // Same chunking as the byte stream, but each char is cut to its low byte before
                // writing.
                int maxChunkSize = Math.min(charCount, this.streamChunkSize);
                charsRead = fromReader.read(this.charsCache, 0, maxChunkSize);
                if (charsRead == -1) {
                    throw new UtilException(1002);
                }
                bytesWritten = charsRead;
                for (int ii = 0; ii < bytesWritten; ++ii) {
                    this.bytesCache[ii] = (byte) this.charsCache[ii];
                }
                fromStream.write(this.bytesCache, 0, bytesWritten);
                charCount -= charsRead;
            }
        } catch (java.io.IOException ioe) {
            throw UtilException.createTransliterationFailedException(ioe.getMessage());
        }
    }

    /**
     * Decodes (doesn't really translate) bytes into chars (ASCII to UCS2)
     *
     * @param toTranslit
     *	The source bytes
     * @param startByteAt
     *	The position in the source to start from
     * @param result
     *	The destination chars
     * @param startResultAt
     *	The position in the destination to start from
     * @param byteCount
     *	The number of bytes to decode
     */
    private void _decode(byte[] toTranslit, int startByteAt, char[] result, int startResultAt, int byteCount) {
        for (int ii = 0; ii < byteCount; ++ii) {
            result[ii + startResultAt] = (char) (toTranslit[ii + startByteAt] & 0x00FF);
        }
    }

    @Override
    public String decode(byte[] toTranslit, int startByteAt, int byteCount) throws UtilException {
        // Empty input returns the shared empty string and leaves the caches unchanged.
        if (byteCount == 0) {
            return UtilTransliterator.EMPTY_STRING;
        }

        setCacheSize(byteCount);
        _decode(toTranslit, startByteAt, this.charsCache, 0, byteCount);
        return new String(this.charsCache, 0, byteCount);
    }

    @Override
    public int decode(byte[] toTranslit, int startByteAt, int byteCount, char[] result, int resultIndex) throws UtilException {
        if (byteCount == 0) {
            return 0;
        }

        // Caps the count at the array length, measured from index 0, not from startByteAt.
        if (byteCount > toTranslit.length) {
            byteCount = toTranslit.length;
        }

        _decode(toTranslit, startByteAt, result, resultIndex, byteCount);
        return byteCount;
    }

    @Override
    public String decode(byte[] toTranslit, int startByteAt, int byteCount, int maxCharCount) throws UtilException {
        // The cache must hold both the decoded bytes and any padding. With byteCount 3 and
        // maxCharCount 5, "abc" gets two spaces appended to give "abc  "; with byteCount 5 and
        // maxCharCount 3, only the first three chars are returned.
        setCacheSize(StrictMath.max(byteCount, maxCharCount));

        // assume 1-1 bytes to chars
        _decode(toTranslit, startByteAt, this.charsCache, 0, byteCount);
        for (int ii = byteCount; ii < maxCharCount; ++ii) {
            this.charsCache[ii] = (char) ' ';
        }

        return new String(this.charsCache, 0, maxCharCount);
    }

    @Override
    public InputStream decodeAsAsciiStream(InputStream in) throws UtilException {
        // Decoded chars have the same low bytes as the input, so the input stream already is the
        // ASCII stream.
        return in;
    }

    private InputStream _in;

    @Override
    public synchronized Reader decodeAsReader(InputStream in) throws UtilException {
        // The stream passes through the _in field into the anonymous reader's field initializer;
        // holding the lock until the reader is built keeps a concurrent call from replacing _in
        // before it is captured.
        _in = in;

        return new Reader() {
            private InputStream in = _in;
            private int length;
            private byte[] cache;

            @Override
            public int read() throws java.io.IOException {
                int i = in.read();
                if (i == -1) {
                    return -1;
                }

                // The result is widened back to an int in 0..255, with -1 kept free for end of
                // stream.
                return (char) (i & 0xFF);
            }

            @Override
            public int read(char[] toCharArray, int offset, int charCount) throws java.io.IOException {
                // Each reader keeps its own byte buffer, grown to the largest request, because one
                // input byte yields one char.
                if (cache == null || cache.length < charCount) {
                    cache = new byte[charCount];
                }

                int bytesRead = in.read(cache, 0, charCount);
                // Passes -1 at end of stream and 0 on an empty read through unchanged.
                if (bytesRead <= 0) {
                    return bytesRead;
                }

                UtilTransliteratorForASCII.this._decode(cache, 0, toCharArray, offset, bytesRead);
                return bytesRead;
            }

            @Override
            public void close() throws java.io.IOException {
                in.close();
            }
        };
    }
 
    @Override
    public synchronized InputStream decodeAsUCS2ByteStream(final InputStream in, final int count) throws UtilException {
        _in = in;

        return new InputStream() {
            private InputStream in = _in;

            @Override
            public int read() throws IOException {
                // Only bulk reads work, because output comes in two-byte pairs.
                throw new IOException("Single byte reads are not supported by this InputStream derivative");
            }

            @Override
            public int read(byte[] bytes, int startingAt, int bytesRequested) throws IOException {
                // Round the request down to an even number of bytes so that
                // whole chars are produced; e.g. a request for 15 bytes reads 14
                int requested = bytesRequested & 0xFFFFFFFE;

                // Requests of 0 or 1 byte cannot hold a whole char.
                if (requested == 0) {
                    return 0;
                }

                // Read half as many bytes, then spread them out in place as
                // big-endian UCS2 chars, working backwards from the end
                int half = requested / 2;
                // Input bytes land in the front half of the caller's buffer and are spread
                // backwards, so none is overwritten before it moves. For three bytes b0 b1 b2 at
                // offset 0, the result is 0 b0 0 b1 0 b2.
                int bytesRead = in.read(bytes, startingAt, half);
                if (bytesRead == -1) {
                    return -1;
                }

                int idx = startingAt + (bytesRead * 2) - 1;
                for (int ii = bytesRead - 1; ii >= 0; --ii) {
                    bytes[idx--] = bytes[startingAt + ii];
                    bytes[idx--] = 0;
                }

                return bytesRead * 2;
            }

            @Override
            public void close() throws IOException {
                in.close();
            }
        };
    }

    /**
     * Called by the inherited getDecoder only when no spare decoder is pooled.
     */
    @Override
    protected UtilDecoder createDecoder() throws UtilException {
        return new UtilASCIIDecoder();
    }

    /**
     * Called by the inherited getEncoder only when no spare encoder is pooled.
     */
    @Override
    protected UtilEncoder createEncoder() throws UtilException {
        return new UtilASCIIEncoder();
    }
}
