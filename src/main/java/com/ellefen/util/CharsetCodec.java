/*
 * Converts text to and from bytes through one java.nio Charset chosen when the object is built.
 * The constructor first tries the scheme name as given. If the platform does not know it, the
 * constructor tries ICU's provider, loaded reflectively, under the "cp", "ibm-" and "windows-"
 * prefixes. Encoding goes through String.getBytes and decoding through new String. The streaming
 * methods reuse the inherited chunkSize, byteBuf and charBuf after ensureCapacity. openInputStream
 * wraps a byte stream so that it yields each decoded char as two bytes.
 */
package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.Arrays;

public class CharsetCodec extends TextCodec
{
    private static String revision = "$Revision$";

    /**
     * Resolved once in the constructor and never reassigned afterwards; every encode, decode and
     * stream method below goes through it.
     */
    private Charset charset;

    /**
     * Tried in this order when the platform does not recognise the name, and the first prefix that
     * yields a charset wins.
     */
    private static final String [] charsetPrefixes = { "cp", "ibm-", "windows-" };

    /**
     * Cast down from the encoder's float maximum, so any fractional part is truncated.
     */
    int maxBytesPerChar;
    int asciiZeroLength;
    
    public CharsetCodec(String encodingScheme) throws CodecException
    {
        // Names the platform knows are used exactly as given; only unknown names go through the
        // prefix search below.
        if (Charset.isSupported(encodingScheme))
        {
            charset = Charset.forName(encodingScheme);
        }
        else
        {
            CharsetProvider icuProvider = null;
            try
            {
                // If the ICU class is absent, the exception is swallowed below, the loop never
                // runs, and the name fails with error 1007.
                icuProvider = (CharsetProvider)Class.forName("com.ibm.icu.charset.CharsetProviderICU").newInstance();

                String scheme = encodingScheme;
                // A leading "cp" in either case is stripped only when something follows it.
                // "CP1047" becomes "1047" and is then tried as "cp1047", "ibm-1047" and
                // "windows-1047", while a bare "cp" is kept whole.
                if (encodingScheme.length() > 2)
                {
                    char c1 = encodingScheme.charAt(0);
                    char c2 = encodingScheme.charAt(1);

                    if ((c1 == 'c' || c1 == 'C') && (c2 == 'p' || c2 == 'P'))
                    {
                        scheme = encodingScheme.substring(2);
                    }
                }

                for (String tail : charsetPrefixes)
                {
                    String name = tail + scheme;
                    if (Charset.isSupported(name))
                    {
                        charset = Charset.forName(name);
                    }
                    else
                    {
                        // Each prefixed name the platform rejects is looked up through ICU
                        // instead, and a null result moves on to the next prefix.
                        charset = icuProvider.charsetForName(name);
                    }
                    if (charset != null) break;
                }
            }
            catch (Exception e) { }
            
            // Any failure above, including a lookup that throws, ends here with charset still
            // null.
            if (charset == null) throw new CodecException(1007, encodingScheme);
        }
        
        // These two values drive isSingleByte. A charset that spends as many bytes on the digit
        // '0' as on its worst-case char counts as single-byte: 1 against 1 for a one-byte table,
        // but 1 against 3 for UTF-8.
        maxBytesPerChar = (int)charset.newEncoder().maxBytesPerChar();
        asciiZeroLength = "0".getBytes(charset).length;
        
        // Post-constructor setup
        finishSetup();
    }
    
    @Override
    public boolean isSingleByte()
    {
        return maxBytesPerChar == asciiZeroLength;
    }
    
    @Override
    public int maxBytesPerChar()
    {
        return maxBytesPerChar;
    }
    
    @Override
    public int minBytesPerChar()
    {
        // Fixed at 1 for every charset rather than derived from the encoder.
        return 1;
    }
    
    @Override
    public int encodeInto(String source, byte [] dest, int destOffset) throws CodecException
    {
        // The whole string is encoded before copying, so dest needs bytes.length free slots from
        // destOffset or arraycopy throws. The return is a byte count and can exceed
        // source.length() for multi-byte charsets. Unmappable chars become the charset's
        // replacement bytes rather than raising an error.
        byte [] bytes = source.getBytes(charset);
        System.arraycopy(bytes, 0, dest, destOffset, bytes.length);
        return bytes.length;
    }
    
    @Override
    public byte [] encode(String s) throws CodecException
    {
        return s.getBytes(charset);
    }

    @Override
    public int encodeChars(char [] chars, int offset, int length, byte [] dest, int destOffset) throws CodecException
    {
        // Only the requested slice is turned into a String and encoded; dest needs the same room
        // as in encodeInto.
        String s = new String(chars, offset, length);
        byte [] bytes = s.getBytes(charset);
        System.arraycopy(bytes, 0, dest, destOffset, bytes.length);
        return bytes.length;
    }
    
    @Override
    public byte [] encodeToBytes(char [] chars, int offset, int length) throws CodecException
    {
        return (new String(chars, offset, length)).getBytes(charset);
    }

    @Override
    public byte [] encodeWithLength(String source, int[] dummy) throws CodecException
    {
        // The length slot always equals the returned array's length here.
        byte [] bytes = encode(source);
        dummy[0] = bytes.length;
        return bytes;
    }

    @Override
    public void transcodeStream(InputStream inStream, int length, OutputStream outStream) throws CodecException
    {
        // Sizes the inherited byteBuf and charBuf for one chunk before the loop indexes them.
        ensureCapacity(chunkSize);
        
        try
        {
            // The writer is flushed but never closed, so outStream stays open for the caller.
            OutputStreamWriter writer = new OutputStreamWriter(outStream, charset);
            int readSize;
            
            while (length > 0)
            {
                readSize = Math.min(length, chunkSize);
                // A short read is allowed: only the bytes actually returned are converted and
                // subtracted from length. End of stream before length is used up raises error
                // 1002.
                readSize = inStream.read(byteBuf, 0, readSize);
                if (readSize == -1)
                {
                    throw new CodecException(1002);
                }
                for (int i = 0; i < readSize; i++)
                {
                    // Each byte is widened unchanged into a char, so byte 0xE9 becomes U+00E9, and
                    // the writer then encodes that char into the target charset.
                    charBuf[i] = (char)(byteBuf[i] & 0xFF);
                }
                writer.write(charBuf, 0, readSize);
                length -= readSize;
            }
            writer.flush();
        }
        catch (IOException ioe)
        {
            // IO failures surface as a CodecException built only from the exception's message
            // text.
            throw CodecException.fromMessage(ioe.getMessage());
        }
    }
    
    @Override
    public void transcodeReader(Reader reader, int length, OutputStream outStream) throws CodecException
    {
        // Same chunked loop as transcodeStream, except that chars come straight from the reader
        // without any widening.
        ensureCapacity(chunkSize);
        try
        {
            OutputStreamWriter writer = new OutputStreamWriter(outStream, charset);
            int readSize;
            
            while (length > 0)
            {
                readSize = Math.min(length, chunkSize);
                readSize = reader.read(charBuf, 0, readSize);
                if (readSize == -1)
                {
                    throw new CodecException(1002);
                }
                writer.write(charBuf, 0, readSize);
                length -= readSize;
            }
            writer.flush();
        }
        catch (IOException ioe)
        {
            throw CodecException.fromMessage(ioe.getMessage());
        }
    }

    @Override
    public String decodeString(byte [] input, int offset, int len) throws CodecException
    {
        // An empty range returns the shared emptyString. Otherwise malformed bytes decode to the
        // charset's replacement char.
        if (len == 0) return emptyString;
        return new String(input, offset, len, charset);
    }
    
    @Override
    public int decodeInto(byte [] byteArray, int byteOffset, int byteLen, char [] chars, int charOffset) throws CodecException
    {
        if (byteLen == 0) return 0;
        
        String s = new String(byteArray, byteOffset, byteLen, charset);
        int len = s.length();
        // The decoded text is cut to the room left in chars. With chars.length 10, charOffset 8
        // and five decoded chars, only two are copied and 2 is returned. The count is of chars,
        // not of bytes consumed.
        if (len > chars.length - charOffset)
        {
            len = chars.length - charOffset;
        }
        s.getChars(0, len, chars, charOffset);
        return len;
    }
    
    @Override
    public String decodePadded(byte[] byteArray, int byteOffset, int byteLen, int strLen) throws CodecException
    {
        String s = new String(byteArray, byteOffset, byteLen, charset);
        int len = s.length();
        
        // Sized for the larger of the decoded length and strLen, so both getChars and the padding
        // fill stay in bounds.
        ensureCapacity(Math.max(len, strLen));
        s.getChars(0, len, charBuf, 0);
        // Pads with spaces up to strLen or truncates. Three decoded chars with strLen 5 give the
        // text plus two spaces. Seven decoded chars give only the first five, because the fill
        // range is then empty.
        Arrays.fill(charBuf, Math.min(len, strLen), strLen, ' ');

        return new String(charBuf, 0, strLen);
    }
    
    @Override
    public Reader openReader(InputStream stream) throws CodecException
    {
        return new InputStreamReader(stream, charset);
    }
    
    /**
     * Hands the source stream to the anonymous stream below while this method holds the instance
     * lock.
     */
    private InputStream input;
    private int bufferSize;
    
    @Override
    public synchronized InputStream openInputStream(final InputStream stream, int size) throws CodecException
    {
        input = stream;
        bufferSize = size;
        return new InputStream()
        {
            // Copied at construction, so a later openInputStream call that replaces the shared
            // field does not redirect this stream.
            private InputStream input = CharsetCodec.this.input;
            // Decoded chars waiting to be emitted. The range from charPos up to charLen is still
            // unread, and charLen becomes -1 once the reader ends.
            char [] chars = new char[8192];
            int charPos = 0;
            int charLen = 0;
            Reader reader = new InputStreamReader(input, charset);
            private void ensureOpen() throws IOException { }
            
            @Override
            public int read() throws IOException
            {
                // Only array reads work, because every char is emitted as a pair of bytes.
                throw new IOException("Single byte reads are not supported by this InputStream derivative");
            }

            @Override
            public int read(byte [] buffer, int offset, int len) throws IOException
            {
                // The request is rounded down to an even count so no char is split across calls.
                // len 7 becomes 6, which is three chars, and a request of 0 or 1 returns 0.
                len &= ~1;
                if (len == 0) return 0;
                
                int i = 0;
                char ch;
                
                while (i < len)
                {
                    // Refills when the buffer is drained; a reader result of 0 simply triggers
                    // another refill on the next pass.
                    if (charLen <= 0 || charPos >= charLen)
                    {
                        charPos = 0;
                        charLen = reader.read(chars, 0, chars.length);
                        if (charLen == -1)
                        {
                            // At reader end, bytes already produced in this call are returned
                            // first; -1 comes only from a call that produced none.
                            if (i == 0) return -1;
                            return i;
                        }
                    }
                    else
                    {
                        // Copies as many whole chars as both the remaining request and the
                        // buffered chars allow: with 10 bytes left and 3 chars buffered, 3 chars
                        // are copied.
                        int remainder = (len - i) / 2;
                        if (remainder < ((charLen - charPos)))
                        {
                            remainder = (len - i) / 2;
                        }
                        else
                        {
                            remainder = charLen - charPos;
                        }
                        
                        for (int j = 0; j < remainder; j++)
                        {
                            ch = chars[charPos];
                            // Each char goes out high byte first, as a big-endian UTF-16 code
                            // unit.
                            buffer[offset + i++] = (byte)(ch >> 8);
                            buffer[offset + i++] = (byte)ch;
                            charPos++;
                        }
                    }
                }
                
                return i;
            }
            
            @Override
            public void close() throws IOException
            {
                // Closes the underlying byte stream directly; the reader wrapping it is not closed
                // separately.
                input.close();
            }
        };
    }

	@Override
	protected EncoderTable createEncoder() throws CodecException
	{
		// Encoder and decoder tables are built from the same resolved charset as the methods
		// above.
		return new CharsetEncoderTable(charset);
	}

	@Override
	protected DecoderTable createDecoder() throws CodecException
	{
		return new CharsetDecoderTable(charset);
	}    
}
