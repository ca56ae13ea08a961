package com.ellefen.util;

/**
 * This class uses the <tt>UtilBufferedDataQueue</tt> class to make a data
 * provider buffer all its data. A user of this class can buffer data from
 * an underlying data provider without having to worry about possible
 * memory issues.
 * The second main functionality of this class is to be able to push some data
 * back to the data queue.
 */


public class UtilIntelligentBufferingDataProvider implements UtilDataProvider {
    static String    footprint = "$Revision$";
    
    /**
     * Passed to the queue when it is first created.
     */
    int  buffSizeInKb;
    UtilDataProvider  dataProvider;
    UtilBufferedDataQueue buffer;

    /**
     * One-byte scratch reused by getByte so single-byte reads from the queue allocate nothing.
     */
    private byte[] staticByteArray = new byte[1];
    private byte[] pushedBytes;  // pushed-back bytes, returned last-in first-out
    private int numPushedBytes;
    /**
     * The pushed-back array grows linearly: 10, 20, 30 bytes.
     */
    static final int pushedBytesArrayIncrementSize = 10;

    /**
     * Constructs an Intelligent buffering data provider
     * @param dataProvider Raw data provider to get the data
     * @param buffSizeInKb buffer size in Kilo bytes 
     */
    public UtilIntelligentBufferingDataProvider(UtilDataProvider dataProvider, 
                                                int buffSizeInKb) {
        this.buffSizeInKb = buffSizeInKb;
        this.dataProvider = dataProvider;
        // The queue is created only when bufferAllData finds data to buffer.
        buffer            = null; 
        pushedBytes        = null;
    }

     /**
     * Pushes a byte that goes to the front of the queue
     * @param ubyte byte to be pushed
     */
    
    public void pushByte (byte ubyte)  throws UtilException 
    {
       
        if (pushedBytes == null) 
        {
            pushedBytes = new byte[pushedBytesArrayIncrementSize];
            numPushedBytes = 0;
        } else if (numPushedBytes == pushedBytes.length) 
        {
            byte newArray[] = new byte[numPushedBytes + pushedBytesArrayIncrementSize];
            System.arraycopy (pushedBytes ,0 ,newArray ,0 ,numPushedBytes);
            pushedBytes = newArray;
        }
        pushedBytes[numPushedBytes++] = ubyte;
        
    }

    /**
     * Returns true at once when the provider has nothing unbuffered left; otherwise the queue
     * drains the provider.
     */
    public boolean bufferAllData () throws UtilException {
        if (!moreUnbufferedDataToReturn())
         return true;
         
        if (buffer == null)
            buffer = 
            new UtilBufferedDataQueue(buffSizeInKb);
            
        return buffer.bufferAllData(dataProvider);
        
    }
    //  data provider methods
    
    /**
     * Returns one byte of data
     */
    public byte getByte () throws UtilException 
    {
        byte nextByte;
        
        // Sources are read in a fixed order: pushed-back bytes, then the queue, then the provider.
        if (numPushedBytes > 0) 
        {
            // First get any pushed bytes (LIFO)
            return (byte)(pushedBytes[--numPushedBytes]);
        } 
        else if (buffer != null && buffer.numBufferedBytes() > 0) 
        {
           // Then read out of the buffer
           buffer.read(staticByteArray, 0, 1);
           return (byte)(staticByteArray[0]);
        } 
        else
        {
            // All data returned from buffer, ask the data provider for data
            
            nextByte = (byte)dataProvider.getByte();
            
        } 
        return nextByte;
    }
     
    public int getArrayOfBytes (byte dst[], int destOff, int nBytesRequested) throws UtilException 
    {
        // The total num of bytes collected
        int numBytesReturned    = 0;  
        
        // The num of bytes retrieved in the last fetch
        int numBytesWrote      = 0; 
        
        // A request of zero or fewer bytes changes no state.
        if (nBytesRequested <= 0) return 0;
        
        // First return any pushed back bytes
        if (numPushedBytes > 0) 
        {
            int numToCopy = Math.min(nBytesRequested, numPushedBytes);
            // Pushed bytes come out in reverse push order. For example, pushing 1, 2, 3 copies 3,
            // 2, 1.
            for (int i=0; i < numToCopy; i++) 
            {
                // Copy the push back data to the destination buffer
                dst[destOff + i] = pushedBytes[--numPushedBytes];
            }
            destOff += numToCopy;
            nBytesRequested -= numToCopy;
            numBytesReturned = numToCopy;
        }        
        
        // Then check if we have data in the cached buffer

        if (nBytesRequested > 0) 
        {
            if (buffer != null && buffer.numBufferedBytes() > 0) 
            {
                // Get data from the buffer
                numBytesWrote = buffer.read(dst, destOff, nBytesRequested);
                numBytesReturned += numBytesWrote;
                nBytesRequested  -= numBytesWrote;
                destOff          += numBytesWrote;
            }
        }
        
        // The provider is read only once pushed bytes and queued bytes no longer cover the
        // request.
        if (nBytesRequested > 0) 
        {
            try 
            {
                // If the buffer does not have enough data get more data from
                // the underlying data provider
                
                numBytesWrote = dataProvider.getArrayOfBytes(dst, 
                                                             destOff, 
                                                             nBytesRequested);
                                                             
                // if successfully returned some bytes increment the numBytesReturned
                numBytesReturned += numBytesWrote;

                } 
                           
            catch (UtilException uex) 
            {
                // if an end of data exception occurs and there weren't any 
                // data available rethrow the exception. Otherwise return
                // the data.
                
                if (uex.getReason() != 1001 || numBytesReturned == 0) 
                { 
                    throw uex;
                } 
            }
        }
        
        return  numBytesReturned;                                                 

    }

    public void empty() throws UtilException 
    {
        // Clear the queue and the pushed back bytes
        if (buffer != null) 
        {
            buffer.empty();
        }
        // The pushed-back array is kept for reuse; only the count is cleared.
        numPushedBytes = 0;
        dataProvider.empty();
    }
    
    /**
     * Delegates to the underlying data provider.
     */

    
    public void receive() throws UtilException 
    {
        dataProvider.receive();
    }
    
    public boolean moreUnbufferedDataToReturn() 
    {
       // Pushed-back and queued bytes are not counted here.
       return dataProvider.moreUnbufferedDataToReturn();
    }

    /**
     * Pushed-back and queued bytes survive this call.
     */
    public void reset() {}
}
