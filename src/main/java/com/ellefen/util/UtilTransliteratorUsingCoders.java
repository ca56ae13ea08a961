/*
 * Does all encoding and decoding through encoders and decoders created by the subclass, sized by
 * minBytesPerChar and maxBytesPerChar. Array methods borrow a coder with getEncoder or getDecoder
 * and give it back in finally. The convenience forms work in the shared charsCache and bytesCache
 * after setCacheSize, so they copy their results out, except where the caller receives bytesCache
 * itself. Stream methods work in chunks of streamChunkSize, and decodeAsReader gives each reader a
 * decoder of its own.
 */
package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

/**
 * Transliterator whose encoding and decoding is done by the encoder and decoder that the subclass
 * creates (UtilTransliteratorForUCS2, UtilTransliteratorUsingICUTable). The subclass sets
 * minBytesPerChar and maxBytesPerChar before it sizes the caches.
 */
public abstract class UtilTransliteratorUsingCoders extends UtilTransliterator
{
    private static String footprint = "$Revision$";

    int maxBytesPerChar;
    int minBytesPerChar;

    //
    // source of the reader returned by decodeAsReader; handed to the reader when it is created.
    //
    private InputStream sourceStream;

    public boolean isFixedBytesPerChar()
    {
        // True for UCS2, where both sizes are 2.
        return maxBytesPerChar == minBytesPerChar;
    }

    public int getMaxBytesPerChar()
    {
        return maxBytesPerChar;
    }

    /**
     * No byte sequence decodes to more chars than it has bytes.
     */
    public int getMaxCharsPerByte()
    {
        return 1;
    }

    public byte[] encode(String string) throws UtilException
    {
        int[] length = new int[1];
        byte[] result = encode(string, length);
        // The result is copied because the next call reuses bytesCache; only the first length[0]
        // bytes are valid.
        return UtilByteArray.duplicate(result, length[0]);
    }

    public byte[] encode(char[] chars, int offset, int count) throws UtilException
    {
        // The cache size is counted in chars; bytesCache is filled from its start and copied out
        // at its real length.
        setCacheSize(count);
        int j = encode(chars, offset, count, bytesCache, 0);
        return UtilByteArray.duplicate(bytesCache, j);
    }

    /**
     * The caller must leave room for maxBytesPerChar bytes per char.
     */
    public int encode(char[] chars, int offset, int count, byte[] bytes, int bytesOffset) throws UtilException
    {
        UtilEncoder encoder = getEncoder();
        try
        {
            // Output is limited to count * maxBytesPerChar bytes, so 3 UCS2 chars may write up to
            // 6 bytes. Releasing in finally returns the encoder even when encoding throws.
            return encoder.encode(chars, offset, count, bytes, bytesOffset, count * maxBytesPerChar, true);
        }
        finally
        {
            releaseEncoder(encoder);
        }
    }

    public int encode(String string, byte[] bytes, int bytesOffset) throws UtilException
    {
        int count = string.length();
        // Only the chars cache is sized, because the bytes go into the caller's array.
        setCharsCacheSize(count);
        string.getChars(0, count, charsCache, 0);
        return encode(charsCache, 0, count, bytes, bytesOffset);
    }

    public byte[] encode(String string, int[] resultLength) throws UtilException
    {
        int count = string.length();
        setCacheSize(count);
        string.getChars(0, count, charsCache, 0);
        resultLength[0] = encode(charsCache, 0, count, bytesCache, 0);
        // Returns the shared cache itself. The next call on this transliterator overwrites it, and
        // only resultLength[0] bytes are meaningful.
        return bytesCache;
    }

    /**
     * Each source byte is taken as the char of the same value (ISO-8859-1 style).
     */
    public void encode(InputStream input, int inputLength, OutputStream output) throws UtilException
    {
        setCacheSize(streamChunkSize);
        try
        {
            while (inputLength > 0)
            {
                // inputLength counts bytes; a stream that ends before that many bytes throws 1002.
                int read = input.read(bytesCache, 0, Math.min(inputLength, streamChunkSize));
                if (read == -1)
                {
                    throw new UtilException(1002);
                }
                for (int i = 0; i < read; i++)
                {
                    // For example, byte 0xE9 becomes char U+00E9. bytesCache can then receive the
                    // encoded output, because its input has already been copied into charsCache.
                    charsCache[i] = (char)(bytesCache[i] & 0xFF);
                }
                output.write(bytesCache, 0, encode(charsCache, 0, read, bytesCache, 0));
                inputLength -= read;
            }
        }
        catch (IOException ioe)
        {
            throw UtilException.createTransliterationFailedException(ioe.getMessage());
        }
    }

    public void encode(Reader input, int inputLength, OutputStream output) throws UtilException
    {
        setCacheSize(streamChunkSize);
        try
        {
            while (inputLength > 0)
            {
                // Here inputLength counts chars, not bytes.
                int read = input.read(charsCache, 0, Math.min(inputLength, streamChunkSize));
                if (read == -1)
                {
                    throw new UtilException(1002);
                }
                output.write(bytesCache, 0, encode(charsCache, 0, read, bytesCache, 0));
                inputLength -= read;
            }
        }
        catch (IOException ioe)
        {
            throw UtilException.createTransliterationFailedException(ioe.getMessage());
        }
    }

    public String decode(byte[] bytes, int offset, int count) throws UtilException
    {
        if (count == 0)
        {
            // An empty slice returns at once without sizing the caches.
            return EMPTY_STRING;
        }
        setCacheSize(count);
        int chars = decode(bytes, offset, count, charsCache, 0);
        return new String(charsCache, 0, chars);
    }

    /**
     * A char cut off at the end throws when allowExceptionForInvalidEncodedData is set and becomes
     * the decoder's substitute ('?' or the table's substitution char) otherwise.
     */
    public int decode(byte[] bytes, int offset, int count, char[] chars, int charsOffset) throws UtilException
    {
        UtilDecoder decoder = getDecoder();
        try
        {
            // Output is limited by the room left in chars after charsOffset.
            return decoder.decode(bytes, offset, count, chars, charsOffset, chars.length - charsOffset, true);
        }
        finally
        {
            releaseDecoder(decoder);
        }
    }

    /**
     * The result is always finalLength chars, cut or padded with spaces.
     */
    public String decode(byte[] bytes, int offset, int count, int finalLength) throws UtilException
    {
        setCacheSize(Math.max(count, finalLength));
        int chars = decode(bytes, offset, count, charsCache, 0);
        // Three decoded chars with finalLength 5 give "abc" plus two spaces; seven decoded chars
        // with finalLength 5 keep only the first five.
        for (int i = chars; i < finalLength; i++)
        {
            charsCache[i] = ' ';
        }
        return new String(charsCache, 0, finalLength);
    }

    public synchronized Reader decodeAsReader(InputStream input) throws UtilException
    {
        sourceStream = input;
        // A new decoder, not one from getDecoder, because it keeps a partial char between read
        // calls and belongs to this reader alone.
        final UtilDecoder decoder = createDecoder();

        return new Reader()
        {
            // Copied from sourceStream while decodeAsReader still holds the lock, so a later call
            // cannot change this reader's source.
            private InputStream in = sourceStream;
            private byte[] bytes;

            public int read(char[] chars, int offset, int count) throws IOException
            {
                if (count == 0)
                {
                    return 0;
                }
                // The buffer only grows, to count * minBytesPerChar bytes, which is the most one
                // read asks for.
                if (bytes == null || bytes.length < count * minBytesPerChar)
                {
                    bytes = new byte[count * minBytesPerChar];
                }
                try
                {
                    // A byte held by the decoder needs one byte more to make its char, and each
                    // other char of the request takes minBytesPerChar bytes at the least. A read
                    // that gives only part of a char decodes to no char, and the part is held.
                    while (true)
                    {
                        // UCS2 example: with count 4 and one byte held, at most 7 bytes are read.
                        // Together with the held byte that makes 8 bytes, exactly 4 chars, so the
                        // output never exceeds count.
                        int length = decoder.hasState() ? (count - 1) * minBytesPerChar + 1 : count * minBytesPerChar;
                        int read = in.read(bytes, 0, length);
                        if (read == -1)
                        {
                            // A byte still held at the end is an incomplete char.
                            decoder.decode(bytes, 0, 0, chars, offset, 0, true);
                            return -1;
                        }
                        // A false final flag lets the decoder keep a trailing odd byte for the
                        // next read.
                        int decoded = decoder.decode(bytes, 0, read, chars, offset, count, false);
                        if (decoded > 0)
                        {
                            return decoded;
                        }
                    }
                }
                catch (UtilException e)
                {
                    // Reader.read may throw only IOException, so the UtilException is converted.
                    throw e.createIOException();
                }
            }

            public void close() throws IOException
            {
                // Closing the reader also closes the source stream.
                in.close();
            }
        };
    }
}
