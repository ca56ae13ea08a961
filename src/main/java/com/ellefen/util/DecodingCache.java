/*
 * Converts between chars and bytes for one-byte codepages. It uses a 256-entry byte-to-char table,
 * read from a resource or passed in, plus reverse tables derived from it. buildTables splits the
 * reverse mapping into a direct 256-byte array for chars below 0x100 and a sorted char array with
 * matching bytes, which encodeChar binary-searches for all other chars. Built tables are stored
 * per codepage name in a static map shared by all instances, so later constructions and fromCache
 * reuse the same arrays. Encode and decode work through the inherited charsCache and bytesCache
 * buffers.
 */
package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.security.PrivilegedActionException;
import java.util.Arrays;
import java.util.HashMap;

public class DecodingCache extends UtilTransliterator
{
    private static String revision = "$Revision$";

    /**
     * Indexed by a char below 0x100; yields that char's byte, or defaultByte when no byte decodes
     * to the char.
     */
    private byte[]   encodeTable;
    /**
     * Indexed by an unsigned byte value 0 to 255; yields the char that byte decodes to.
     */
    private char[]   decodeTable;
    /**
     * Parallel to multiByteChars after buildTables: the byte at each index encodes the char at the
     * same index.
     */
    private byte[]   multiByteCodes;
    /**
     * Kept sorted ascending so that encodeChar can binary-search it.
     */
    private char[]   multiByteChars;
    private int      multiByteCount;
    private byte     defaultByte;
    /**
     * One-slot length holder reused by encode(String); created on first use.
     */
    private int[]    lengthHolder;

    /**
     * Static and shared by every instance: maps a codepage name to its CacheEntry and is created
     * lazily by the first constructor call.
     */
    private static HashMap tableCache;
    /**
     * Hands the source stream to the anonymous Reader or InputStream while the creating method
     * holds the instance lock.
     */
    private InputStream input;
    
    public DecodingCache(String codepage) throws UtilException
    {
        // A cache hit reuses the stored arrays and skips loading entirely.
        if (tableCache == null) tableCache = new HashMap();
        CacheEntry entry = (CacheEntry)tableCache.get(codepage);
        if (entry != null) restoreTables(entry);
        else
        {
            InputStream tableStream = null;
            decodeTable = new char[256];
            
            // On a miss the table is loaded as a resource named by codepage; a failure to open it
            // and a missing resource both give error 1005.
            UtilResource loader = new UtilResource(new UtilResourceLocator().getClass(), codepage);
            
            try
            {
                tableStream = loader.openStream();
            }
            catch (PrivilegedActionException pe)
            {
                throw new UtilException(1005, codepage);
            }
            
            if (tableStream == null)
            {
                throw new UtilException(1005, codepage);
            }
            
            // Tables are built and cached only after the whole resource has parsed. A malformed
            // resource throws 1008 from readTable, and nothing is cached.
            readTable(tableStream, codepage);
			buildTables();
            
            cacheTables(codepage);
            try { tableStream.close(); } catch (Exception e) { }
        }
        setDefaultCacheSize();
    }
    
    public DecodingCache(String codepage, char[] encodeTable, byte defaultByte) throws UtilException
    {
        if (tableCache == null) tableCache = new HashMap();
        CacheEntry entry = (CacheEntry)tableCache.get(codepage);
        // If the codepage is already cached, the array and defaultByte passed in are ignored
        // entirely.
        if (entry != null) restoreTables(entry);
        else
        {
            // The supplied 256-char array becomes the byte-to-char table itself, without copying,
            // and is stored in the cache as is. Any other length gives error 1008.
            if (encodeTable.length != 256) throw new UtilException(1008, "ctor 2");
            this.decodeTable = encodeTable;
            this.defaultByte = defaultByte;
            buildTables();
            
            cacheTables(codepage);
        }
        setDefaultCacheSize();
    }
    
    public static DecodingCache fromCache(String codepage) throws UtilException
    {
        // Returns null unless some constructor has already cached this codepage, so this method
        // never loads a resource.
        if (tableCache == null) return null;
        if (tableCache.get(codepage) == null) return null;
        return new DecodingCache(codepage);
    }
    
    private void readTable(InputStream tableStream, String codepage) throws UtilException
    {
        try
        {
            int ch;
            
            // Each of the 256 entries is two bytes, high byte first: 0x00 then 0x41 gives 'A'. A
            // premature end anywhere is reported as 1008.
            for (int i = 0; i < 256; i++)
            {
                ch = tableStream.read();
                if (ch == -1) throw new IOException();
                
                int ch2 = tableStream.read();
                if (ch2 == -1) throw new IOException();
                
                decodeTable[i] = (char)((ch * 256) + ch2);
            }
            
            // Read the replacement byte
            ch = tableStream.read();
            if (ch == -1) throw new IOException();
            defaultByte = (byte)ch;
            
            // the table must end here
            ch = tableStream.read();
            // Any byte after the replacement byte rejects the table, so a valid resource is
            // exactly 513 bytes long.
            if (ch != -1) throw new IOException();
        }
        catch (IOException ioe)
        {
            throw new UtilException(1008, codepage);
        }
    }

    private void buildTables()
    {
        /*
         * encodeTable maps each char below 0x100 to its byte; all other entries hold defaultByte.
         * multiByteCount - the number of decode table entries whose char is 0x100 or above.
         */
        multiByteCount = 0;

        encodeTable = new byte[256];
        for (int i = 0; i < 256; i++)
        {
            encodeTable[i] = defaultByte;
            // This first pass only counts multi-byte chars, so the two parallel arrays can be
            // sized exactly.
            if ((decodeTable[i] & 0xFF00) != 0) multiByteCount++;
        }

        multiByteCodes = new byte[multiByteCount];
        multiByteChars = new char[multiByteCount];

        multiByteCount = 0;
        for (int i = 0; i < 256; i++)
        {
            char ch = decodeTable[i];
            if ((ch & 0xFF00) == 0)
            {
                // If two bytes decode to the same char below 0x100, the higher byte value wins
                // because it is written last. For example, decodeTable[0x41] = 0x0041 sets
                // encodeTable[0x41] = 0x41.
                encodeTable[ch] = (byte)i;
            }
            else
            {
                // For example, a table whose byte 0x80 decodes to 0x20AC adds 0x20AC here with
                // code 0x80.
                multiByteChars[multiByteCount] = ch;
                multiByteCodes[multiByteCount] = (byte)i;
                multiByteCount++;
            }
        }

        /*
         * Chars of 0x100 and above are looked up by binary search, so they are sorted
         * and their bytes are moved along with them.
         */

        // Copy the chars
        char [] ks = new char[multiByteCount];
        for (int i = 0; i < multiByteCount; i++) ks[i] = multiByteChars[i];

        // copy values
        byte [] vs = new byte[multiByteCount];
        for (int i = 0; i < multiByteCount; i++) vs[i] = multiByteCodes[i];

        // Sort the chars
        Arrays.sort(multiByteChars);

        // Since sorting moved the chars, but not their bytes, update the mappings
        for (int i = 0; i < multiByteCount; i++)
        {
            // Each original char is found again in the sorted array, and its byte is placed at the
            // new position. Chars {0x20AC, 0x2022} with bytes {0x80, 0x95} end up as {0x2022,
            // 0x20AC} with bytes {0x95, 0x80}.
            int pos = Arrays.binarySearch(multiByteChars, ks[i]);
            multiByteCodes[pos] = vs[i];
        }
    }

    private void cacheTables(Object codepage)
    {
        // The entry stores the same array references, not copies, so every instance of a codepage
        // shares these tables and sees any change made through one.
        CacheEntry entry = new CacheEntry();
        entry.cachedEncodeTable = encodeTable;
        entry.cachedDecodeTable = decodeTable;
        entry.cachedMultiByteCodes = multiByteCodes;
        entry.cachedMultiByteChars = multiByteChars;
        entry.cachedMultiByteCount = multiByteCount;
        entry.cachedDefaultByte    = defaultByte;
        tableCache.put(codepage, entry);
    }

    private void restoreTables(CacheEntry entry)
    {
        encodeTable = entry.cachedEncodeTable;
        decodeTable = entry.cachedDecodeTable;
        multiByteCodes = entry.cachedMultiByteCodes;
        multiByteChars = entry.cachedMultiByteChars;
        multiByteCount = entry.cachedMultiByteCount; 
        defaultByte    = entry.cachedDefaultByte;
    }
    
    private byte encodeChar(char sourceChar)
    {
        // Used only for chars of 0x100 and above, and relies on buildTables having sorted
        // multiByteChars. A char absent from the table encodes to defaultByte.
        int pos = Arrays.binarySearch(multiByteChars, sourceChar);
        if (pos >= 0)
        {
            return multiByteCodes[pos];
        }
        return defaultByte;
    }

    @Override
    public boolean isFixedBytesPerChar()
    {
        // Both tables have 256 entries, so every char maps to exactly one byte and every byte to
        // one char.
        return true;
    }
    
    @Override
    public int getMaxBytesPerChar()
    {
        return 1;
    }
    
    @Override
    public int getMaxCharsPerByte()
    {
        return 1;
    }

    public int minBytesPerChar()
    {
        return 1;
    }
    
    @Override
    public int encode(String source, byte [] dest, int destOffset) throws UtilException
    {
        int len = source.length();
        
        // Copies the string into the inherited charsCache so the loop can index chars directly.
        // dest needs len bytes from destOffset, and the return equals the char count.
        setCharsCacheSize(len);
        source.getChars(0, len, charsCache, 0);
        
        for (int i = 0; i < len; i++)
        {
            char ch = charsCache[i];
            // Chars below 0x100 use the direct table; all others go through the binary search in
            // encodeChar.
            if ((ch & 0xFF00) == 0)
            {
                dest[destOffset + i] = encodeTable[ch];
            }
            else
            {
                dest[destOffset + i] = encodeChar(ch);
            }
        }
        
        return len;
    }
    
    @Override
    public byte [] encode(String s) throws UtilException
    {
        if (lengthHolder == null) lengthHolder = new int[1];
        // encode(String, int[]) returns the shared bytesCache, which may be longer than the
        // string, so it is passed through UtilByteArray.duplicate with the char count.
        return UtilByteArray.duplicate(encode(s, lengthHolder), s.length());
    }
    
    @Override
    public int encode(char [] source, int srcOffset, int srcLength, byte [] dest, int destOffset) throws UtilException
    {
        // Writes straight into dest without touching either cache; srcOffset advances as the loop
        // reads.
        for (int i = 0; i < srcLength; i++)
        {
            char ch = source[srcOffset++];
            if ((ch & 0xFF00) == 0)
            {
                dest[destOffset + i] = encodeTable[ch];
            }
            else
            {
                dest[destOffset + i] = encodeChar(ch);
            }
        }
        return srcLength;
    }

    @Override
    public byte [] encode(char [] source, int srcOffset, int srcLength) throws UtilException
    {
        // Encodes into bytesCache first, then passes it through UtilByteArray.duplicate limited to
        // srcLength bytes.
        setCacheSize(srcLength);
        
        for (int i = 0; i < srcLength; i++)
        {
            char ch = source[srcOffset++];
            if ((ch & 0xFF00) == 0)
            {
                bytesCache[i] = encodeTable[ch];
            }
            else
            {
                bytesCache[i] = encodeChar(ch);
            }
        }
        
        return UtilByteArray.duplicate(bytesCache, srcLength);
    }
    
    private void encodeArray(char [] source, byte [] dest, int len)
    {
        for (int i = 0; i < len; i++)
        {
            char ch = source[i];
            if ((ch & 0xFF00) == 0)
            {
                dest[i] = encodeTable[ch];
            }
            else
            {
                dest[i] = encodeChar(ch);
            }
        }
    }
    
    private void decodeInPlace(byte [] source, int len)
    {
        for (int i = 0; i < len; i++)
        {
            // Each byte is treated as a char below 0x100 and mapped through encodeTable, so the
            // buffer is converted in place to this codepage's bytes.
            source[i] = encodeTable[source[i] & 0xFF];
        }
    }

    @Override
    public byte [] encode(String source, int[] dummy) throws UtilException
    {
        int len = source.length();
        
        setCacheSize(len);
        source.getChars(0, len, charsCache, 0);
        encodeArray(charsCache, bytesCache, len);

        dummy[0] = len;
        // Returns bytesCache itself, not a copy. Only the first dummy[0] bytes belong to this
        // call, and the next call that uses the caches overwrites them.
        return bytesCache;
    }

    @Override
    public void encode(InputStream inStream, int length, OutputStream outStream) throws UtilException
    {
        // Reads at most streamChunkSize bytes per pass. End of stream before length is consumed
        // raises 1002, and IO failures become transliteration-failed exceptions carrying the
        // message.
        setCacheSize(streamChunkSize);
        try
        {
            int readSize;
            while (length > 0)
            {
                readSize = Math.min(length, streamChunkSize);
                readSize = inStream.read(bytesCache, 0, readSize);
                if (readSize == -1)
                {
                    throw new UtilException(1002);
                }
                // Each chunk is converted in place before it is written, so after this line
                // bytesCache holds output rather than input.
                decodeInPlace(bytesCache, readSize);
                outStream.write(bytesCache, 0, readSize);
                length -= readSize;
            }
        }
        catch (IOException ioe)
        {
            throw UtilException.createTransliterationFailedException(ioe.getMessage());
        }
    }
    
    @Override
    public void encode(Reader reader, int length, OutputStream outStream) throws UtilException
    {
        setCacheSize(streamChunkSize);
        try
        {
            int readSize;
            while (length > 0)
            {
                readSize = Math.min(length, streamChunkSize);
                readSize = reader.read(charsCache, 0, readSize);
                if (readSize == -1)
                {
                    throw new UtilException(1002);
                }
                // Every char encodes to one byte, so readSize chars always produce exactly
                // readSize bytes to write.
                encodeArray(charsCache, bytesCache, readSize);
                outStream.write(bytesCache, 0, readSize);
                length -= readSize;
            }
        }
        catch (IOException ioe)
        {
            throw UtilException.createTransliterationFailedException(ioe.getMessage());
        }
    }
    
    private void decodeTo(byte [] source, char [] dest, int offset, int len)
    {
        int i = 0;
        int remaining = len;
        // Unrolled ten at a time, with the tail loop finishing the rest: len 23 runs two unrolled
        // passes to i = 20, then three single steps. source is always read from index 0; only dest
        // is offset.
        while (remaining >= 10)
        {
            dest[i + offset] = decodeTable[source[i] & 0xFF];
            i++;
            dest[i + offset] = decodeTable[source[i] & 0xFF];
            i++;
            dest[i + offset] = decodeTable[source[i] & 0xFF];
            i++;
            dest[i + offset] = decodeTable[source[i] & 0xFF];
            i++;
            dest[i + offset] = decodeTable[source[i] & 0xFF];
            i++;
            dest[i + offset] = decodeTable[source[i] & 0xFF];
            i++;
            dest[i + offset] = decodeTable[source[i] & 0xFF];
            i++;
            dest[i + offset] = decodeTable[source[i] & 0xFF];
            i++;
            dest[i + offset] = decodeTable[source[i] & 0xFF];
            i++;
            dest[i + offset] = decodeTable[source[i] & 0xFF];
            i++;
            remaining -= 10;
        }
        
        while (i < len)
        {
            dest[i + offset] = decodeTable[source[i] & 0xFF];
            i++;
        }
    }
    
    /*
     * Decodes each source byte and writes the char as two bytes, high byte first.
     * The caller keeps the unread source bytes ahead of the destination position.
     */
    private void widenToBytes(byte [] source, int offset, int len, byte [] dest, int destPos)
    {
        char ch;
        int i = offset;
        int end = len + offset;
        while (i < end)
        {
            ch = decodeTable[source[i++] & 0xFF];
            dest[destPos++] = (byte)(ch >> 8);
            dest[destPos++] = (byte)ch;
        }
    }
    
    private void decodeWithOffset(byte [] input, int offset, char [] output, int len)
    {
        int i = 0;
        int remaining = len;
        // Same unrolling as decodeTo, but here the input is offset and the output starts at index
        // 0.
        while (remaining >= 10)
        {
            output[i] = decodeTable[input[i + offset] & 0xFF];
            i++;
            output[i] = decodeTable[input[i + offset] & 0xFF];
            i++;
            output[i] = decodeTable[input[i + offset] & 0xFF];
            i++;
            output[i] = decodeTable[input[i + offset] & 0xFF];
            i++;
            output[i] = decodeTable[input[i + offset] & 0xFF];
            i++;
            output[i] = decodeTable[input[i + offset] & 0xFF];
            i++;
            output[i] = decodeTable[input[i + offset] & 0xFF];
            i++;
            output[i] = decodeTable[input[i + offset] & 0xFF];
            i++;
            output[i] = decodeTable[input[i + offset] & 0xFF];
            i++;
            output[i] = decodeTable[input[i + offset] & 0xFF];
            i++;
            remaining -= 10;
        }
        
        while (i < len)
        {
            output[i] = decodeTable[input[i + offset] & 0xFF];
            i++;
        }
    }
    
    private void decodeArray(byte [] input, char [] output, int len)
    {
        int i = 0;
        int remaining = len;
        // Neither array is offset here; callers use this variant when their offset is 0.
        while (remaining >= 10)
        {
            output[i] = decodeTable[input[i] & 0xFF];
            i++;
            output[i] = decodeTable[input[i] & 0xFF];
            i++;
            output[i] = decodeTable[input[i] & 0xFF];
            i++;
            output[i] = decodeTable[input[i] & 0xFF];
            i++;
            output[i] = decodeTable[input[i] & 0xFF];
            i++;
            output[i] = decodeTable[input[i] & 0xFF];
            i++;
            output[i] = decodeTable[input[i] & 0xFF];
            i++;
            output[i] = decodeTable[input[i] & 0xFF];
            i++;
            output[i] = decodeTable[input[i] & 0xFF];
            i++;
            output[i] = decodeTable[input[i] & 0xFF];
            i++;
            remaining -= 10;
        }
        
        while (i < len)
        {
            output[i] = decodeTable[input[i] & 0xFF];
            i++;
        }
    }
    
    @Override
    public String decode(byte [] input, int offset, int len) throws UtilException
    {
        // An empty request returns the shared EMPTY_STRING without resizing the cache.
        if (len == 0) return EMPTY_STRING;
        setCacheSize(len);
        
        // An offset of 0 selects the simpler indexing; both branches produce the same chars.
        if (offset == 0)
        {
            decodeArray(input, charsCache, len);
        }
        else
        {
            decodeWithOffset(input, offset, charsCache, len);
        }
        
        return new String(charsCache, 0, len);
    }
    
    @Override
    public int decode(byte [] byteArray, int byteOffset, int byteLen, char [] charDest, int charOffset) throws UtilException
    {
        if (byteLen == 0) return 0;
        
        char [] decodeTable = this.decodeTable;
        
        if (0 == charOffset)
        {
            // Fills from the end backwards. The return always equals byteLen, and charDest must
            // have room for byteLen chars from charOffset.
            for (int i = byteLen; i-- > 0; ) {
                charDest[i] = decodeTable[byteArray[byteOffset+i] & 0xFF];
            }
        }
        else
        {
            for (int i = byteLen; i-- > 0; ) {
                charDest[charOffset+i] = decodeTable[byteArray[byteOffset+i] & 0xFF];
            }
        }
        
        return byteLen;
    }

    public int toWideBytes(byte[] source, int byteOffset, int byteLen, byte[] bytes, int charOffset) throws UtilException
    {
        if (byteLen == 0) return 0;
        
        char [] decodeTable = this.decodeTable;
        
        // Each source byte becomes two output bytes, high byte first. byteLen 3 writes 6 bytes
        // from charOffset and returns 6, and the char 0x20AC writes 0x20 then 0xAC.
        for (int i = byteLen; i > 0; i--)
        {
            char ch = decodeTable[source[byteOffset++] & 0xFF];
            bytes[charOffset++] = (byte)(ch >> 8);
            bytes[charOffset++] = (byte)(ch & 0xFF);
        }      
        
        return byteLen * 2;
    }

    public int decodeToChars(byte[] bytes, int offset, int len, char[] chars) throws UtilException
    {
        if (len == 0) return 0;

        if (offset == 0)
        {
            decodeArray(bytes, chars, len);
        }
        else
        {
            decodeWithOffset(bytes, offset, chars, len);
        }
        
        return len;
    }
    
    @Override
    public String decode(byte[] bytes, int offset, int fieldLen, int strLen) throws UtilException
    {
        // The cache is sized for the larger length so that decoding fieldLen bytes and padding to
        // strLen both fit.
        setCacheSize(Math.max(fieldLen, strLen));
                
        if (offset == 0)
        {
            decodeArray(bytes, charsCache, fieldLen);
        }
        else
        {
            decodeWithOffset(bytes, offset, charsCache, fieldLen);
        }
        
        // Pads with spaces when strLen exceeds fieldLen: fieldLen 3 with strLen 5 adds two. When
        // strLen is smaller, the decoded text is cut to strLen.
        for (int i = fieldLen; i < strLen; i++) charsCache[i] = ' ';
        
        return new String(charsCache, 0, strLen);
    }
    
    @Override
    public synchronized Reader decodeAsReader(final InputStream stream) throws UtilException
    {
        input = stream;
        return new Reader()
        {
            private InputStream input = DecodingCache.this.input;
            private int offset;
            private byte [] readBuf;
            
            @Override
            public int read() throws IOException
            {
                // A single-char read maps one byte through decodeTable and passes -1 through at
                // end of stream.
                int charVal = input.read();
                if (charVal == -1) return charVal;
                return decodeTable[charVal & 0xFF];
            }

            @Override
            public int read(char [] buffer, int offset, int length) throws IOException
            {
                // The byte buffer grows to the largest request seen and is reused after that.
                if (readBuf == null || readBuf.length < length) readBuf = new byte[length];
                
                int readSize = input.read(readBuf, 0, length);
                // 0 and -1 from the source are returned unchanged. Otherwise each byte yields one
                // char, so the char count equals the number of bytes read.
                if (readSize <= 0) return readSize;
                
                decodeTo(readBuf, buffer, offset, readSize);
                return readSize;
            }
            
            @Override
            public void close() throws IOException
            {
                input.close();
            }
        };
    }
    
    @Override
    public synchronized InputStream decodeAsUCS2ByteStream(final InputStream stream, int size) throws UtilException
    {
        input = stream;
        return new InputStream()
        {
            private InputStream input = DecodingCache.this.input;

            @Override
            public int read() throws IOException
            {
                throw new IOException("Single byte reads are not supported by this InputStream derivative");
            }

            @Override
            public int read(byte [] buffer, int offset, int length) throws IOException
            {
                // Rounded down to an even count, then halved to the number of source bytes: a
                // request of 9 becomes 8 output bytes from 4 source bytes.
                length &= ~1;
                if (length == 0) return 0;
                length >>= 1;
                
                // read the raw bytes into the end of the buffer, then widen them from the requested offset
                int start = buffer.length-length;
                
                int readSize = input.read(buffer, start, length);
                // Returns twice the number of source bytes read; 0 or -1 from the source pass
                // through unchanged.
                if (readSize <= 0) return readSize;
                
                widenToBytes(buffer, start, readSize, buffer, offset);
                return readSize * 2;
            }
            
            @Override
            public void close() throws IOException
            {
                input.close();
            }
        };
    }
    
    /**
     * One codepage's tables as stored in tableCache; the fields hold references to the very arrays
     * that instances use directly.
     */
    private class CacheEntry 
    {
        byte[] cachedEncodeTable;
        char[] cachedDecodeTable;
        byte[] cachedMultiByteCodes;
        char[] cachedMultiByteChars;
        int cachedMultiByteCount;
        byte cachedDefaultByte;
    }

	@Override
	protected UtilEncoder createEncoder() throws UtilException
	{
		// The encoder receives the same shared arrays this instance uses.
		return new UtilTableEncoder(encodeTable, multiByteCodes, multiByteChars, defaultByte);
	}

	@Override
	protected UtilDecoder createDecoder() throws UtilException
	{
		return new UtilTableDecoder(decodeTable);
	}
}
