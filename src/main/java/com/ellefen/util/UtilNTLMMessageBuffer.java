package com.ellefen.util;

/**
 * UtilNTLMMessageBuffer represents how an NTLM message is stored and read. Add and get statements
 * are used to store and retrieve data. The current position is automatically moved as data is inserted or
 * removed.
 */
public class UtilNTLMMessageBuffer {
    int currentPos = 0;
    byte[] buffer = null;
    /**
     * size is set only by the wrapping constructor and is not read here. All bounds checks use
     * buffer.length.
     */
    int size = 0;
    String charset = null;
    
    /**
     * Creates an UtilNTLMMessageBuffer of the given size.
     * 
     * @param capacity The capacity of the buffer.
     */
    public UtilNTLMMessageBuffer(int capacity)
	{
		buffer = new byte[capacity];
	}
    
    /**
     * Creates an UtilNTLMMessageBuffer that wraps the given byte array; its capacity is the
     * length of that array.
     * 
     * @param bytes byte array from which to the initialize the buffer.
     */
    public UtilNTLMMessageBuffer(byte[] bytes) {
		// The caller's array is kept, not copied, so add writes into it and getBytes returns that
		// same array.
		buffer = bytes;
		size = buffer.length;
	}
    
    /**
     * Adds a single byte to the UtilNTLMMessageBuffer at the current position.
     * 
     * @param value value to be added at the current position.
     * @throws UtilException thrown if there is insufficient capacity.
     */
    void add(byte value) throws UtilException {
    	// Every write and read checks against the array length first. The position advances only
    	// after a passing check.
    	if(currentPos >= buffer.length) 
    		throw new UtilException(1050);
    	
    	buffer[currentPos++] = value;
    }
    
    /**
     * Adds a series of bytes to the UtilNTLMMessageBuffer at the current position.
     * 
     * @param bytes values to be added at the current position.
     * @throws UtilException thrown if there is insufficient capacity.
     */
    void add(byte[] bytes) throws UtilException {
    	int i;
    	
    	// The whole range is checked up front, so a failing add writes none of its bytes.
    	if(currentPos + bytes.length > buffer.length) 
    		throw new UtilException(1050);
    	
    	for(i = 0; i < bytes.length; i++) {
    		buffer[currentPos++] = bytes[i];
    	}
    }
    
    /**
     * Adds a single short to the UtilNTLMMessageBuffer at the current position.
     * The bytes are swizzled to be consistent with NTLM message format.
     * 
     * @param value value to be added.
     * @throws UtilException thrown if there is insufficient capacity.
     */
    void add(short value) throws UtilException {
    	//LSB first to match C++ structure order
    	add((byte)(value & 0x00FF));
    	// Little-endian: 0x1234 is stored as 34 12.
    	add((byte)((value & 0xFF00) >> 8));
	}
    
    /**
     * Adds a single int to the UtilNTLMMessageBuffer at the current position.
     * The bytes are swizzled to be consistent with NTLM message format.
     * 
     * @param value value to be added.
     * @throws UtilException thrown if there is insufficient capacity.
     */
    void add(int value) throws UtilException {
    	//LSB first to match C++ structure order
    	add((byte)(value & 0x000000FF));
    	add((byte)((value & 0x0000FF00) >> 8));
    	add((byte)((value & 0x00FF0000) >> 16));
    	// The shift may carry the sign bit, but the byte cast keeps only the low 8 bits, so
    	// 0x80000000 still stores 00 00 00 80.
    	add((byte)((value & 0xFF000000) >> 24));
	}
    
    /**
     * Gets a single byte from the UtilNTLMMessageBuffer at the current position.
     * This advances the current position within the UtilNTLMMessageBuffer.
     * 
     * @return byte at the current position.
     * @throws UtilException thrown if not available.
     */
    byte getByte() throws UtilException {
    	if(currentPos >= buffer.length) 
    		throw new UtilException(1052);
    	
    	return buffer[currentPos++];
	}
    
    /**
     * Gets iNumBytes from the UtilNTLMMessageBuffer starting at the current position.
     * This advances the current position within the UtilNTLMMessageBuffer by iNumBytes.
     * 
     * @param iNumBytes number of bytes to retrieve.
     * @return bytes starting at the current position.
     * @throws UtilException thrown if not available.
     */
    byte[] getBytes(int iNumBytes) throws UtilException {
    	int i;
    	
    	byte[] outputBytes = new byte[iNumBytes];
    	
    	for (i = 0; i < iNumBytes; i++) {
    		// A read past the end throws after earlier bytes were consumed, leaving the position
    		// advanced. A negative count fails when the array is allocated.
    		outputBytes[i] = getByte();
    	}
    	
    	return outputBytes;
	}
    
    /**
     * Gets a short from the UtilNTLMMessageBuffer starting at the current position.
     * This advances the current position within the UtilNTLMMessageBuffer.
     * 
     * @return short starting at the current position.
     * @throws UtilException thrown if not available.
     */
    short getShort() throws UtilException {
    	//LSB first to match C++ structure order
    	
    	short LSB = -1;
		short oneByte = -1;
    	
		oneByte = (short)getByte();
		oneByte = (short)(oneByte << 0);
		// getByte returns a signed byte, so the mask clears its sign extension. Bytes FE 01 give
		// 0x01FE = 510.
		oneByte = (short)(oneByte & 0x00FF);
		LSB = 0;
		LSB += oneByte;

		oneByte = (short)getByte();
		oneByte = (short)(oneByte << 8);
		oneByte = (short)(oneByte & 0xFF00);
		// A high byte of 0x80 or above yields a negative short.
		LSB += oneByte;

		return LSB;
	}
    
    /**
     * Gets a int from the UtilNTLMMessageBuffer starting at the current position.
     * This advances the current position within the UtilNTLMMessageBuffer.
     * 
     * @return int starting at the current position.
     * @throws UtilException thrown if not available.
     */
    int getInt() throws UtilException {
    	//LSB first to match C++ structure order
    	
    	int LSB = -1;
		int oneByte = -1;
    	
		oneByte = (int)getByte();
		oneByte = oneByte << 0;
		oneByte = (int)(oneByte & 0x000000FF);
		LSB = 0;
		LSB += oneByte;

		oneByte = (int)getByte();
		oneByte = oneByte << 8;
		oneByte = (int)(oneByte & 0x0000FF00);
		LSB += oneByte;
		
		oneByte = (int)getByte();
		oneByte = oneByte << 16;
		oneByte = (int)(oneByte & 0x00FF0000);
		LSB += oneByte;
		
		oneByte = (int)getByte();
		oneByte = oneByte << 24;
		// The top byte lands in the sign bit, so bytes 00 00 00 80 give Integer.MIN_VALUE, not a
		// positive value.
		oneByte = (int)(oneByte & 0xFF000000);
		LSB += oneByte;

		return LSB;
	}
    
    /**
     * Gets iNumBytes from the UtilNTLMMessageBuffer starting at the current position.
     * This advances the current position within the UtilNTLMMessageBuffer by iNumBytes.
     * 
     * @param size number of bytes to retrieve
     * @return bytes starting at the current position.
     * @throws UtilException thrown if not available.
     */
    byte[] getBytesForString(int size) throws UtilException {
    	int i;
    	
    	byte[] outputBytes = new byte[size];
    	
    	for (i = 0; i < size; i++) {
    		outputBytes[i] = getByte();
    	}
    	
    	return outputBytes;
	}
    
    /**
     * Sets the current position to the given value. The value must be within the size of the stored data.
     * 
     * @param iCurrentPos new value for the current position.
     * @throws UtilException thrown if the given value is outside the buffer.
     */
    void setCurrentPosition(int iCurrentPos) throws UtilException {
    	// Only indexes of existing bytes are accepted. A position equal to the length is rejected.
    	if((iCurrentPos >= buffer.length) || (iCurrentPos < 0)) {
    		throw new UtilException(1056, String.valueOf(iCurrentPos));
    	}
    	
    	currentPos = iCurrentPos;
    }
    
    /**
     * Gets the value of the current position within the UtilNTLMMessageBuffer.
     * 
     * @return The value of the current position within the UtilNTLMMessageBuffer.
     */
    int getCurrentPosition() {
    	return currentPos;
    }
    
    /**
     * Gets the bytes stored in the UtilNTLMMessageBuffer.
     * 
     * @return The bytes stored in the UtilNTLMMessageBuffer.
     */
    byte[] getBytes() {
    	// Returns the backing array itself, including any bytes not yet written.
    	return buffer;
	}
    
    /**
     * Resets the start of the UtilNTLMMessageBuffer for reuse.
     */
    void reset() {
    	currentPos = 0;
	}
    
    /**
     * Set a new capacity for the UtilNTLMMessageBuffer.
     * 
     * @param iCapacity the new capacity of the UtilNTLMMessageBuffer
     */
    void setCapacity(int iCapacity) {
    	// When the capacity is unchanged the old bytes stay in place; only the position is reset.
    	if(iCapacity != buffer.length) {
    		buffer = new byte[iCapacity];
    	}
    	currentPos = 0;
	}
    
    /**
     * Gets the size of the UtilNTLMMessageBuffer.
     * 
     * @return The size of the UtilNTLMMessageBuffer.
     */
    int getCapacity() {
    	return buffer.length;
    }
}
