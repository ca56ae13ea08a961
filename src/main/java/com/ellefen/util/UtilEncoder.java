package com.ellefen.util;

/**
 * UtilEncoder is an abstract class of all common services and variables
 * required to perform the encoding of a series of UCS-2 characters into
 * a destination encoding. 
 * The caller pushes the characters to be converted and supplies the
 * destination of the converted data.
 */
public abstract class UtilEncoder
{
    protected int m_charCount;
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
     * Transform a char to an internalized encoding.
     *
     * @param in Source array for the characters
     * @param inOff the offset into in[] where data starts.  The first
     *        char encoded will be at in[inOff].
     * @param inLen number of characters to be encoded
     * @param out destination to write the converted characters
     * @param outOff the offset into out[] where data will start
     * @param outLen the number of bytes out[] can store
     * @return the number of bytes actually encoded into out[]
     */
    public abstract int encode(char[] in, int inOff, int inLen, 
			       byte[] out, int outOff, int outLen, 
			       boolean lastChunk) throws UtilException;

    /**
     * Reset the state of the encoder to work on another input.
     */
    public abstract void reset();

    /**
     * Check whether this encoder has state data saved.
     * @return true if some internal state is saved, false otherwise.
     */
    public abstract boolean hasState();

}
