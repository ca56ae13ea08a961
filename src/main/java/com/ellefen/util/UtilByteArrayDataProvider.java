package com.ellefen.util;

/**
 * Serves bytes either from a fixed array or from a temp buffer that a provider fills. readPosition
 * moves between 0 and length, and length counts the valid bytes.
 */
public class UtilByteArrayDataProvider implements UtilDataProvider
{
	static String footprint = "$Revision$";

	byte[] byteArray; // The buffer of data
	int readPosition; // Where the user has last read data from
	int length; // The number of valid bytes
	UtilDataProvider provider; // The data provider to obtain data from (optional)
	UtilTempBuffer tempBuffer; // The temp buffer to read data to (optional)

	/**
	 * Constructor.
	 */
	public UtilByteArrayDataProvider(byte[] array, int length)
	{
		byteArray = array;
		readPosition = 0;
		this.length = length;
		provider = null;
	}

	/**
	 * Constructor.
	 */
	public UtilByteArrayDataProvider(byte[] array)
	{
		this(array, array.length);
	}

	/**
	 * Constructor.
	 */
	public UtilByteArrayDataProvider(UtilDataProvider provider,
									 UtilPagedTempBuffer tempBuffer,
									 int length)
	{
		// The delegated call leaves provider null, so provider and the other fields must be set
		// after it.
		this(null, 0);
		this.provider = provider;
		readPosition = 0;
		this.length = length;
		this.tempBuffer = tempBuffer;
	}

	/**
	 * Constructor.
	 */
	public UtilByteArrayDataProvider(UtilDataProvider provider)
	{
		this(null, 0);
		this.provider = provider;
		readPosition = 0;
		this.length = 0;
		this.tempBuffer = new UtilPagedTempBuffer();
	}

	/**
	 * Returns true when all the data has been read.
	 */
	public boolean atEndOfReply()
	{
		// A provider-backed instance starts with length 0, so it reports end until receive or fill
		// loads data.
		return readPosition == length;
	}

	/**
	 * Returns the number of bytes left to read.
	 */
	public long getNumBytesLeftInCurrentReply()
	{
		return length - readPosition;
	}

	/**
	 * Returns the current read position.
	 */
	public long getReadPosition()
	{
		return readPosition;
	}

	/**
	 * See interface for description.
	 */
	public byte getByte() throws UtilException
	{
		byte value;

		// With a plain array, reading at length throws 1001 rather than indexing past the valid
		// bytes.
		if ((provider == null) && (readPosition == length))
		{
			throw new UtilException(1001);
		}
		if (provider == null)
			value = byteArray [readPosition];
		else
			value = tempBuffer.read(readPosition);
		++readPosition;
		return value;
	}

	/**
	 * See interface for description.
	 */
	public int getArrayOfBytes(byte[] returnArray, int offset, int maxNumToReturn) throws UtilException
	{
		if (readPosition == length)
		{
			throw new UtilException(1001);
		}
		// The local length shadows the field and is capped at the bytes remaining. Asking for 10
		// with 4 left copies 4.
		int length = Math.min(maxNumToReturn, this.length - readPosition);
		if (provider == null)
			System.arraycopy(byteArray, readPosition, returnArray, offset, length);
		else
			length = tempBuffer.read(readPosition, returnArray, offset, length);
		// Advances by the count actually delivered, which the temp buffer may make smaller than
		// requested.
		readPosition += length;
		return length;
	}

	/**
	 * See interface for description.
	 */
	public void empty() throws UtilException
	{
		readPosition = length;
		// a plain byte array has no temp buffer
		if (tempBuffer != null)
			tempBuffer.truncate();
	}

	/**
	 * Moves the read position back, but not before the start.
	 */
	public void backup(int numBytesToBackup)
	{
		// Clamped at the start. Backing up 5 from position 3 gives 0.
		readPosition -= numBytesToBackup;
		if (readPosition < 0)
			readPosition = 0;
	}

	/**
	 * Restarts reading the byte array with a new length; not allowed when
	 * reading from a provider.
	 */
	public void resetByteArray(int numBytesInByteArray) throws UtilException
	{
		if (provider == null)
		{
			readPosition = 0;
			length = numBytesInByteArray;
		}
		else
		{
			throw new UtilException(1022);
		}
	}

	/**
	 * See interface for description.
	 */
	public void receive() throws UtilException
	{
		if (provider == null)
			return;
		// Refilled data is read from its start, so the position and the old buffer contents are
		// cleared before the provider receives.
		readPosition = 0;
		tempBuffer.truncate();
		provider.receive();
		// After refilling, length is the number of bytes the temp buffer took from the provider.
		length = tempBuffer.write(provider);
	}

	/**
	 * Refills the temp buffer from the provider without receiving first.
	 */
	public void fill() throws UtilException
	{
		if (provider == null)
			return;
		readPosition = 0;
		tempBuffer.truncate();
		length = tempBuffer.write(provider);
	}

	/**
	 * @return boolean true if there is more data
	 */
	public boolean moreUnbufferedDataToReturn()
	{
		return false;
	}

	/**
	 * Resets the length and the read position.
	 */
	public void reset()
	{
	    length = 0;
	    readPosition = 0;
	}
}
