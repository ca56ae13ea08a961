package com.ellefen.util;

/**
 * UtilDecoder is an abstract class of all common services and variables
 * required to perform the decoding of bytes in a source encoding into
 * UCS-2 characters.
 */
public abstract class UtilDecoder
{
    /**
     * Subclasses maintain these counts. This class only reports them through the getters.
     */
    protected int m_charCount;
    /**
     * After a decode call this can differ from the character count, since one character may take
     * several bytes.
     */
    protected int m_byteCount;

    /**
     * Get the character count of the conversion.
     *
     * @return the character count
     */
    public int getCharCount() { return m_charCount; }

    /**
     * Get the byte count of the conversion.
     *
     * @return the byte count
     */
    public int getByteCount() { return m_byteCount; }
    
    /**
     * Decode a byte array to characters.
     *
     * @param in the byte array to be decoded.
     * @param inOff the offset into in[] where data starts.  The first
     *        byte decoded will be at in[inOff].
     * @param inLen number of bytes to be decoded
     * @param out destination to write the converted characters
     * @param outOff the offset into out[] where data will start
     * @param outLen the number of characters out[] can store
     * @return the number of characters actually decoded into out[]
     */
    public abstract int decode(byte[] in, int inOff, int inLen, char[] out, 
			       int outOff, int outLen, boolean lastChunk) 
	throws UtilException;

    /**
     * Reset the state of the decoder to work on another input.
     */
    public abstract void reset();

    /**
     * Check whether this decoder has state data saved.
     * @return true if some internal state is saved, false otherwise.
     */
    public abstract boolean hasState();    
}
