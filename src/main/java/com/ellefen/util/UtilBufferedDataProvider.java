package com.ellefen.util;

/**
 * Fills a block of blockSizeForRead bytes from the wrapped provider and serves reads from it.
 */
public class UtilBufferedDataProvider implements UtilDataProvider  {
    private static String footprint = "$Revision$";

    private int blockSizeForRead;
    private byte[] buffer;
    private int numBytesReturnedFromBuffer;
    private int numBytesInBuffer;

    private UtilDataProvider dataProviderObject;

    /**
     * When false, a read past the data stops at the short last block, and the returned count is
     * cut to the bytes written.
     */
    private boolean cacheMoreData = true;
    /**
     * Caller offset plus bytes copied by the latest copy. It caps the returned count when
     * cacheMoreData is false.
     */
    private int lastNumBytesWriten = 0;

    public UtilBufferedDataProvider(UtilDataProvider aDataProviderObject) {
        this.dataProviderObject = aDataProviderObject;

        buffer = null;
        numBytesReturnedFromBuffer = 0;
        numBytesInBuffer = 0;
        blockSizeForRead = 1024;
    }

    public UtilBufferedDataProvider(UtilDataProvider aDataProviderObject, int aBlockSizeForRead) {
        this.dataProviderObject = aDataProviderObject;

        buffer = null;
        numBytesReturnedFromBuffer = 0;
        numBytesInBuffer = 0;
        blockSizeForRead = aBlockSizeForRead;
    }

    private void cacheNextBlock()  throws UtilException {
        // Ensure that buffer is allocated
        if (buffer == null) {
            buffer = new byte[blockSizeForRead];
        }
        // A refill overwrites the whole block. The wrapped provider's count becomes the new end of
        // the cached data.
        numBytesInBuffer = dataProviderObject.getArrayOfBytes(buffer, 0, blockSizeForRead);
        numBytesReturnedFromBuffer = 0;
    }

    // 'UtilDataProvider' implementation follows
    public byte getByte () throws UtilException {
        // Refills only once every cached byte has been returned.
        if (numBytesReturnedFromBuffer == numBytesInBuffer) {
            cacheNextBlock();
            if (numBytesInBuffer <= 0)
                throw new UtilException(1001); // No more data
        }
        return buffer[numBytesReturnedFromBuffer++];
    }
    
    public byte peekCachedByte(int aOffset) throws UtilException {
        // Looks ahead without consuming. aOffset counts from the next byte to return. This never
        // refills and throws 1025 when the offset is beyond the cached count.
        if(numBytesReturnedFromBuffer + aOffset >= numBytesInBuffer) 
            throw new UtilException(1025); // Outside of buffer
        return buffer[numBytesReturnedFromBuffer + aOffset];
    }

    public int getArrayOfBytes (byte[] targetArray, int offset, int length) throws UtilException{
        int numAvailableBytesInBuffer = 0;
        int bytesRead = 0;

        // The cache is used first. Any shortfall refills the block and recurses for the rest, so a
        // long request can refill several times.
        numAvailableBytesInBuffer = numBytesInBuffer-numBytesReturnedFromBuffer;

        if (length > 0) {
            if (length <= numAvailableBytesInBuffer) {
                // Data in buffer satisfies read request
                System.arraycopy(buffer, numBytesReturnedFromBuffer, targetArray, offset, length);
                numBytesReturnedFromBuffer += length;
                bytesRead = length;
                lastNumBytesWriten = offset + bytesRead;    
            } else {
                // Data in buffer does not satisfy read request
                int numBytesNeededFromDataProviderObject = length;
                if (numAvailableBytesInBuffer > 0) {
                    // retrieve all data in buffer
                    System.arraycopy(buffer, numBytesReturnedFromBuffer, targetArray, offset, numAvailableBytesInBuffer);
                    bytesRead += numAvailableBytesInBuffer;
                    numBytesNeededFromDataProviderObject = length - numAvailableBytesInBuffer;
                    // Marks the cache as drained so the refill starts the recursive call at the
                    // new block.
                    numBytesReturnedFromBuffer = numBytesInBuffer; // Indicates that buffer is empty
                    lastNumBytesWriten = offset + bytesRead;
                }
                if (numBytesNeededFromDataProviderObject > 0) {
                    // Cache next block
                    cacheNextBlock();
                    if (cacheMoreData && numBytesInBuffer <= 0)
                        throw new UtilException(1001); // No more data
                    /*
                    * If cache more data is not allowed return only 
                    * the data written in the previous call 
                    */ 
                    if(!cacheMoreData){
                        if( numBytesInBuffer > 0 ){
                            /* 
                            * If the new block brought into the cache is less than blockSizeForRead (last block)
                            * and all the data needed is going to be transfered, tells getArrayOfBytes to 
                            * read all the new data available in the cache.
                            */   
                            if(numBytesInBuffer < blockSizeForRead && numBytesNeededFromDataProviderObject >= numBytesInBuffer)
                                numBytesNeededFromDataProviderObject = numBytesInBuffer;
                        }else{ // There is not more data available to be returned
                            // -1 makes the recursive call copy nothing.
                            numBytesNeededFromDataProviderObject = -1; 
                        }
                    }
                    // Get data from cache
                    getArrayOfBytes(targetArray, offset + numAvailableBytesInBuffer, numBytesNeededFromDataProviderObject);
                }
            }
        }
        // Normally returns the requested length. With cacheMoreData false, it is cut to
        // lastNumBytesWriten, which includes the caller's offset.
        if( ( !cacheMoreData && lastNumBytesWriten < length ) ){
            length = lastNumBytesWriten;
        }
        return length;
    }
        
    /**
     * Discards the cached count, then empties the wrapped provider.
     */
    public void empty() throws UtilException{
        numBytesInBuffer = 0;
        numBytesReturnedFromBuffer = 0;
        dataProviderObject.empty();
    }

    public void receive() throws UtilException {
        dataProviderObject.receive();
    }

    public boolean isCacheEmpty() {
        return (numBytesReturnedFromBuffer == numBytesInBuffer);
    }

    public int getNumRemainingBytesInBuffer() {
        return numBytesInBuffer - numBytesReturnedFromBuffer;
    }

    /**
     * Bytes still held in this cache are not counted.
     */
    public boolean moreUnbufferedDataToReturn() {
        return dataProviderObject.moreUnbufferedDataToReturn();
    }

    /**
     * Forgets the cached bytes and leaves the wrapped provider as it is.
     */
    public void reset() {
        numBytesInBuffer = 0;
        numBytesReturnedFromBuffer = 0;
    }

}
