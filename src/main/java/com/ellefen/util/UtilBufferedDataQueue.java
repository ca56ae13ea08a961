package com.ellefen.util;

/**
 * A byte queue over a UtilPagedTempBuffer. In bounded mode currentPos is the read position and
 * endOfDataPos the write position of a ring of maxBufferSize bytes. In unbounded mode data is only
 * appended at endOfDataPos and read forward from currentPos. Both positions are equal when the
 * ring is empty and when it is full, so isEmpty tells the two apart.
 */
public class UtilBufferedDataQueue 
{
	static String footprint = "$Revision$";
	
	/**************************************** ATTRIBUTES ****************************************/
 
	/**
	* The maximum size of the buffer in bytes.
	*/
	int maxBufferSize;
	
	/**
	* The maximum size of the buffer is infinitely large (constrained only by disk space)
	*/
	boolean useInfinitelyLargeBuffer;
	
	/**
	* Flag to show whether the buffer is empty
	*/
	boolean isEmpty;
	
	/**
	* The current position of the stream
	*/
	long currentPos;
	
	/**
	* The end of the data in the buffer
	*/
	long endOfDataPos;
 
	/**
	* The buffer itself
	*/
	UtilPagedTempBuffer buffer;
 
	/**
	* The maximum size of the buffer in Kb.
	*/
	final static int MAX_BUFFER_SIZE = 2048 * 1024;	
 
	/**************************************** CONSTRUCTORS ****************************************/
 
	/**
 	* The constructor for the class.
 	* <p>
 	* Sets the maximum size of the buffer.
 	* If this value is not valid sets the maximum size as infinity.
 	* <p>
 	* This class offers 2 ways of inserting data - an unlimited buffer will otherwise dump the data to disk.
 	* Whilst a fixed buffer will return when it is full, leaving the inserter to deal with the problem. 
 	*
 	* 
 	* @param size 			Maximum size of the buffer in K bytes
 	*/
	public UtilBufferedDataQueue(int size)
	{
		// Check if the size is valid
		if(size > 0 && size < MAX_BUFFER_SIZE)
		{
			useInfinitelyLargeBuffer = false;
			// Size is in K, so 4 gives 4096 bytes. The largest accepted size, 2097151, gives
			// 2147482624, which still fits in an int.
			maxBufferSize = size * 1024;
		}
		// Check if we want an  infinitely large buffer
		else
		{
			// Zero, negative or too large sizes leave maxBufferSize at 0, which makes
			// createUtilPagedTempBuffer build the buffer that overflows to disk.
			useInfinitelyLargeBuffer = true;
		}	
		// Resets the positions and marks the queue empty. The backing buffer is only created on
		// the first write.
		empty();
		buffer = null; 
	}
 
	/**
 	* Constructor for an infinitely large files.
 	* <p>
 	* Only to be used when a reference is available from an existing object
	*
	* @param reference					Reference to the buffer
 	* @param maxBufferSizeKb 			Number of bytes of data already held in the buffer
 	*/
	public UtilBufferedDataQueue(UtilPagedTempBuffer reference, int maxBufferSizeKb)
	{
		useInfinitelyLargeBuffer = true; 
		currentPos = 0;	
		// The second argument is used unchanged as the write position, and reads start at 0. The
		// queue is marked as holding data whatever that value is.
		endOfDataPos = maxBufferSizeKb;	
		isEmpty = false;
		buffer = reference;
	}
	
	/**
 	* The constructor for the class.
 	* <p>
 	* Sets the maximum size of the buffer.
 	* If this value is not valid sets the maximum size as infinity.
 	* <p>
 	* This class offers 2 ways of inserting data - an unlimited buffer will otherwise dump the data to disk.
 	* Whilst a fixed buffer will return when it is full, leaving the inserter to deal with the problem. 
 	*
 	* 
 	* @param size 			Maximum size of the buffer in K bytes
 	* @param infinite		Whether the buffer should be infinitely large, ignoring the specified size.
 	*/
	public UtilBufferedDataQueue(int size, boolean infinite)
	{
		// Check if the size is valid
		if(size > 0 && size < MAX_BUFFER_SIZE)
		{
			if(infinite)
			{
				// Unbounded with a valid size keeps maxBufferSize, so the buffer is paged to that
				// size but still overflows to disk.
				useInfinitelyLargeBuffer = true;
				maxBufferSize = size * 1024;
			}
			else
			{
				useInfinitelyLargeBuffer = false;
				maxBufferSize = size * 1024;
			}
		}
		// Check if we want an  infinitely large buffer
		else
		{
			useInfinitelyLargeBuffer = true;
			// maxBufferSize 0 selects the MAX_BUFFER_SIZE construction in
			// createUtilPagedTempBuffer.
			maxBufferSize = 0;
		}	
		empty();
		buffer = null; 
	}
 
	/**
 	* Clean Up
 	*/
	public void close()
	{
		if (buffer != null)
		{
			try
			{
				// Failures while truncating are dropped so close never throws. The buffer
				// reference is kept.
				buffer.truncate(true);	
			}
			catch (UtilException ex)
			{
				//ok to ignore
			}
		}
	}
 
	/**************************************** QUERY METHODS ****************************************/
 
	/**
 	* Gets the number of bytes buffered
 	*
 	* @return				The number of bytes in the buffer
 	*/
	public long numBufferedBytes()
	{
		// Needed because equal positions mean either empty or full. When not empty and equal, the
		// last branch returns maxBufferSize.
		if(isEmpty)
		{
			return 0;
		}
		else if(endOfDataPos > currentPos)
		{
			return (endOfDataPos-currentPos);
		}
		else
		{
			// Wrapped data: with maxBufferSize 1024, currentPos 1000 and endOfDataPos 100 this is
			// 24 + 100 = 124 bytes.
			return (maxBufferSize-currentPos) + endOfDataPos;
		}		
	}
 
	/**
 	* Displays the contents of the buffer in Hex
 	*/
	public void displayBuffer()
	{
		System.out.println("\n******************** BUFFER CONTENTS **********************");
		try
		{
			if(buffer == null || isEmpty)
			{
				System.out.println("EMPTY");				
				return;
			}
		
			System.out.println("Num bytes in queue = " + numBufferedBytes());
			System.out.print("START --> ");
			if(currentPos < endOfDataPos)
			{
				for(long pos = currentPos; pos < endOfDataPos; pos++)
				{
					System.out.print(UtilDataConversions.byteToHex(buffer.read(pos)) + " ");			
				}
			}
			else
			{
				for(long pos = currentPos; pos < maxBufferSize; pos++)
				{
					System.out.print(UtilDataConversions.byteToHex(buffer.read(pos)) + " ");			
				}
				for(long pos = 0; pos < endOfDataPos; pos++)
				{					
					System.out.print(UtilDataConversions.byteToHex(buffer.read(pos)) + " ");										
				}
			}
			
			System.out.println("<-- END ");	
		}
		catch(Exception e)
		{}
	}
 
	/**************************************** FILL/EMPTY BUFFER ****************************************/
 
	/**
 	* Buffers all the data in the stream
 	*
	* @param dp						The data provider to read from
	* @return 							False if the queue was filled or the end of the stream was reached.
 	*/
	public boolean bufferAllData(UtilDataProvider dp) throws UtilException
	{
		// The backing buffer is created lazily, so a queue that is never written holds none.
		if (buffer == null) buffer = createUtilPagedTempBuffer();
		int numWritten = 0;
	
		// If we are using an infinitely large buffer - this is easier!
		if(useInfinitelyLargeBuffer)
		{
			// Unbounded mode appends past the end and always reports true, even at end of stream.
			numWritten = buffer.write(endOfDataPos, dp);
			if(numWritten != 0)
			{
				endOfDataPos += numWritten;
				isEmpty = false;
			}
			return true;
		}

		// Whenever the queue is full return false!
		if(numBufferedBytes() == maxBufferSize)
			return false;
	
		// Check if the buffer is empty
		if(numBufferedBytes() == 0)
		{
			// Read in what we can 
			int numReadIn = buffer.write(0, dp, maxBufferSize);
			// Update the pointers
			if(numReadIn > 0)			
				isEmpty = false;
			// An empty ring restarts at 0 so the free space is one contiguous block.
			currentPos = 0;
			endOfDataPos = Math.max(numReadIn, 0);
			// Determine whether we got them all
			if(numReadIn == maxBufferSize)
				return false;
			// Did we get to the end of the buffer?
			if(numReadIn < 0)
				return false;

			return true;
		}

		if(currentPos < endOfDataPos)
		{
			if(endOfDataPos < maxBufferSize)
			{
				// Write to the end of the queue
				int numToFillQueue = (int)(maxBufferSize - endOfDataPos);			
				numWritten = buffer.write(endOfDataPos, dp, numToFillQueue);
				endOfDataPos += numWritten;
				// If we didn't get a full queue, then that means all we could read from the stream
				if(numWritten != numToFillQueue)
				{
					// Did we get to the end of the stream?
					if(numWritten < 0)
						return false;

					return true;
				}
			}
			// Second region: wrap to the front and fill up to, but not past, the read position.
			if(currentPos > 0)
			{
				// Fill up from the beginning
				int numToFillBeginning = (int)currentPos;
				int numAtBeginning = buffer.write(0, dp, numToFillBeginning);
				// The write position wraps to the count written at the front.
				endOfDataPos = numAtBeginning;
				numWritten += endOfDataPos;
				// Check for the end of the stream
				if(numAtBeginning != numToFillBeginning)
				{
					// End of stream
					if(numAtBeginning < 0)
						return false;
					// No end of stream - could read more
					return true;
				}
			}
			// If we got to this point then we filled the buffer
			return false;
		}
		else
		{
			// Can only fill up to the start of the current position
			int numToFillAfterReadPtr = (int)(currentPos - endOfDataPos);			
			// Data wraps past the read position, so the only free space is the gap between them.
			// currentPos 600 and endOfDataPos 200 leave 400 bytes.
			int numNewData = buffer.write(endOfDataPos, dp, numToFillAfterReadPtr);			
			endOfDataPos += numNewData;
			// If we didn't get a full queue, then that means all we could read from the stream			
			if(numNewData == numToFillAfterReadPtr)
				return false;
			// End of stream
			if(numNewData < 0)
				return false;
			// Didn't fill queue but couldn't read any more
			return true;
		}
	}
	
    /**
     * Write a data into the buffer
     *
     * @param data                  The data to write
     * @param startPos              The position in data to start from
     * @param len                   The number of bytes to write
     * @return                      Number of bytes written - if less than what was being written
     *                              this means the buffer is full.
     */
	public int write(byte [] data, int startPos, int len) throws UtilException
	{
		if (buffer == null) buffer = createUtilPagedTempBuffer();
		int numWritten = 0;
   
		// If we are using an infinitely large buffer - this is easier!
		if(useInfinitelyLargeBuffer)
		{
			numWritten = buffer.write(endOfDataPos, data, startPos, len);
			if(numWritten != 0)			
			{
				endOfDataPos += numWritten;
				isEmpty = false;
			}
			return numWritten;
		}

		// Whenever the queue is full return 0!
		if (numBufferedBytes() == maxBufferSize)
			return 0;

		// Check if the buffer is empty
		if(numBufferedBytes() == 0)
		{
			// Never copy more than the ring holds. The caller sees what was left over through the
			// return value.
			int lengthToCopy = Math.min(len,maxBufferSize);
			// Read in what we can 
			int numReadIn = buffer.write(0, data, startPos, lengthToCopy);
			// Update the pointers
			if(numReadIn != 0)
				isEmpty = false;
			currentPos = 0;
			endOfDataPos = numReadIn;
                
			return (int) endOfDataPos;
		}

		if(currentPos < endOfDataPos)
		{
			if(endOfDataPos < maxBufferSize)
			{
				// Write to the end of the queue
				int numToFillQueue = Math.min(len,(int)(maxBufferSize - endOfDataPos));                
				numWritten = buffer.write(endOfDataPos, data, startPos, numToFillQueue);
				endOfDataPos += numWritten;
				// If we didn't get a full queue, then that means all we could read from the stream
				if( numWritten != numToFillQueue )
					return numWritten;
			}

			// Whatever did not fit before the end goes to the front, at most up to currentPos.
			// With maxBufferSize 1024, currentPos 100, endOfDataPos 1000 and len 50, this writes
			// 24 bytes at the end and 26 at the front, leaves endOfDataPos at 26 and returns 50.
			if( numWritten < len && currentPos > 0)
			{
				// Fill up from the beginning
				int numToFillBeginning = Math.min( len - numWritten, (int)currentPos);
				// data is offset by what was already written at the end.
				endOfDataPos = buffer.write(0, data, startPos + numWritten, numToFillBeginning);
				numWritten += endOfDataPos;
			}

			return numWritten;
		}
		else
		{
			// Can only fill up to the start of the current position
			int lengthToWrite = Math.min( len,(int)(currentPos - endOfDataPos));
			int numNewData = buffer.write(endOfDataPos, data, startPos, lengthToWrite);           
			endOfDataPos += numNewData;

			return numNewData;
		}
	}
    
	/**
 	* Reads a specified amount of data from the queue and puts it in the specified buffer.
 	*
 	* @param readBuf			The buffer to put the data in
 	* @param start				The position in the buffer to start insertion in
 	* @param amount				The amount of data to read in.
 	* @return 					The number of bytes actually read
 	*/
	public int read(byte [] readBuf, int start, int amount) throws UtilException
	{
	int numBytesRead = 0;
	
	// Preconditions for valid read
	if(amount == 0)
		return 0;	
	if(isEmpty)
		return 0;
	// Check that we have sufficient bytes buffered
	if(amount > numBufferedBytes())
	{
		amount = (int)numBufferedBytes();
	}	
	// If the end of data pointer is after current reading pointer
	if(currentPos < endOfDataPos)
	{
		numBytesRead = buffer.read(currentPos, readBuf, start, amount);
		currentPos += numBytesRead;	
	}
	else
	{
		// Wrapped data is read in two pieces: first up to maxBufferSize, then from 0.
		int numToReadBeforeEnd = amount < (maxBufferSize - currentPos) ? amount : (int)(maxBufferSize - currentPos);
		int bytesRead = buffer.read(currentPos, readBuf, start, numToReadBeforeEnd);
		amount -= bytesRead;
		currentPos += bytesRead;
		numBytesRead += bytesRead;
		if(currentPos == maxBufferSize)
		{
			currentPos = 0;
		}			
		if(amount > 0)
		{
			// The second piece lands in readBuf right after the first. With currentPos 1000,
			// endOfDataPos 100 and amount 50, 24 bytes are read, the position wraps to 0, and 26
			// more go to readBuf[start + 24].
			bytesRead = buffer.read(currentPos, readBuf, start + bytesRead, amount);
			currentPos += bytesRead;
			numBytesRead += bytesRead;
		}
	}
	// Check to see if the buffer has now been flushed
	if(currentPos == endOfDataPos)
	{
		// Once the read position catches up with the write position, empty() resets both to 0 and
		// truncates the backing buffer.
		empty();
	}
	
	return numBytesRead;
}
 
	/**
 	* Skips data in the queue
 	*
 	* @param amount				The amount of data to skip
 	*/
	public void skip(long amount)
	{
		// Check if we have a valid amount
		if(amount <= 0)
			return;	

		// Check if the buffer is empty
		if(isEmpty)
			return;	

		// Check if we have been asked to skip at least as much as is buffered
		if(amount >= numBufferedBytes())
		{
			// Skipping at least as much as is buffered drops all buffered data rather than failing.
			empty();
			return;
		}

		// Adjust the pointers
		if(currentPos < endOfDataPos)
		{
			currentPos += amount;
		}
		else
		{
			// Wrapping skip: currentPos 1000 in a 1024 ring plus 50 gives 50 - 24 = 26.
			if(amount < maxBufferSize - currentPos)
				currentPos += amount;
			else
				currentPos = amount - (maxBufferSize - currentPos);
		} 
	}

	/**
 	* Empties the buffer, effectively truncating the file
 	*/
	public void empty()
	{
		// Positions are reset before truncation, so the queue reads as empty even if truncation
		// fails.
		currentPos = 0;
		endOfDataPos = 0;
		isEmpty = true;
		if (buffer != null)
		{
			try
			{
				buffer.truncateWithMode(1);
			}
			catch (UtilException ex)
			{
				//ok to ignore
			}
		}
	}

	/**
	 * Splits maxBufferSize into pages so that pages times pageSize equals the size in K.
	 */
	private UtilPagedTempBuffer createUtilPagedTempBuffer()
	{
		UtilPagedTempBuffer buffer = null;
		
		// If we are using an infinitely large buffer - this is easier!
		if(useInfinitelyLargeBuffer && maxBufferSize == 0)
		{
			buffer = new UtilPagedTempBuffer(MAX_BUFFER_SIZE);
			buffer.setOverflowToDisk(true);
			return buffer;
		}
		else
		{
			int pageSize;
			int pages;
			int maxBufferSizeKb = maxBufferSize / 1024;
			
			if (maxBufferSizeKb%2 != 0)
			{
				// An odd size in K cannot be split into equal power-of-two pages larger than 1.
				pageSize = 1;
				pages = maxBufferSizeKb;
			}
			else
			{
				// Largest power of two (up to 2^6) that divides the size
				int powerOf2=1;
				// 2<<powerOf2 is 2 to the power powerOf2+1. For 96 K the loop stops at 5, giving 3
				// pages of 32. For 6 K it stops at 1, giving 3 pages of 2. 1024 K is capped at 16
				// pages of 64.
				while (powerOf2<6 && maxBufferSizeKb%(2<<powerOf2)==0)
					powerOf2++;
				pageSize = 1<<powerOf2;
				pages = maxBufferSizeKb/pageSize;
			}
			
			buffer = new UtilPagedTempBuffer(pages,pageSize);
			// Unbounded queues with a given size spill to disk past it. Bounded ones report a full
			// buffer instead.
			if(useInfinitelyLargeBuffer)
				buffer.setOverflowToDisk(true);
			else
				buffer.setOverflowToDisk(false);
			
		}
		
		return buffer;
	}
}
