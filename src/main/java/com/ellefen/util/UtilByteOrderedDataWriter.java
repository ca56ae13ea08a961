package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

/**
 * Writes integers, floats, strings and streams to a UtilDataConsumer. Multi-byte integers use the
 * byte order set by setToBigEndian or setToLittleEndian. Each write method returns the number of
 * bytes it handed to the consumer, including any length prefix.
 */
public class UtilByteOrderedDataWriter  
{
    private static String footprint = "$Revision$";
    
    // The object which is the entity into which the bytes get stuffed
    protected UtilDataConsumer dataConsumerObject;
    
    // The object which is used to convert strings to byte arrays
    protected UtilTransliterator transliterator;
    
    // A pre-allocated array of bytes which can be used as staging ground for multi-byte data structures
    protected byte [] staticByteArray;
    
    // This is used to communicate the length returned from transliterator back to this caller
    private int [] returnedLength;
    
    // This is used for PagedBuffering, only acquired when needed
    private UtilTempBuffer tempBuffer;
    
    /**
     * Carries the length from getOutputStream into the anonymous stream. That stream copies it
     * into totalLen when built, so a later call does not change a stream already handed out.
     */
    private int _lenBytes;

    // Whether multi-byte values are written big-endian
    private boolean encodeInBigEndian;

    public UtilByteOrderedDataWriter( UtilDataConsumer dataConsumerObjectp, 
                                      UtilTransliterator translitObj )
    {
        dataConsumerObject     = dataConsumerObjectp;
        // Output is big-endian until setToLittleEndian is called.
        encodeInBigEndian      = true;
        transliterator         = translitObj;
        // 256 bytes covers every staging use: integers need at most 8, and stream copies and
        // filler runs move at most 256 bytes per putArrayOfBytes call. Every write method shares
        // this buffer, so one writer must not be used from two threads at once.
        staticByteArray        = new byte[256];
        returnedLength         = new int[1];
    }

    public UtilByteOrderedDataWriter( UtilDataConsumer dataConsumerObjectp )
    {
        // Strings are encoded with the ASCII transliterator unless another is given.
        this( dataConsumerObjectp, new UtilTransliteratorForASCII() );
    }

    // Access methods for endian-ness of output
    public void setToBigEndian()
    {   encodeInBigEndian = true;
    }

    public void setToLittleEndian()
    {   encodeInBigEndian = false;
    }
    
    // Access method for whether or not this writer codes big-endian
    public boolean isInBigEndian()
    {   return encodeInBigEndian;
    }

    // Methods related to the Transliterator used
    public void setTransliterator( UtilTransliterator translitObj )
    {   
        transliterator = translitObj;
    }

    public UtilTransliterator getTransliterator()
    {   
        return transliterator;
    }

    /**
     * Only the low 8 bits are written; 300 (0x12C), for example, goes out as 0x2C.
     */
    public int writeInt8( int toWrite ) throws UtilException
    {
        dataConsumerObject.putByte( (byte) toWrite );
        return 1;
    }

    public int writeInt16( int toWrite ) throws UtilException
    {
        // Only the low 16 bits are kept. 0x1234 goes out as 12 34 in big-endian order and as 34 12
        // in little-endian order.
        if ( encodeInBigEndian == true )
        {
            staticByteArray[0] = (byte) ( (toWrite >>> 8) & 0xff );
            staticByteArray[1] = (byte) ( (toWrite >>> 0) & 0xff );
        }
        else
        {
            staticByteArray[0] = (byte) ( (toWrite >>> 0) & 0xff );
            staticByteArray[1] = (byte) ( (toWrite >>> 8) & 0xff );
        }
        dataConsumerObject.putArrayOfBytes( staticByteArray, 0, 2 );
        return 2;
    }

    public int writeInt32( int toWrite ) throws UtilException
    {
        // 0x12345678 goes out as 12 34 56 78 big-endian and as 78 56 34 12 little-endian.
        if ( encodeInBigEndian == true )
        {
            staticByteArray[0] = (byte) ( (toWrite >>> 24) & 0xff );
            staticByteArray[1] = (byte) ( (toWrite >>> 16) & 0xff );
            staticByteArray[2] = (byte) ( (toWrite >>> 8)  & 0xff );
            staticByteArray[3] = (byte) ( (toWrite >>> 0)  & 0xff );
        }
        else
        {
            staticByteArray[0] = (byte) ( (toWrite >>> 0) & 0xff );
            staticByteArray[1] = (byte) ( (toWrite >>> 8) & 0xff );
            staticByteArray[2] = (byte) ( (toWrite >>> 16)& 0xff );
            staticByteArray[3] = (byte) ( (toWrite >>> 24)& 0xff );
        }
        dataConsumerObject.putArrayOfBytes( staticByteArray, 0, 4 );
        return 4;
    }
    
    public int writeIEEE32BitFloat( float toWrite ) throws UtilException
    {
        // The float is sent as its raw IEEE 754 bit pattern, so it follows the same byte order as
        // writeInt32.
        return writeInt32( Float.floatToIntBits( toWrite ) );
    }

    public int writeInt64( long toWrite ) throws UtilException
    {
        if ( encodeInBigEndian == true )
        {
            staticByteArray[0] = (byte) ( (toWrite >>> 56) & 0xff );
            staticByteArray[1] = (byte) ( (toWrite >>> 48) & 0xff );
            staticByteArray[2] = (byte) ( (toWrite >>> 40) & 0xff );
            staticByteArray[3] = (byte) ( (toWrite >>> 32) & 0xff );
            staticByteArray[4] = (byte) ( (toWrite >>> 24) & 0xff );
            staticByteArray[5] = (byte) ( (toWrite >>> 16) & 0xff );
            staticByteArray[6] = (byte) ( (toWrite >>> 8)  & 0xff );
            staticByteArray[7] = (byte) ( (toWrite >>> 0)  & 0xff );
        }
        else
        {
            staticByteArray[0] = (byte) ( (toWrite >>> 0)  & 0xff );
            staticByteArray[1] = (byte) ( (toWrite >>> 8)  & 0xff );
            staticByteArray[2] = (byte) ( (toWrite >>> 16) & 0xff );
            staticByteArray[3] = (byte) ( (toWrite >>> 24) & 0xff );
            staticByteArray[4] = (byte) ( (toWrite >>> 32) & 0xff );
            staticByteArray[5] = (byte) ( (toWrite >>> 40) & 0xff );
            staticByteArray[6] = (byte) ( (toWrite >>> 48) & 0xff );
            staticByteArray[7] = (byte) ( (toWrite >>> 56) & 0xff );
        }
        dataConsumerObject.putArrayOfBytes( staticByteArray, 0, 8 );
        return 8;
    }

    public int writeIEEE64BitDouble( double toWrite ) throws UtilException
    {
        // The double is sent as its raw IEEE 754 bit pattern, so it follows the same byte order as
        // writeInt64.
        return writeInt64( Double.doubleToLongBits( toWrite ) );
    }


    // write the string without any terminating character
    public int writeString( String toWrite ) throws UtilException
    {
        byte [] bytesToWrite;
        int    lenBytes;
    
        // A null string writes nothing and returns 0.
        if ( toWrite == null )
            return 0;
        
        // The String form of encode reports its byte count in returnedLength[0]. Only that many
        // bytes of the returned array are written, not the whole array.
        bytesToWrite = transliterator.encode( toWrite, returnedLength );
        lenBytes = returnedLength[0];
        
        dataConsumerObject.putArrayOfBytes( bytesToWrite, 0, lenBytes );
        return lenBytes;
    }
    
    // write the string without any terminating character
    public int writeString( char [] charsToWrite ) throws UtilException
    {
        byte [] bytesToWrite;
        int    lenBytes;
    
        if ( charsToWrite == null )
            return 0;
        
        // Here the whole returned array is written, so its length is the byte count.
        bytesToWrite = transliterator.encode( charsToWrite, 0, charsToWrite.length );
        lenBytes = bytesToWrite.length;

        dataConsumerObject.putArrayOfBytes( bytesToWrite, 0, lenBytes );
        return lenBytes;
    }

    // write the string with Int8 length prefixed
    public int writeStringWithLength8( String toWrite ) throws UtilException
    {
        byte [] bytesToWrite;
        int    lenBytes;
    
        // A null string writes no prefix either, so nothing at all appears on the stream rather
        // than a zero length.
        if ( toWrite == null )
            return 0;
        
        bytesToWrite = transliterator.encode( toWrite, returnedLength );
        lenBytes = returnedLength[0];
        
        // The prefix holds the low 8 bits of lenBytes, so it describes encodings of 0 to 255
        // bytes.
        writeInt8( lenBytes );
        dataConsumerObject.putArrayOfBytes( bytesToWrite, 0, lenBytes );
        
        return lenBytes + 1;  // 1 extra byte for length
    }
    
    // write the string with Int8 length prefixed
    public int writeStringWithLength8( char [] charsToWrite ) throws UtilException
    {
        byte [] bytesToWrite;
        int    lenBytes;
    
        if ( charsToWrite == null )
            return 0;
        
        bytesToWrite = transliterator.encode( charsToWrite, 0, charsToWrite.length );
        lenBytes = bytesToWrite.length;
        
        writeInt8( lenBytes );
        dataConsumerObject.putArrayOfBytes( bytesToWrite, 0, lenBytes );
        
        return lenBytes + 1;  // 1 extra byte for length
    }

    // write the string with Int16 length prefixed
    public int writeStringWithLength16( String toWrite ) throws UtilException
    {
        byte [] bytesToWrite;
        int    lenBytes;
    
        if ( toWrite == null )
            return 0;
        
        bytesToWrite = transliterator.encode( toWrite, returnedLength );
        lenBytes = returnedLength[0];
        
        // The prefix holds the low 16 bits of lenBytes, in the current byte order.
        writeInt16( lenBytes );
        dataConsumerObject.putArrayOfBytes( bytesToWrite, 0, lenBytes );

        return lenBytes + 2;  // 2 extra bytes for length
    }
    
    // write the string with Int16 length prefixed
    public int writeStringWithLength16( char [] charsToWrite ) throws UtilException
    {
        byte [] bytesToWrite;
        int    lenBytes;
    
        if ( charsToWrite == null )
            return 0;
        
        bytesToWrite = transliterator.encode( charsToWrite, 0, charsToWrite.length );
        lenBytes = bytesToWrite.length;
        
        writeInt16( lenBytes );
        dataConsumerObject.putArrayOfBytes( bytesToWrite, 0, lenBytes );
        
        return lenBytes + 2;  // 2 extra bytes for length
    }

    // write the string with Int32 length prefixed
    public int writeStringWithLength32( String toWrite ) throws UtilException
    {
        byte [] bytesToWrite;
        int    lenBytes;
    
        if ( toWrite == null )
            return 0;
        
        bytesToWrite = transliterator.encode( toWrite, returnedLength );
        lenBytes = returnedLength[0];
        
        // The 4-byte prefix follows the current byte order; a 5-byte encoding written big-endian
        // is preceded by 00 00 00 05.
        writeInt32( lenBytes );
        dataConsumerObject.putArrayOfBytes( bytesToWrite, 0, lenBytes );
        
        return lenBytes + 4;  // 4 extra bytes for length
    }
    
    // write the string with Int32 length prefixed
    public int writeStringWithLength32( char [] charsToWrite ) throws UtilException
    {
        byte [] bytesToWrite;
        int    lenBytes;
    
        if ( charsToWrite == null )
            return 0;
        
        bytesToWrite = transliterator.encode( charsToWrite, 0, charsToWrite.length );
        lenBytes = bytesToWrite.length;
        
        writeInt32( lenBytes );
        dataConsumerObject.putArrayOfBytes( bytesToWrite, 0, lenBytes );
        
        return lenBytes + 4;  // 4 extra bytes for length
    }
    
    public int writeBytes( byte [] bytesToWrite ) throws UtilException
    {
        if ( bytesToWrite == null )
            return 0;

        dataConsumerObject.putArrayOfBytes( bytesToWrite, 0, bytesToWrite.length );
        
        return bytesToWrite.length;
    }
    
    // write numToWrite bytes starting at beginInd
    public int writeBytes( byte [] bytesToWrite, int beginInd, int numToWrite ) throws UtilException
    {
        // A null array or a count of zero or less writes nothing and returns 0.
        if ( (bytesToWrite == null) || ( numToWrite <= 0 ) )
            return 0;

        dataConsumerObject.putArrayOfBytes( bytesToWrite, beginInd, numToWrite);
        
        return numToWrite;
    }

    /**
     * Returns a stream that accepts at most lenBytes bytes and forwards them to the consumer
     * through writeInt8 or writeBytes. It writes no length prefix, so callers must write that
     * first.
     */
    public OutputStream getOutputStream (int lenBytes) throws UtilException
    {
        _lenBytes = lenBytes;
				
        return new OutputStream ()
        {
            private int totalLen = _lenBytes;
            private int writtenSoFar = 0;

            public void write (int b) throws IOException
            {
                // Once lenBytes bytes have gone through, every further byte raises IOException.
                if (writtenSoFar >= totalLen)
                {
                    throw new IOException ();
                }
                else
                {
                    try
                    {
                        writeInt8 (b);
                        writtenSoFar++;
                    }
                    catch (UtilException e)
                    {
                        throw new IOException ();
                    }
                }
            }

            public void write (byte[] b, int off, int len) throws IOException
            {
                int bytesLeft = totalLen - writtenSoFar;
				
                try
                {
                    // A write that would run past the limit still sends the part that fits, then
                    // raises IOException. With 3 bytes left and len 5, 3 bytes go out before the
                    // exception.
                    if (len > bytesLeft)
                    {
                        writeBytes (b, off, bytesLeft);
                        writtenSoFar = totalLen;
                        throw new IOException ();
                    }
                    else
                    {
                        writeBytes (b, off, len);
                        writtenSoFar += len;
                    }
                }
                catch (UtilException e)
                {
                    // UtilException is rethrown as IOException because OutputStream.write may only
                    // throw IOException.
                    throw new IOException ();
                }
            }
        };
    }
    
    /**
     * Copies lenBytes bytes from the stream, asking for at most 256 per read; short reads simply
     * loop again. Zero or less copies nothing. For 600 bytes, full reads ask for 256, 256 and then
     * 88.
     */
    public int writeStream (java.io.InputStream isToWrite, int lenBytes) throws UtilException
    {
        int numBytesLeftToRead = lenBytes;
        int lenToTransferThisTime;
        int lenReturnedThisTime;
    
        try
        {
            while ( numBytesLeftToRead > 0 )
            {
                lenToTransferThisTime = Math.min( numBytesLeftToRead, staticByteArray.length );

                lenReturnedThisTime = isToWrite.read( staticByteArray, 0, lenToTransferThisTime );
                // If the stream ends before lenBytes bytes, this raises reason 1002, which the
                // handler below turns into 1030.
                if (lenReturnedThisTime == -1)
                {
                    throw new UtilException (1002);
                }

                dataConsumerObject.putArrayOfBytes( staticByteArray, 0, lenReturnedThisTime );

                numBytesLeftToRead -= lenReturnedThisTime;
            }
        }
        catch (java.io.IOException e)
        {
            // An IOException from the input is reported as reason 1000 with the exception's text.
            throw new UtilException (1000, e.toString ());
        }
        catch (UtilException e)
        {
            // Reasons 1002 and 1009 both reach the caller as 1030.
            if ( (e.getReason() == 1002) || (e.getReason() == 1009 ) )
                throw new UtilException( 1030 );
            throw e;
        }
         
        return lenBytes;
    }
    
    // First write the length and then the stream of bytes. If the stream fails before
    // the specified length then raise an error.
    public int writeStreamWithLength16( java.io.InputStream inToWrite, int bytesToWrite ) throws UtilException
    {
        // The prefix is written before any data is read, so it states bytesToWrite even when the
        // stream ends early and 1030 is raised.
        writeInt16( bytesToWrite );
        
        int numBytesLeftToRead = bytesToWrite;
        int lenToTransferThisTime;
        int lenReturnedThisTime;
    
        try
        {
            while ( numBytesLeftToRead > 0 )
            {
                lenToTransferThisTime = Math.min( numBytesLeftToRead, staticByteArray.length );

                lenReturnedThisTime = inToWrite.read( staticByteArray, 0, lenToTransferThisTime );
                if (lenReturnedThisTime == -1)
                {
                    throw new UtilException (1002);
                }

                dataConsumerObject.putArrayOfBytes( staticByteArray, 0, lenReturnedThisTime );

                numBytesLeftToRead -= lenReturnedThisTime;
            }
        }
        catch (java.io.IOException e)
        {
            throw new UtilException (1000, e.toString ());
        }
        catch (UtilException e)
        {
            if ( (e.getReason() == 1002) || (e.getReason() == 1009 ) )
                throw new UtilException( 1030 );
            throw e;
        }
         
        // The count assumes all bytesToWrite bytes were copied, plus the 2-byte prefix.
        return bytesToWrite + 2;  // 2 bytes for the length
    }
    
    // First write the length and then the stream of bytes. If the stream fails before
    // the specified length then raise an error.
    public int writeStreamWithLength32( java.io.InputStream inToWrite, int bytesToWrite ) throws UtilException
    {

        // Same layout as writeStreamWithLength16, but with a 4-byte prefix in the current byte
        // order.
        writeInt32( bytesToWrite );
        
        int numBytesLeftToRead = bytesToWrite;
        int lenToTransferThisTime;
        int lenReturnedThisTime;
    
        try
        {
            while ( numBytesLeftToRead > 0 )
            {
                lenToTransferThisTime = Math.min( numBytesLeftToRead, staticByteArray.length );

                lenReturnedThisTime = inToWrite.read( staticByteArray, 0, lenToTransferThisTime );
                if (lenReturnedThisTime == -1)
                {
                    throw new UtilException (1002);
                }

                dataConsumerObject.putArrayOfBytes( staticByteArray, 0, lenReturnedThisTime );

                numBytesLeftToRead -= lenReturnedThisTime;
            }
        }
        catch (java.io.IOException e)
        {
            throw new UtilException (1000, e.toString ());
        }
        catch (UtilException e)
        {
            if ( (e.getReason() == 1002) || (e.getReason() == 1009 ) )
                throw new UtilException( 1030 );
            throw e;
        }
         
        return bytesToWrite + 4;  // 4 bytes for the length
    }

    /**
     * Encodes charsToWrite characters from the stream and writes them after a 2-byte byte-count
     * prefix. Because the prefix must come before the data, the byte count has to be known before
     * anything is written.
     */
    public int writeAsciiStreamWithLength16( java.io.InputStream inToWrite, int charsToWrite ) throws UtilException
    {
        int bytesToWriteForActualLength = 0;
        
        try
        {
            // When bytes per character vary, the count is only known after encoding. So the output
            // is staged in tempBuffer, then copied out with its exact size as the prefix.
            if (transliterator.isFixedBytesPerChar() == false)
            {
                // Write the bytes to an internal buffer, so that we know exactly how many bytes to send
                if (tempBuffer == null)
                {   
                    // Created on first use and reused by later calls; truncate empties it after
                    // each copy.
                    tempBuffer = new UtilPagedTempBuffer ();
                }
                // Empty any bytes left by an earlier call that did not complete.
                tempBuffer.truncate ();
                
                transliterator.encode (inToWrite, charsToWrite, tempBuffer.getOutputStream ());
				
                // The returned count already includes the 2-byte prefix, so it is returned
                // unchanged.
                bytesToWriteForActualLength = writeStreamWithLength16 (tempBuffer.getInputStream (),				
                                                                       (int) tempBuffer.getSize());
				
                // clear out the temp buffer
                tempBuffer.truncate ();
                
                return bytesToWriteForActualLength;
            }
            else
            {
                // Hopefully, this is the common case, and we will be able to stream directly
                // out to the destination
                bytesToWriteForActualLength = (charsToWrite * transliterator.getMaxBytesPerChar ());
                // With a fixed width the prefix is charsToWrite times getMaxBytesPerChar; 10
                // characters at 2 bytes each give 20. The stream from getOutputStream refuses any
                // byte beyond that count.
                writeInt16 (bytesToWriteForActualLength);
                transliterator.encode (inToWrite, charsToWrite, getOutputStream (bytesToWriteForActualLength));
            }
        }
        catch (UtilException e)
        {
            if ( (e.getReason() == 1002) || 
                 (e.getReason() == 1009 ) )
                throw new UtilException( 1030 );
            throw e;
        }

        // Fixed-width result: the computed byte count plus the 2-byte prefix.
        return bytesToWriteForActualLength + 2;
    }

    /**
     * Same as writeAsciiStreamWithLength16, but with a 4-byte byte-count prefix.
     */
    public int writeAsciiStreamWithLength32( InputStream inToWrite, int charsToWrite ) throws UtilException
    {
        int bytesToWriteForActualLength = 0;
		
        try
        {
            if (transliterator.isFixedBytesPerChar () == false)
            {
                // Write the bytes to an internal buffer, so that we know exactly how many bytes to send
                if (tempBuffer == null)
                {   
                    tempBuffer = new UtilPagedTempBuffer ();
                }
                // Empty any bytes left by an earlier call that did not complete.
                tempBuffer.truncate ();
				
                transliterator.encode (inToWrite, charsToWrite, tempBuffer.getOutputStream ());
				
                bytesToWriteForActualLength = writeStreamWithLength32 (tempBuffer.getInputStream (),				
                                                                       (int) tempBuffer.getSize());
				
                // clear out the temp buffer
                tempBuffer.truncate ();
                
                return bytesToWriteForActualLength;
            }
            else
            {
                // Hopefully, this is the common case, and we will be able to stream directly
                // out to the destination
                bytesToWriteForActualLength = (charsToWrite * transliterator.getMaxBytesPerChar ());
                // Fixed width: the prefix, charsToWrite times getMaxBytesPerChar, is written
                // before streaming starts.
                writeInt32 (bytesToWriteForActualLength);
                transliterator.encode (inToWrite, charsToWrite, getOutputStream (bytesToWriteForActualLength));
            }
        }
        catch (UtilException e)
        {
            if ( (e.getReason() == 1002) || 
                 (e.getReason() == 1009 ) )
                throw new UtilException( 1030 );
            throw e;
        }

        return bytesToWriteForActualLength + 4;
    }
    
    /**
     * Same scheme as writeAsciiStreamWithLength16, but the characters come from a Reader instead
     * of an InputStream.
     */
    public int writeReaderWithLength16( java.io.Reader inToWrite, int charsToWrite ) throws UtilException
    {
        int bytesToWriteForActualLength = 0;
		
        try
        {
            if (transliterator.isFixedBytesPerChar () == false)
            {
                // Write the bytes to an internal buffer, so that we know exactly how many bytes to send
                if (tempBuffer == null)
                {   
                    tempBuffer = new UtilPagedTempBuffer ();
                }
                // Empty any bytes left by an earlier call that did not complete.
                tempBuffer.truncate ();

                transliterator.encode (inToWrite, charsToWrite, tempBuffer.getOutputStream ());
				
                bytesToWriteForActualLength = writeStreamWithLength16 (tempBuffer.getInputStream (),				
                                                                       (int) tempBuffer.getSize());
				
                // clear out the temp buffer
                tempBuffer.truncate ();

                return bytesToWriteForActualLength;
            }
            else
            {
                // Hopefully, this is the common case, and we will be able to stream directly
                // out to the destination
                bytesToWriteForActualLength = (charsToWrite * transliterator.getMaxBytesPerChar ());
                writeInt16 (bytesToWriteForActualLength);
                transliterator.encode (inToWrite, charsToWrite, getOutputStream (bytesToWriteForActualLength));
            }
        }
        catch (UtilException e)
        {
            if ( (e.getReason() == 1002) || 
                 (e.getReason() == 1009 ) )
                throw new UtilException( 1030 );
            throw e;
        }

        return bytesToWriteForActualLength + 2;
    }

    /**
     * Reader input with a 4-byte byte-count prefix; otherwise the same as
     * writeAsciiStreamWithLength16.
     */
    public int writeReaderWithLength32( java.io.Reader inToWrite, int charsToWrite ) throws UtilException
    {
        int bytesToWriteForActualLength = 0;
		
        try
        {
            if (transliterator.isFixedBytesPerChar () == false)
            {
                // Write the bytes to an internal buffer, so that we know exactly how many bytes to send
                if (tempBuffer == null)
                {   
                    tempBuffer = new UtilPagedTempBuffer ();
                }
                // Empty any bytes left by an earlier call that did not complete.
                tempBuffer.truncate ();
				
                transliterator.encode (inToWrite, charsToWrite, tempBuffer.getOutputStream ());
				
                bytesToWriteForActualLength = writeStreamWithLength32 (tempBuffer.getInputStream (),				
                                                                       (int) tempBuffer.getSize());
				
                // clear out the temp buffer
                tempBuffer.truncate ();
                
                return bytesToWriteForActualLength;
            }
            else
            {
                // Hopefully, this is the common case, and we will be able to stream directly
                // out to the destination
                bytesToWriteForActualLength = (charsToWrite * transliterator.getMaxBytesPerChar ());
                writeInt32 (bytesToWriteForActualLength);
                transliterator.encode (inToWrite, charsToWrite, getOutputStream (bytesToWriteForActualLength));
            }
        }
        catch (UtilException e)
        {
            if ( (e.getReason() == 1002) || 
                 (e.getReason() == 1009 ) )
                throw new UtilException( 1030 );
            throw e;
        }

        return bytesToWriteForActualLength + 4;
    }
    

    // Write numToFill number of bytes that have a value of filler
    public int writeFillerBytes( byte filler, int numToFill ) throws UtilException
    {
        int lenToTransferThisTime;
        
        // Only the first min(numToFill, 256) bytes of the staging buffer are filled, and the loop
        // reuses that block. 600 filler bytes therefore go out as 256, 256 and 88. A count of zero
        // or less writes nothing but is still returned.
        int spaceToFill = ( numToFill > staticByteArray.length ) ? staticByteArray.length : numToFill;
        // fill up the bytes with filler
        for ( int i = 0; i < spaceToFill; i++ )
            staticByteArray[i] = filler;
        
        int numBytesLeftToWrite = numToFill;
        while ( numBytesLeftToWrite > 0 )
        {
            lenToTransferThisTime = Math.min( numBytesLeftToWrite, staticByteArray.length );
            // write the bytes
            dataConsumerObject.putArrayOfBytes( staticByteArray, 0, lenToTransferThisTime );
            numBytesLeftToWrite -= lenToTransferThisTime;
        }
        
        return numToFill;
    }
    
    // encodes the string toWrite with transliterator, writes it out to the stream
    public int writeEncodedString( String toWrite, UtilTransliterator translitObj ) throws UtilException
    {
        if ( toWrite == null )
            return 0;
            
        int lengthWritten;
        // translitObj is used for this one write only; the previous transliterator is put back
        // afterwards.
        UtilTransliterator prevTransliterator  = getTransliterator();
        setTransliterator( translitObj );
        lengthWritten = writeString( toWrite );
        setTransliterator( prevTransliterator );
        
        return lengthWritten;
    }
    
    // encodes the string toWrite with transliterator, writes it out to the stream
    public int writeEncodedStringWithLength8( String toWrite, UtilTransliterator translitObj ) throws UtilException
    {
        if ( toWrite == null )
            return 0;
            
        int lengthWritten;
        UtilTransliterator prevTransliterator  = getTransliterator();
        setTransliterator( translitObj );
        lengthWritten = writeStringWithLength8( toWrite );
        setTransliterator( prevTransliterator );
        
        return lengthWritten;
    }
    
    // encodes the string toWrite with transliterator, writes it out to the stream
    public int writeEncodedStringWithLength16( String toWrite, UtilTransliterator translitObj ) throws UtilException
    {
        if ( toWrite == null )
            return 0;
            
        int lengthWritten;
        UtilTransliterator prevTransliterator  = getTransliterator();
        setTransliterator( translitObj );
        lengthWritten = writeStringWithLength16( toWrite );
        setTransliterator( prevTransliterator );
        
        return lengthWritten;
    }
    
    // encodes the string toWrite with transliterator, writes it out to the stream
    public int writeEncodedStringWithLength32( String toWrite, UtilTransliterator translitObj ) throws UtilException
    {
        if ( toWrite == null )
            return 0;
            
        int lengthWritten;
        UtilTransliterator prevTransliterator  = getTransliterator();
        setTransliterator( translitObj );
        lengthWritten = writeStringWithLength32( toWrite );
        setTransliterator( prevTransliterator );
        
        return lengthWritten;
    }
    
    // encodes the string toWrite with transliterator, writes it out to the stream
    // creates exactly 'len' number of bytes on the stream, by padding with filler
    // if the toWrite takes up more than len bytes, then it is truncated, not a good thing
    public void writeFixedLengthEncodedString( String toWrite, 
                                             UtilTransliterator translitObj, 
                                             int len, 
                                             byte filler ) throws UtilException
    {
        byte [] bytesToWrite;
        int     lenToWrite;
            
        // For len of zero or more, exactly len bytes go out. A null string becomes len filler
        // bytes, a shorter encoding is padded and a longer one is cut. With len 8, a 5-byte
        // encoding is followed by 3 filler bytes.
        UtilTransliterator prevTransliterator  = getTransliterator();
        setTransliterator( translitObj );
        
        if ( toWrite == null )
        {
            writeFillerBytes( filler, len );
        }
        else
        {
            bytesToWrite = transliterator.encode( toWrite, returnedLength );
            lenToWrite = returnedLength[0];
            
            if ( lenToWrite < len )
            {
                // write the string first
                dataConsumerObject.putArrayOfBytes( bytesToWrite, 0, lenToWrite );
                // and write the filler
                writeFillerBytes( filler, len - lenToWrite );
            }
            else if ( lenToWrite == len )
            {
                // this is exactly how many bytes are needed, write as is
                dataConsumerObject.putArrayOfBytes( bytesToWrite, 0, lenToWrite );
            }
            else // lenToWrite > len
            {
                // string to write is longer than the fixed length, truncate it to fit on the stream
                dataConsumerObject.putArrayOfBytes( bytesToWrite, 0, len );
            }
        }

        // Puts back the transliterator that was in place before this call.
        setTransliterator( prevTransliterator );
        return;
    }
    
    // send all the data up to this point
    public void send() throws UtilException
    {
        // Asks the consumer to send everything written so far.
        dataConsumerObject.send();
    }
}
