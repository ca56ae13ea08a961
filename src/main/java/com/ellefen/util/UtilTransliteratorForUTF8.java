/*
 * Converts between Java UTF-16 chars and UTF-8 bytes, in both directions, for strings, char
 * arrays, byte arrays and streams. The array encoders share one branch per char: one byte up to
 * U+007F, two up to U+07FF, three for other non-surrogate chars, and four for a surrogate pair
 * combined into one code point. Several methods write into the inherited bytesCache and charsCache
 * after calling setCacheSize, so a result that is the cache itself, as from encode(String, int[]),
 * is overwritten by the next call on the same instance. The stream encoders hand the work to a JDK
 * OutputStreamWriter, while decoding goes through the private _decode or, for streams, an
 * anonymous InputStream that emits UTF-16 as big-endian byte pairs.
 */
package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

public class UtilTransliteratorForUTF8 extends UtilTransliterator
{
    static private String footprint = "$Revision$";

    /**
     * Charset name given to OutputStreamWriter and InputStreamReader; the JDK accepts "UTF8" as an
     * alias of UTF-8.
     */
    private String   encoding = "UTF8";
    /**
     * One-element holder that encode(String) passes to encode(String, int[]) to receive the byte
     * count; it is created on first use and then reused, so all calls on one instance share it.
     */
    private int[]    resultLength;

    public UtilTransliteratorForUTF8()
    {
        setDefaultCacheSize();
    }

    /**
     * UTF-8 takes one to four bytes per character, so buffer sizes cannot be found by multiplying
     * a char count by a fixed width.
     */
    public boolean isFixedBytesPerChar()
    {
        return false;
    }

    /**
     * A surrogate pair becomes four bytes; a single BMP char never needs more than three.
     */
    public int getMaxBytesPerChar()
    {
        return 4;
    }

    /**
     * Each decoded byte yields at most one char: sequences of one, two or three bytes give one
     * char, four bytes give a two-char surrogate pair, and each invalid sequence gives one U+FFFD.
     */
    public int getMaxCharsPerByte()
    {
        return 1;
    }

    /**
     * Copies the first resultLength[0] bytes out of the shared cache returned by encode(String,
     * int[]), so the caller gets an array of exact length that later calls cannot overwrite.
     */
    public byte[] encode(String string) throws UtilException
    {
        if (resultLength == null)
        {
            resultLength = new int[1];
        }

        byte[] result = encode(string,resultLength);

        int resultLen = resultLength[0];
        byte nonCachedResult[] = new byte[resultLen];
        System.arraycopy(result, 0, nonCachedResult, 0, resultLen);
        return nonCachedResult;
    }

    /**
     * Encodes count chars from offset into bytesCache, tracking the write position in j, and
     * returns UtilByteArray.duplicate(bytesCache, j) so the returned array is separate from the
     * cache. setCacheSize(count) is called first because the loop writes into bytesCache directly.
     */
    public byte[] encode(char[] chars, int offset, int count) throws UtilException
    {
        setCacheSize(count);

        int c;
        int u;
        int j;
        char c2;

        j = 0;

        for (int i=0; i < count ; i++) 
        {
            c = chars[offset+i];
            if (c >= 0x0000 && c <= 0x007F) 
            {                       /* U+0000 - U+007F */
                bytesCache[j++] = (byte) c;
            } else if (c <= 0x07FF) 
            {                                 /* U+0080 - U+07FF */
                // Two bytes carry 5 + 6 bits: U+00E9 gives 0xC0|0x03 = 0xC3, then 0x80|0x29 =
                // 0xA9.
                bytesCache[j++] = (byte) (0xC0 | (c >>  6) & 0x1F);
                bytesCache[j++] = (byte) (0x80 | (c >>  0) & 0x3F);
            } else if ((c & 0xF800) != 0xD800) 
            {                    /* U+0800 - U+FFFF */
                // Reached for chars outside 0xD800-0xDFFF, which the 0xF800 mask tests in one
                // step; U+20AC gives 0xE2, 0x82, 0xAC.
                bytesCache[j++] = (byte) (0xE0 | (c >> 12) & 0x0F);
                bytesCache[j++] = (byte) (0x80 | (c >>  6) & 0x3F);
                bytesCache[j++] = (byte) (0x80 | (c >>  0) & 0x3F);
            } else 
            {                                            /* Surrogate pair */
                // A char in the surrogate range is taken as the high half, and the next char is
                // consumed as its low half by advancing i, so the loop does not visit it again.
                c2 = chars[offset+i+1];
                i++;

                // Folds both halves into one code point by removing the surrogate bases and adding
                // 0x10000: 0xD83D, 0xDE00 gives 0xF400 + 0x200 + 0x10000 = 0x1F600.
                u = ((c << 10) + c2) - ((0xD800 << 10) + 0xDC00 - 0x10000);

                // Code points up to 0x10FFFF have at most 21 bits, so u >>> 18 fits in the three
                // low bits of the lead byte; 0x1F600 is written as 0xF0 0x9F 0x98 0x80.
                bytesCache[j++] = (byte) (0xF0 | (u >>> 18));
                bytesCache[j++] = (byte) (0x80 | (u >> 12) & 0x3F);
                bytesCache[j++] = (byte) (0x80 | (u >>  6) & 0x3F);
                bytesCache[j++] = (byte) (0x80 | (u >>  0) & 0x3F);
            }
        }

        return UtilByteArray.duplicate(bytesCache, j);
    }

    /**
     * Same conversion as the method above, but it writes straight into the caller's array from
     * bytesOffset and returns the number of bytes written. No cache is used, so bytes must have
     * room for up to three bytes per input char (a pair takes four bytes for two chars).
     */
    public int encode(char[] chars, int offset, int count, byte[] bytes, int bytesOffset) throws UtilException
    {
        int j = 0;
        char c;
        char c2;

        for (int i=0; i < count ; i++) 
        {
            c = chars[offset+i];

            if (c >= 0x0000 && c <= 0x007F) 
            {                       /* U+0000 - U+007F */
                bytes[bytesOffset+j++] = (byte) c;
            } else if (c <= 0x07FF) 
            {                                 /* U+0080 - U+07FF */
                bytes[bytesOffset+j++] = (byte) (0xC0 | (c >>  6) & 0x1F);
                bytes[bytesOffset+j++] = (byte) (0x80 | (c >>  0) & 0x3F);
            } else if ((c & 0xF800) != 0xD800) 
            {                    /* U+0800 - U+FFFF */
                bytes[bytesOffset+j++] = (byte) (0xE0 | (c >> 12) & 0x0F);
                bytes[bytesOffset+j++] = (byte) (0x80 | (c >>  6) & 0x3F);
                bytes[bytesOffset+j++] = (byte) (0x80 | (c >>  0) & 0x3F);
            } else 
            {                                            /* Surrogate pair */
                int codePoint;

                c2 = chars[offset+i+1];
                i++;

                codePoint = ((c << 10) + c2) - ((0xD800 << 10) + 0xDC00 - 0x10000);

                bytes[bytesOffset+j++] = (byte) (0xF0 | (codePoint >>> 18));
                bytes[bytesOffset+j++] = (byte) (0x80 | (codePoint >> 12) & 0x3F);
                bytes[bytesOffset+j++] = (byte) (0x80 | (codePoint >>  6) & 0x3F);
                bytes[bytesOffset+j++] = (byte) (0x80 | (codePoint >>  0) & 0x3F);
            }
        }
        return j;
    }

    /**
     * Copies the string into charsCache, sized by setCharsCacheSize, and encodes it into the
     * caller's array at bytesOffset, returning the byte count; the caller must supply room for up
     * to three bytes per char.
     */
    public int encode(String string, byte[] bytes, int bytesOffset) throws UtilException
    {
        int k; // runs in UCS2 unicode space
        int j; // runs in utf8 byte space
        char c;
        int c2;

        int count = string.length();
        setCharsCacheSize(count);
        string.getChars(0,count,charsCache,0);

        j = 0;

        for (k=0; k < count ; k++) 
        {
            c = charsCache[k];
            if (c >= 0x0000 && c <= 0x007F) 
            {                       /* U+0000 - U+007F */
                bytes[bytesOffset+j++] = (byte) c;
            } else if (c <= 0x07FF) 
            {                                 /* U+0080 - U+07FF */
                bytes[bytesOffset+j++] = (byte) (0xC0 | (c >>  6) & 0x1F);
                bytes[bytesOffset+j++] = (byte) (0x80 | (c >>  0) & 0x3F);
            } else if ((c & 0xF800) != 0xD800) 
            {                    /* U+0800 - U+FFFF */
                bytes[bytesOffset+j++] = (byte) (0xE0 | (c >> 12) & 0x0F);
                bytes[bytesOffset+j++] = (byte) (0x80 | (c >>  6) & 0x3F);
                bytes[bytesOffset+j++] = (byte) (0x80 | (c >>  0) & 0x3F);
            } else 
            {                                            /* Surrogate pair */
                // c2 first holds the low surrogate and is then reused for the combined code point.
                c2 = charsCache[ ++k];

                c2 = ((c << 10) + c2) - ((0xD800 << 10) + 0xDC00 - 0x10000);

                bytes[bytesOffset+j++] = (byte) (0xF0 | (c2 >>> 18));
                bytes[bytesOffset+j++] = (byte) (0x80 | (c2 >> 12) & 0x3F);
                bytes[bytesOffset+j++] = (byte) (0x80 | (c2 >>  6) & 0x3F);
                bytes[bytesOffset+j++] = (byte) (0x80 | (c2 >>  0) & 0x3F);
            }

        }

        return j;
    }

    /**
     * Encodes into the inherited bytesCache and returns that cache itself, with the number of
     * valid bytes stored in resultLength[0]. Bytes past that index are leftovers, and the array is
     * overwritten by the next call that uses the cache.
     */
    public byte[] encode(String string, int[] resultLength) throws UtilException
    {
        int k; // runs in UCS2 unicode space
        int j; // runs in utf8 byte space
        char c;
        int c2;

        int count = string.length();
        setCacheSize(count);
        string.getChars(0,count,charsCache,0);

        j = 0;

        for (k=0; k < count ; k++) 
        {
            c = charsCache[k];
            if (c >= 0x0000 && c <= 0x007F) 
            {                       /* U+0000 - U+007F */
                bytesCache[j++] = (byte) c;
            } else if (c <= 0x07FF) 
            {                                 /* U+0080 - U+07FF */
                bytesCache[j++] = (byte) (0xC0 | (c >>  6) & 0x1F);
                bytesCache[j++] = (byte) (0x80 | (c >>  0) & 0x3F);
            } else if ((c & 0xF800) != 0xD800) 
            {                    /* U+0800 - U+FFFF */
                bytesCache[j++] = (byte) (0xE0 | (c >> 12) & 0x0F);
                bytesCache[j++] = (byte) (0x80 | (c >>  6) & 0x3F);
                bytesCache[j++] = (byte) (0x80 | (c >>  0) & 0x3F);
            } else 
            {                                            /* Surrogate pair */
                c2 = charsCache[ ++k];

                c2 = ((c << 10) + c2) - ((0xD800 << 10) + 0xDC00 - 0x10000);

                bytesCache[j++] = (byte) (0xF0 | (c2 >>> 18));
                bytesCache[j++] = (byte) (0x80 | (c2 >> 12) & 0x3F);
                bytesCache[j++] = (byte) (0x80 | (c2 >>  6) & 0x3F);
                bytesCache[j++] = (byte) (0x80 | (c2 >>  0) & 0x3F);
            }

        }

        resultLength[0] = j;

        return bytesCache;
    }

    /**
     * Treats each input byte as a char from U+0000 to U+00FF and writes those chars as UTF-8, so
     * byte 0xE9 becomes U+00E9 and then 0xC3 0xA9. Reads at most streamChunkSize bytes per pass
     * until inputLength bytes have been consumed; a zero or negative inputLength writes nothing.
     */
    public void encode(InputStream input, int inputLength, OutputStream output) throws UtilException
    {
        try
        {
            int i;
            int bytesRead;

            int count = inputLength;

            // The caches are sized to the chunk size because bytesCache and charsCache each hold
            // one chunk.
            setCacheSize(streamChunkSize);
            // A new writer wraps output on each call; it is flushed but not closed, so output
            // stays open for the caller.
            OutputStreamWriter out = new OutputStreamWriter(output, encoding);

            while (count > 0)
            {
                int chunk_count = Math.min(count,streamChunkSize);
                bytesRead = input.read(bytesCache,0,chunk_count);

                // End of input before inputLength bytes arrive is reported as error 1002 rather
                // than as a short write.
                if ( bytesRead == -1)
                    throw new UtilException(1002);

                for (i=0;i<bytesRead;i++)
                    charsCache[i] = (char) (bytesCache[i] & 0x000000FF);

                out.write(charsCache,0,bytesRead);

                // A short read only lowers count by what arrived, and the loop keeps reading.
                count += -bytesRead;
            }
            // Flushing pushes any chars the writer still buffers into output before returning.
            out.flush();
        }
        catch(IOException t)
        {
            // I/O failures, including an unsupported charset name, are rethrown as a
            // transliteration failure carrying the original message.
            throw UtilException.createTransliterationFailedException(t.getMessage());
        }
    }

    /**
     * Copies inputLength chars from the reader to output as UTF-8, in chunks of at most
     * streamChunkSize, using charsCache as the transfer buffer; ending early raises error 1002.
     */
    public void encode(Reader input, int inputLength, OutputStream output) throws UtilException
    {
        try
        {
            int bytesRead;

            int count = inputLength;

            setCacheSize(streamChunkSize);
            OutputStreamWriter out = new OutputStreamWriter(output, encoding);

            while (count > 0)
            {
                int chunk_count = Math.min(count,streamChunkSize);
                bytesRead = input.read(charsCache,0,chunk_count);

                if ( bytesRead == -1)
                    throw new UtilException(1002);

                out.write(charsCache,0,bytesRead);

                count += -bytesRead;
            }
            out.flush();
        }
        catch(IOException t)
        {
            throw UtilException.createTransliterationFailedException(t.getMessage());
        }
    }

    /**
     * Same as the int overload, but the remaining count is kept in a long, so lengths above
     * Integer.MAX_VALUE work; each read is still limited to streamChunkSize chars.
     */
    public void encode(Reader reader, long inputLength, OutputStream outStream) throws UtilException
    {
        try 
        {
            int count;
            int chunk_count = streamChunkSize;
            long count_to_go;
            int bytesRead;

            setCacheSize(streamChunkSize);
            OutputStreamWriter out = new OutputStreamWriter(outStream, encoding);

            count_to_go = inputLength;

            while (count_to_go > 0)
            {
                // The cast to int happens only when count_to_go is below the chunk size, so it
                // cannot overflow.
                if (count_to_go < chunk_count)
                    count = (int) count_to_go;
                else
                    count = streamChunkSize;

                bytesRead = reader.read( charsCache, 0, count);

                if ( bytesRead == -1)
                {
                    throw new UtilException(1002);
                }
                out.write(charsCache,0,bytesRead);

                count_to_go += -bytesRead;
            }
            out.flush();
        }
        catch (IOException e)
        {
            throw UtilException.createTransliterationFailedException(e.getMessage());
        }
    }

    /**
     * Decodes count bytes from offset into chars starting at charsOffset and returns how many
     * chars were written. The switch on the high nibble of each lead byte picks the sequence
     * length: 0-7 one byte, 12-13 two, 14 three, 15 four, and 8-11 (a stray continuation byte) is
     * invalid. For malformed input, allowExceptionForInvalidEncodedData chooses between throwing
     * and writing U+FFFD.
     */
    private int _decode(byte[] bytes, int offset, int count,char[] chars, int charsOffset) throws UtilException
    {
        int charCount = 0;
        byte b1;
        byte b2;
        byte b3;
        byte b4;
        int c;
        int i = 0;

        while (i < count && (charCount < chars.length+charsOffset))
        {
            b1 = bytes[i+offset];
            // Masking gives an unsigned 0-255 value, so the shift below sees the high nibble and
            // not sign bits.
            c  = b1 & 0x000000FF;

            switch (c >> 4)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    // 0xxxxxxx
                    i++;
                    chars[charCount+charsOffset] = (char) c;
                    charCount++;
                    break;

                case 12: 
                case 13:
                    // 110x xxxx   10xx xxxx

                    i += 2;
                    // i has already moved past the whole sequence, so i > count means the sequence
                    // runs past the end of the input; one U+FFFD stands for the truncated bytes,
                    // and the loop then ends because i is at least count.
                    if (i > count)
                    {
                        if (UtilTransliterator.allowExceptionForInvalidEncodedData)
                            throw UtilException.createTransliterationFailedException("invalid UTF8 data");
                        else
                            chars[charCount+charsOffset] = (char) 0xFFFD;
                    }
                    else
                    {
                        b2 = bytes[offset + i-1];

                        // A second byte that is not 10xxxxxx is consumed with the lead and
                        // replaced by one U+FFFD, so it is not retried as a lead byte.
                        if ((b2 & 0xC0) != 0x80)
                        {
                            if (UtilTransliterator.allowExceptionForInvalidEncodedData)
                                throw UtilException.createTransliterationFailedException("invalid UTF8 data");
                            else
                                chars[charCount+charsOffset] = (char) 0xFFFD;
                        }
                        else
                        {
                            // Example: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = U+00E9.
                            chars[charCount+charsOffset] = (char)( ( (c & 0x1F) << 6) | (b2 & 0x3F) );
                        }
                    }
                    charCount++;
                    break;

                case 14: 
                    // 1110 xxxx  10xx xxxx  10xx xxxx

                    i += 3;
                    if (i > count)
                    {
                        if (UtilTransliterator.allowExceptionForInvalidEncodedData)
                            throw UtilException.createTransliterationFailedException("invalid UTF8 data");
                        else
                            chars[charCount+charsOffset] = (char) 0xFFFD;
                        charCount++;
                    }
                    else
                    {
                        b2 = bytes[offset + i-2];
                        b3 = bytes[offset + i-1];

                        // Both trailing bytes must match 10xxxxxx; otherwise all three bytes give
                        // one U+FFFD.
                        if (((b2 & 0xC0) != 0x80)  || ((b3 & 0xC0) != 0x80))
                        {
                            if (UtilTransliterator.allowExceptionForInvalidEncodedData)
                                throw UtilException.createTransliterationFailedException("invalid UTF8 data");
                            else
                                chars[charCount+charsOffset] = (char) 0xFFFD;
                        }
                        else
                        {
                            // Example: 0xE2 0x82 0xAC gives 0x2000 | 0x80 | 0x2C = U+20AC.
                            chars[charCount+charsOffset] =
                                (char)(  ((c & 0xF) << 12) | ((b2 & 0x3F) << 6) | ((b3 & 0x3F) << 0) );
                        }
                        charCount++;
                    }
                    break;

                case 15: 
                    // 1111 0xxx  10xx xxxx  10xx xxxx 10xx xxxx
                    // more than 64k chars

                    i += 4;
                    if (i > count)
                    {
                        if (UtilTransliterator.allowExceptionForInvalidEncodedData)
                            throw UtilException.createTransliterationFailedException("invalid UTF8 data");
                        else
                            chars[charCount+charsOffset] = (char) 0xFFFD;
                        charCount++;
                    }
                    else
                    {
                        int u;
                        // A four-byte sequence needs two chars for its surrogate pair; when chars
                        // has fewer than two slots past charsOffset, setting i to count ends the
                        // loop and this sequence is left out of the result.
                        if (chars.length-charsOffset <2)
                        {
                            // not enough room for the UCS2 encoding (hi-word / low-word)
                            i = count; // to exit the loop !
                            break;
                        }

                        b2 = bytes[offset +i-3];
                        b3 = bytes[offset +i-2];
                        b4 = bytes[offset +i-1];

                        // Leads 0xF8-0xFF also have high nibble 15, so bit 0x08 separates them
                        // from the valid leads 0xF0-0xF7.
                        if (((c & 0x08) != 0) || ((b2 & 0xC0) != 0x80) || ((b3 & 0xC0) != 0x80)
                            || ((b4 & 0xC0) != 0x80))
                        {
                            if (UtilTransliterator.allowExceptionForInvalidEncodedData)
                                throw UtilException.createTransliterationFailedException("invalid UTF8 data");
                            else
                                chars[charCount+charsOffset] = (char) 0xFFFD;
                        }
                        else
                        {
                            int w1;
                            int w2;

                            // Collects 3 + 6 + 6 + 6 = 21 bits; 0xF0 0x9F 0x98 0x80 gives 0x1F600.
                            u = ( (c & 0x7) << 18) | ((b2 & 0x3F) << 12) | ((b3 & 0x3F) << 6) | ((b4 & 0x3F) << 0);

                            // Splits the code point back into UTF-16: the high half is (u >> 10) +
                            // 0xD7C0 and the low half is the bottom ten bits plus 0xDC00, so
                            // 0x1F600 gives 0xD83D, then 0xDE00.
                            w1 = ((u >> 10) + (0xD800 - (0x10000 >> 10)));
                            w2 = ( u & 0x3FF | 0xDC00 );

                            chars[charCount+charsOffset] = (char)(w1);
                            // Together with the increment after the if-else, a valid sequence
                            // advances charCount by two, while an invalid one, which writes one
                            // U+FFFD, advances it by one.
                            charCount++;
                            chars[charCount+charsOffset] = (char)(w2);
                        }
                        charCount++;
                    }
                    break;

                // High nibbles 8-11 are continuation bytes with no lead; each such byte gives one
                // U+FFFD, and only that byte is skipped.
                default: 
                    // 10xx xxxx,  1111 1xxx
                    if (UtilTransliterator.allowExceptionForInvalidEncodedData)
                        throw UtilException.createTransliterationFailedException("invalid UTF8 data");
                    else
                        chars[charCount+charsOffset] = (char) 0xFFFD;
                    i++;
                    charCount++;
                    break;
            }
        }
        return charCount;
    }

    /**
     * Decodes into charsCache and builds a new String from it, so the result does not share the
     * cache. setCacheSize(count) is given the byte count because each byte yields at most one
     * char. A count of zero returns EMPTY_STRING without touching the cache.
     */
    public String decode(byte[] bytes, int offset, int count) throws UtilException
    {
        if (count == 0)
            return EMPTY_STRING;
        else
        {
            int charCount;

            setCacheSize(count);

            charCount = _decode(bytes, offset, count,charsCache,0);

            String result = new String(charsCache,0,charCount);

            return result;
        }
    }

    /**
     * Writes into the caller's array and returns the char count; a count of zero returns 0 without
     * reading any bytes.
     */
    public int decode(byte[] bytes, int offset, int count, char[] chars, int charsOffset) throws UtilException
    {
        if (count == 0)
            return 0;
        else
            return _decode(bytes, offset, count,chars,charsOffset);
    }

    /**
     * Decodes, then pads with spaces (0x20) up to finalLength, so "AB" with finalLength 5 gives
     * "AB   "; longer decoded text is cut to finalLength. setCacheSize gets the larger of count
     * and finalLength because the decode writes up to count chars and the padding writes up to
     * finalLength.
     */
    public String decode(byte[] bytes, int offset, int count, int finalLength) throws UtilException
    {
        int i;

        setCacheSize(Math.max(count,finalLength));

        int actualLength = _decode(bytes, offset, count,charsCache,0);

        for (i=actualLength;i<finalLength;i++)
            charsCache[i] = 0x0020;

        String result = new String(charsCache,0,finalLength);

        return result;
    }

    /**
     * Hands decoding to the JDK InputStreamReader; an unsupported charset name becomes error 1007
     * carrying that name.
     */
    public Reader decodeAsReader(InputStream input) throws UtilException
    {
        try 
        {
            return new InputStreamReader(input,encoding);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new UtilException(1007, encoding);
        }
    }

    /**
     * Returns a stream that reads UTF-8 from input and yields each decoded char as two bytes, high
     * byte first, so 'A' becomes 0x00 0x41 and U+1F600 becomes 0xD8 0x3D 0xDE 0x00. Only
     * read(byte[], int, int) works; the single-byte read throws.
     */
    public synchronized InputStream decodeAsUCS2ByteStream(final InputStream input, int byteLength) throws UtilException
    {
        // Every stream returned here keeps its own source and held-back lead byte, so a later
        // call does not affect streams handed out earlier.

        return new InputStream()
            {
                // the stream's source, and the lead byte of a 4-byte sequence held back until the
                // next read ('0' means none)
                private InputStream sourceStream = input;
                // Only a byte with high nibble 15 is ever stored here, so 0 cannot clash with a
                // real held-back byte.
                private int previousLeadChar = 0;

                // Fills bytes from offset with up to count bytes and returns how many were
                // written; charCount counts bytes, two per char. Because count is even and every
                // char adds two, charCount < count always leaves room for one more BMP char, and
                // the next lead byte is read only after that check, so no byte is consumed without
                // being written or held back.
                private int _decode(byte[] bytes, int offset, int count) throws java.io.IOException
                {
                    char c;

                    int charCount = 0;

                    // check if leftoverChar

                    int u;
                    // A lead byte held back by the previous call is used before reading the
                    // source.
                    if (previousLeadChar != 0) 
                    {
                        u = previousLeadChar;
                        previousLeadChar = 0;
                    } 
                    else 
                    {
                        u = sourceStream.read();
                        // -1 is returned only when the source is exhausted before this call has
                        // read any byte.
                        if ( u == -1 ) 
                            return -1;
                    }

                    do
                    {
                        switch (u >> 4)
                        {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                // 0xxxxxxx
                                c = (char) u;
                                break;

                            case 12: 
                            case 13:
                                // 110x xxxx   10xx xxxx
                                int u2 = sourceStream.read();
                                // A missing or malformed trailing byte throws an IOException or
                                // becomes U+FFFD, following allowExceptionForInvalidEncodedData; a
                                // malformed trailing byte is consumed, not reread as a lead.
                                if (u2 == -1) 
                                {
                                    if (UtilTransliterator.allowExceptionForInvalidEncodedData)
                                        throw new IOException(UtilException.getLocalizedReason(1009, "invalid UTF8 data"));
                                    c = (char) 0xFFFD;
                                } 
                                else if ((u2 & 0xC0) != 0x80)
                                {
                                    if (UtilTransliterator.allowExceptionForInvalidEncodedData)
                                        throw new IOException(UtilException.getLocalizedReason(1009, "invalid UTF8 data"));
                                    c = (char) 0xFFFD;
                                } 
                                else 
                                {
                                    c = (char) (((u & 0x1F) << 6) | (u2 & 0x3F));
                                }
                                break;

                            case 14: 
                                // 1110 xxxx  10xx xxxx  10xx xxxx
                                int u2b = sourceStream.read();
                                if (u2b == -1) 
                                {
                                    if (UtilTransliterator.allowExceptionForInvalidEncodedData)
                                        throw new IOException(UtilException.getLocalizedReason(1009, "invalid UTF8 data"));
                                    c = (char) 0xFFFD;
                                } 
                                else 
                                {
                                    int u3 = sourceStream.read();

                                    if (u3  == -1)
                                    {
                                        if (UtilTransliterator.allowExceptionForInvalidEncodedData)
                                            throw new IOException(UtilException.getLocalizedReason(1009, "invalid UTF8 data"));
                                        c = (char) 0xFFFD;
                                    }
                                    else if( (u2b & 0xC0) != 0x80 || (u3 & 0xC0) != 0x80) 
                                    {
                                        if (UtilTransliterator.allowExceptionForInvalidEncodedData)
                                            throw new IOException(UtilException.getLocalizedReason(1009, "invalid UTF8 data"));
                                        c = (char) 0xFFFD;
                                    } 
                                    else 
                                    {
                                        c = (char) (((u & 0xF) << 12) | ((u2b & 0x3F) << 6) | ((u3 & 0x3F) << 0));
                                    }
                                }
                                break;

                            // A four-byte sequence yields a surrogate pair, four output bytes; if
                            // fewer remain, the lead byte is saved in previousLeadChar and the
                            // bytes written so far are returned, so the pair comes out on the next
                            // read. Example: with count 4 and one char already written, 2 + 4 > 4,
                            // so the lead is held.
                            case 15: 
                                // 1111 0xxx  10xx xxxx  10xx xxxx 10xx xxxx
                                if (charCount+4 > count)
                                {
                                    // not enough place in buffer for UCS-2
                                    previousLeadChar = u;
                                    return charCount;
                                }
                                int u2_ = sourceStream.read();
                                if (u2_ == -1) 
                                {
                                    if (UtilTransliterator.allowExceptionForInvalidEncodedData)
                                        throw new IOException(UtilException.getLocalizedReason(1009, "invalid UTF8 data"));
                                    c = (char) 0xFFFD;
                                    // break leaves the switch, and the U+FFFD is written by the
                                    // common code after it.
                                    break;
                                } 
                                else 
                                {
                                    int u3_ = sourceStream.read();

                                    if (u3_ == -1)
                                    {
                                        if (UtilTransliterator.allowExceptionForInvalidEncodedData)
                                            throw new IOException(UtilException.getLocalizedReason(1009, "invalid UTF8 data"));
                                        c = (char) 0xFFFD;
                                        break;
                                    } 
                                    else 
                                    {
                                        int u4_ = sourceStream.read();

                                        if (u4_ == -1)
                                        {
                                            if (UtilTransliterator.allowExceptionForInvalidEncodedData)
                                                throw new IOException(UtilException.getLocalizedReason(1009, "invalid UTF8 data"));
                                            c = (char) 0xFFFD;
                                            break;
                                        }
                                        else if( ((u & 0x08) != 0) || (u2_ & 0xC0) != 0x80 || (u3_ & 0xC0) != 0x80 || (u4_ & 0xC0) != 0x80) 
                                        {
                                            if (UtilTransliterator.allowExceptionForInvalidEncodedData)
                                                throw new IOException(UtilException.getLocalizedReason(1009, "invalid UTF8 data"));
                                            c = (char) 0xFFFD;
                                            break;
                                        } 
                                        else 
                                        {
                                            // Same 21-bit assembly and surrogate split as in the
                                            // outer _decode.
                                            int col_u = ( (u & 0x7) << 18) | ((u2_ & 0x3F) << 12) | ((u3_ & 0x3F) << 6) | ((u4_ & 0x3F) << 0);


                                            char w1 = (char)((col_u >> 10) + (0xD800 - (0x10000 >> 10)));
                                            c = (char)( col_u & 0x3FF | 0xDC00 );

                                            // internal buffer is not useful since we cannot make the difference between
                                            // a raw int u coming out of sourceStream.read() and the 2 w1, w2 chars needed to
                                            // be stored in the byte[] bytes parameter.
                                            charCount+=2;
                                            // The high surrogate fills the first two of the four
                                            // bytes here; the low surrogate, left in c, is written
                                            // after the switch like any other char.
                                            int index = offset + charCount;
                                            bytes[index-2] = (byte) (w1 >>> 8);
                                            bytes[index-1] = (byte) w1;
                                        }
                                    }
                                }
                                break;
                            default:
                                if( UtilTransliterator.allowExceptionForInvalidEncodedData)
                                    throw new IOException(UtilException.getLocalizedReason(1009, "invalid UTF8 data"));
                                c = (char) 0xFFFD;
                                break;
                        }

                        charCount+=2;

                        int index = offset + charCount;
                        bytes[index - 2] = (byte) (c >> 8);
                        bytes[index - 1] = (byte) c;

                        // Returns before reading another byte once the buffer is full, so no input
                        // is lost.
                        if (charCount >= count)
                            return charCount;

                        // A -1 here ends the loop, and the bytes written so far are returned.
                        u = sourceStream.read();
                    } 
                    while (u != -1) ;

                    if (charCount == 0)
                        return -1;

                    return charCount;
                }

                public int read() throws IOException 
                {
                    throw new IOException("Single byte reads are not supported by this InputStream derivative");
                }


                public int read(byte bytes[], int offset, int count) throws IOException 
                {
                    // read a char ... return a byte...
                    count = count & ~1; // make count an even number
                    // A request for one byte rounds down to zero and returns 0, since a char is
                    // never split across reads.
                    if (count == 0)
                        return 0;
                    return _decode(bytes,offset,count);
                }


                public void close() throws IOException 
                {
                    // This closes the stream this one was created for.
                    sourceStream.close();
                }
            };
    }

    /**
     * Each call returns a new UtilUTF8Decoder.
     */
    protected UtilDecoder createDecoder() throws UtilException
    {
        return new UtilUTF8Decoder();
    }

    /**
     * Each call returns a new UtilUTF8Encoder.
     */
    protected UtilEncoder createEncoder() throws UtilException
    {
        return new UtilUTF8Encoder();
    }
}
