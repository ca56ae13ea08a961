package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Decodes numbers and strings from a data provider in the byte order chosen by setToBigEndian or
 * setToLittleEndian. Big endian is the default. staticByteArray is scratch space reused by every
 * multi-byte read and push, so its contents hold only until the next call.
 */
public  class UtilByteOrderedDataReader
{
	private static String footprint = "$Revision$";
	protected UtilDataProvider dataProviderObject; // where raw bytes come from
	private boolean interpretAsBigEndian; // Are bytes in big endian.
	protected UtilTransliterator transliterator;
	protected byte[] staticByteArray;



	/**
	 * Constructor.
	 *
	 * @param   dataProviderObject   the raw unadorned bytes (i.e. with no concept of byte order)
	 */

	public UtilByteOrderedDataReader(UtilDataProvider dataProviderObject,
									 UtilTransliterator transliterator)
	{
	/*
	 * Set the class member variables to passed in arguments
	 */

		this.dataProviderObject = dataProviderObject;
		this.interpretAsBigEndian = true;
		// Holds up to 8 bytes for numeric reads. It also fixes the 256-byte chunk size used by
		// readAndDiscardBytes.
		this.staticByteArray = new byte[256];
		this.transliterator = transliterator;
	}

	/**
	 * Constructor.
	 *
	 * @param   dataProviderObject   the raw unadorned bytes (i.e. with no concept of byte order)
	 */

	public UtilByteOrderedDataReader(UtilDataProvider dataProviderObject)
	{
	    this(dataProviderObject, new UtilTransliteratorForASCII());
	}


	/**
	 * Sets the byte order in which we will be reading things.
	 */
	public void setToBigEndian()
	{
		interpretAsBigEndian = true;
	}

	/**
	 * Sets the byte order in which we will be reading things.
	 */
	public void setToLittleEndian()
	{
		interpretAsBigEndian = false;
	}


	/**
	 * Obtains the byte order in which we will be reading things.
	 *
	 * @return the byte order
	 */
	public boolean isInBigEndian()
	{
		return interpretAsBigEndian;
	}

  /**
	 * 		Sets the Transliterator
	 *		@param	transliterator	The Transliterator instance to be used
	 * 		for converting byte arrays to String Objects
	 */
	public void setTransliterator(UtilTransliterator transliterator)
	{
		this.transliterator = transliterator;
	}

  /**
	 * 		Gets the Transliterator
	 *		@return	transliterator	The Transliterator instance currently used
	 * 		for converting byte arrays to String Objects
	 */
	public UtilTransliterator getTransliterator()
	{
		return transliterator;
	}

	/**
	 * Gets the DataProvider
	 * @return the data provider the raw bytes come from
	 */
	public UtilDataProvider getDataProvider()
	{
		return dataProviderObject;
	}

	/**
	 * Obtains an 8 bit signed integer from the input.
	 *
	 * @return     the obtained value
	 */
	public byte readInt8() throws UtilException
	{
		return  dataProviderObject.getByte();
	}

	/**
	 * Obtains an 8 bit unsigned integer from the input.
	 *
	 * @return     the obtained value
	 */
	public short readUnsignedInt8() throws UtilException
	{
		return  (short) (dataProviderObject.getByte() & 0xff);
	}

	/**
	 * Obtains a signed 16 bit integer from the input.
	 *
	 * @return     the obtained value
	 */
	public short  readInt16() throws UtilException
	{
		short result;

	/*
	 * Get 2 bytes from the data provider
	 */

		dataProviderObject.getArrayOfBytes(staticByteArray, 0, 2);

	/*
	 * If they should be interpreted as a 2-byte big endian integer, return the integer value
	 */

		if (interpretAsBigEndian)
		{
			// Bytes 0x12 0x34 give 0x1234 big endian and 0x3412 little endian. The short cast
			// makes 0xFF 0xFE read big endian come out as -2.
			result =  (short) ( /* First element gets stored in MS byte */
								(((int) (staticByteArray[0]) & 0xFF) << 8)
								/* Second element gets stored in LS byte */
								+ (((int) (staticByteArray[1]) & 0xFF) << 0));
		}
		else
		{
			result =  (short) ( /* First element gets stored in LS byte */
								(((int) (staticByteArray[0]) & 0xFF) << 0)
								/* Second element gets stored in MS byte */
								+ (((int) (staticByteArray[1]) & 0xFF) << 8));
		}
		return result;
	}

	/**
	 * Obtains an unsigned 16 bit integer from the input.
	 *
	 * @return     the obtained value
	 */
	public int  readUnsignedInt16() throws UtilException
	{
		int result;

	/*
	 * Get 2 bytes from the data provider
	 */

		dataProviderObject.getArrayOfBytes(staticByteArray, 0, 2);

	/*
	 * If they should be interpreted as a 2-byte big endian integer, return the integer value
	 */

		if (interpretAsBigEndian)
		{
			// No narrowing cast, so 0xFF 0xFF gives 65535.
			result =
						/* First element gets stored in MS byte */
						(((int) (staticByteArray[0]) & 0xFF) << 8)
						/* Second element gets stored in LS byte */
						+ (((int) (staticByteArray[1]) & 0xFF) << 0);
		}
		else
		{
			result =
						 /* First element gets stored in LS byte */
						 (((int) (staticByteArray[0]) & 0xFF) << 0)
						 /* Second element gets stored in MS byte */
						 + (((int) (staticByteArray[1]) & 0xFF) << 8);
		}
		return result;
	}

	/**
	 * Obtains a 32 bit signed integer from the input.
	 *
	 * @return     the obtained value
	 */
	public int  readInt32() throws UtilException
	{
		int result;

	/*
	 * Get 4 bytes from the data provider
	 */

		dataProviderObject.getArrayOfBytes(staticByteArray, 0, 4);

	/*
	 * If they should be interpreted as 4-byte big endian integer, return the integer value
	 */

		if (interpretAsBigEndian)
		{
			// The shift by 24 lands in the int sign bit, so 0xFF 0xFF 0xFF 0xFE big endian gives
			// -2.
			result =
						/* First element gets stored in MS byte */
						(((staticByteArray[0] & 0xFF) << 24)
						 /* Second element gets stored in next less significant byte */
						 + ((staticByteArray[1] & 0xFF) << 16)
						 /* Third element gets stored in next less significant byte */
						 + ((staticByteArray[2] & 0xFF) << 8)
						 /* Fourth element gets stored in LS byte */
						 + ((staticByteArray[3] & 0xFF) << 0));
		}
		else
		{
			result =
						/* First element gets stored in LS byte */
						(((int) (staticByteArray[0]) & 0xFF) << 0)
						/* Second element gets stored in next significant byte */
						+ (((int) (staticByteArray[1]) & 0xFF) << 8)
						/* Third element gets stored in next significant byte */
						+ (((int) (staticByteArray[2]) & 0xFF) << 16)
						/* Fourth element gets stored in MS byte */
						+ (((int) (staticByteArray[3]) & 0xFF) << 24);
		}
		return result;
	}

	/**
	 * Obtains a 32 bit unsigned integer from the input.
	 *
	 * @return     the obtained value
	 */
	public long readUnsignedInt32() throws UtilException
	{
		long result;

	/*
	 * Get 4 bytes from the data provider
	 */

		dataProviderObject.getArrayOfBytes(staticByteArray, 0, 4);

	/*
	 * If they should be interpreted as 4-byte big endian integer, return the integer value
	 */

		if (interpretAsBigEndian)
		{
			// Each byte is widened to long before shifting. That keeps 0xFF 0x00 0x00 0x00
			// positive at 4278190080 instead of sign-extending.
			result =
						/* First element gets stored in MS byte */
						(((long) (staticByteArray[0] & 0xFF) << 24)
						 /* Second element gets stored in next less significant byte */
						 + ((long)(staticByteArray[1] & 0xFF) << 16)
						 /* Third element gets stored in next less significant byte */
						 + ((long)(staticByteArray[2] & 0xFF) << 8)
						 /* Fourth element gets stored in LS byte */
						 + ((long)(staticByteArray[3] & 0xFF) << 0));
		}
		else
		{
			result =
						/* First element gets stored in LS byte */
						(((long) (staticByteArray[0] & 0xFF) << 0)
						 /* Second element gets stored in next significant byte */
						 + ((long)(staticByteArray[1] & 0xFF) << 8)
						 /* Third element gets stored in next significant byte */
						 + ((long)(staticByteArray[2] & 0xFF) << 16)
						 /* Fourth element gets stored in MS byte */
						 + ((long)(staticByteArray[3] & 0xFF) << 24));
		}
		return result;
	}

	/**
	 * Obtains an ieee 32 bit float from the input.
	 *
	 * @return     the obtained value
	 */
	public float readIEEE32BitFloat() throws UtilException
	{
		// Reinterprets the 32 bits as a float rather than converting the integer value. Byte order
		// follows readInt32.
		return  Float.intBitsToFloat(readInt32());
	}

	/**
	 * Obtains a 64 bit signed integer from the input.
	 *
	 * @return     the obtained value
	 */
	public long  readInt64() throws UtilException
	{
		long result;

	/*
	 * Get 8 bytes from the data provider
	 */
		dataProviderObject.getArrayOfBytes(staticByteArray, 0, 8);

	/*
	 * If they should be interpreted as 8-byte big endian long, return the long value
	 */
		if (interpretAsBigEndian)
		{
			// The long cast must come before each shift. An int shifted by 56 uses only the low 5
			// bits of the count and would shift by 24.
			result =
						/* First element gets stored in MS byte */
						(((long) (staticByteArray[0] & 0xFF) << 56)
						 /* Second element gets stored in next less significant byte */
						 + ((long)(staticByteArray[1] & 0xFF) << 48)
						 /* Third element gets stored in next less significant byte */
						 + ((long)(staticByteArray[2] & 0xFF) << 40)
						 /* Fourth element gets stored in next less significant byte */
						 + ((long)(staticByteArray[3] & 0xFF) << 32)
						 /* Fifth element gets stored in next less significant byte */
						 + ((long)(staticByteArray[4] & 0xFF) << 24)
						 /* Sixth element gets stored in next less significant byte */
						 + ((long)(staticByteArray[5] & 0xFF) << 16)
						 /* Seventh element gets stored in next less significant byte */
						 + ((long)(staticByteArray[6] & 0xFF) << 8)
						 /* Eigth element gets stored in LS byte */
						 + ((long)(staticByteArray[7] & 0xFF) << 0));
		}
		else
		{
			result =
						/* First element gets stored in LS byte */
						(((long) (staticByteArray[0] & 0xFF) << 0)
						 /* Second element gets stored in next significant byte */
						 + ((long)(staticByteArray[1] & 0xFF) << 8)
						 /* Third element gets stored in next significant byte */
						 + ((long)(staticByteArray[2] & 0xFF) << 16)
						 /* Fourth element gets stored in next significant byte */
						 + ((long)(staticByteArray[3] & 0xFF) << 24)
						 /* Fifth element gets stored in next significant byte */
						 + ((long)(staticByteArray[4] & 0xFF) << 32)
						 /* Sixth element gets stored in next significant byte */
						 + ((long)(staticByteArray[5] & 0xFF) << 40)
						 /* Seventh element gets stored in next significant byte */
						 + ((long)(staticByteArray[6] & 0xFF) << 48)
						 /* Eigth element gets stored in MS byte */
						 + ((long)(staticByteArray[7] & 0xFF) << 56));
		}
		return result;
	}



	/**
	 * Obtains an ieee 64 bit double from the input.
	 *
	 * @return     the obtained value
	 */
	public double readIEEE64BitDouble() throws UtilException
	{
	  return Double.longBitsToDouble(readInt64());
	}

	/**
	 * Obtains a string from the input, decoded with the current transliterator.
	 *
	 * @param  len  the number of bytes to obtain
	 * @return     the obtained string
	 */
	public String readString(int len) throws UtilException
	{
		// The cache is sized to twice len, but only len bytes are read into it. Decoding uses the
		// count the provider actually returned.
		int avL = len * 2;
		transliterator.setCacheSize(avL);
		byte[] myByteArray = transliterator.getBytesCache();
		int actualLength = dataProviderObject.getArrayOfBytes(myByteArray, 0, len);
		String retString = transliterator.decode(myByteArray, 0, actualLength);
		return retString;
	}

	/**
	 * Obtains a byte array from the input.
	 *
	 * @param  outputBytes      			 where output goes
	 * @param  localStartPositionWithin  position within byte array to write output to (counting from zero)
	 * @param  desiredLength             the number of bytes we'd ideally like
	 *
	 * @return  the number of bytes we actually got, which could be less than desired
	 */
	public int readBytes(byte[] outputBytes, int localStartPositionWithin, int desiredLength) throws UtilException
	{
		return  dataProviderObject.getArrayOfBytes(outputBytes, localStartPositionWithin, desiredLength);
	}
	         private int      _lenBytes;

	public InputStream getInputStream(final int lenBytes) throws UtilException
	{
	    // The anonymous stream copies _lenBytes into totalLen when it is constructed, so each
	    // stream keeps its own limit if getInputStream is called again.
	    _lenBytes = lenBytes;
	    return new InputStream()
		{
			private   int      readSoFar;
			private   int      totalLen = _lenBytes;
			private   boolean  atEnd;

			// Stops after totalLen bytes. A provider error here is reported as end of stream (-1),
			// not as an exception.
			public int read() throws IOException
			{
				if (readSoFar < totalLen)
				{
					try
					{
						byte temp = dataProviderObject.getByte();
						++readSoFar;
						return (int)temp & 0xFF;
					}
					catch (UtilException e)
					{
						return -1;
					}
				}
				else
				{
					if (atEnd)
						return -1;
					atEnd = true;
					return -1;
				}
			}

			/**
			 * @see InputStream#read(byte[], int, int)
			 */
			public int read(byte[] b, int off, int len) throws IOException
			{
				// A request larger than what remains is cut to the remainder. With 10 left and len
				// 64, this call returns 10 and the next call returns -1.
				int bytesLeftThisLob = totalLen - readSoFar;
				if (bytesLeftThisLob >= len)
				{
					try
					{
						int got = readBytes(b, off, len);
						readSoFar += got;
						return got;
					}
					catch (UtilException e)
					{
						throw new IOException();
					}
				}
				else // at or past end of LOB
				{
					if (bytesLeftThisLob > 0)
					{
						try
						{
							int got = readBytes(b, off, bytesLeftThisLob);
							readSoFar += got;
							atEnd = true;
							return got;
						}
						catch (UtilException e)
						{
							throw new IOException();
						}
					}
					else
					{
						atEnd = true;
						return -1;
					}
				}
			}

			/**
			 * @see java.io.InputStream#close()
			 */
			public void close() throws IOException
			{
				// Consumes the stream's unread bytes so the provider ends up positioned after this
				// stream's data. Closing after 100 of 300 bytes discards 200.
				int     bytesLeftInLob = totalLen - readSoFar;
				if (bytesLeftInLob > 0)
				{
					try
					{
						readAndDiscardBytes(bytesLeftInLob);
					}
					catch (UtilException e)
					{
						throw new IOException();
					}
				}
				readSoFar = totalLen;
				atEnd = true;
			}
		};
	}

	/**
	 * Obtains an ascii stream of known length .<br>
	 * @param  length  the number of bytes to obtain
	 * @return     the obtained InputStream
	 */
	public InputStream getAsciiStream(int length) throws UtilException
	{
		return transliterator.decodeAsAsciiStream(getInputStream(length));
	}

	/**
	 * Obtains a character stream of known length .<br>
	 * @param  length  the number of bytes to obtain
	 * @return     the obtained Reader
	 */
	public Reader getReader(int length) throws UtilException
	{
	    return transliterator.decodeAsReader(getInputStream(length));
	}

	/**
	 * Reads and discards a given number of bytes from the input.
	 *
	 * @param  lenInBytes  the number of bytes to read
	 */
	public void readAndDiscardBytes(int lenInBytes) throws UtilException
	{
		int     amountToGetThisTime;

		while (lenInBytes > 0)
		{
			// Discards in chunks no larger than staticByteArray. 600 bytes are read as 256, 256,
			// then 88.
			amountToGetThisTime = Math.min(lenInBytes, this.staticByteArray.length);
			amountToGetThisTime = dataProviderObject.getArrayOfBytes(staticByteArray, 0, amountToGetThisTime);
			lenInBytes -= amountToGetThisTime;
		}
	}

    /**
	 * Obtains a String from the input, using a specified transliterator.
	 *
	 * @param  length  	the number of bytes to obtain
	 * @param  transliterator the Transliterator to use to decode the bytes, which have been
	 *			requested from from input
	 * @return     the obtained string
	 */
	public String readEncodedString(int length, UtilTransliterator transliterator) throws UtilException
	{
	    String s;
	    UtilTransliterator prevTransliterator;

		// A zero length returns an empty string without touching the provider or the
		// transliterator.
		if (length == 0)
		{
			s = new String();
		}
		else
		{
			// The given transliterator is used only for this read, then the previous one is put
			// back.
			prevTransliterator = getTransliterator();
			setTransliterator(transliterator);
			s = readString(length);
			setTransliterator(prevTransliterator);
		}
        return s;
	}


    /**
	 * Obtains an array of Strings from the input, delimited by a specified byte.
	 * Note: This method prefetches the entire set of bytes and then carves
	 * it up into strings.
	 * @param  numStrings  	the number strings to obtain
	 * @param  lenBytes  	the length in bytes of the array needed
	 * @param  delimiterByte the byte that separates the strings
	 * @param  transliterator the Transliterator to use to decode the bytes
	 * @return     the obtained strings
	 */

	public String[] readDelimitedString(int numStrings, int lenBytes, short delimiterByte, UtilTransliterator transliterator) throws UtilException
	{
	    String[]       strings = null;
	    byte[]         bytes;
	    int            pos;
		Short          delimiterChar;
		int            posNewString = 0;
		int            arrayIndexOfStrings = 0;
		UtilTransliterator prevTransliterator;

		// Negative counts are rejected with 1001. A zero lenBytes returns numStrings null entries
		// without reading anything.
		if ((numStrings < 0) || (lenBytes < 0))
		{
			throw new UtilException(1001);
		}
		if (lenBytes == 0)
		{
			return (strings = new String[numStrings]);
		}
		prevTransliterator = this.transliterator;
		setTransliterator(transliterator);
		strings = new String[numStrings];
		// Only the low 8 bits of delimiterByte take part in the comparison, through byteValue.
		delimiterChar = new Short(delimiterByte);
	    bytes = new byte[lenBytes];
	    dataProviderObject.getArrayOfBytes(bytes, 0, lenBytes);
		pos = 0;
		while (pos < lenBytes)
		{
			// Each delimiter ends a string, so adjacent delimiters give an empty string. Strings
			// beyond numStrings are dropped, and unfilled slots stay null. "ab,c" split on ','
			// into 2 gives "ab" and "c". A trailing delimiter adds no extra string.
			if (bytes[pos] == delimiterChar.byteValue())
			{
				if (arrayIndexOfStrings < numStrings)
				{
					strings[arrayIndexOfStrings++] = this.transliterator.decode(bytes, posNewString, pos - posNewString);
				}
				posNewString = pos + 1;
			}
			else
			{
				// The last segment has no closing delimiter, so it is stored when the final byte
				// is reached.
				if ((pos == (lenBytes - 1)) && (arrayIndexOfStrings < numStrings))
				{
					strings[arrayIndexOfStrings] = this.transliterator.decode(bytes, posNewString, (pos + 1) - posNewString);
				}
			}
			pos++;
		}
		setTransliterator(prevTransliterator);
	    return strings;
	}

// Delegated methods.

/**
 * Push a byte on the front of the buffer.  Works in conjunction with getByte().
 */
	public void pushByte(byte inByte) throws UtilException
	{
		// Pushing back bytes needs a UtilIntelligentBufferingDataProvider. Any other provider
		// throws 1024.
		if (dataProviderObject instanceof UtilIntelligentBufferingDataProvider)
		{
			((UtilIntelligentBufferingDataProvider)dataProviderObject).pushByte(inByte);
		}
		else throw new UtilException(1024);
	}

	public void pushUnsignedInt16(int inInt)  throws UtilException
	{

		if (dataProviderObject instanceof UtilIntelligentBufferingDataProvider)
		{
    		// Lays the value out in the current read byte order. The second byte is pushed first
    		// so the first byte ends up at the front and readUnsignedInt16 returns the same value.
    		// Big endian 0x1234 pushes 0x34, then 0x12.
    		if (interpretAsBigEndian)
    		{
        		staticByteArray[0] =  (byte) ((inInt >>> 8) & 0xFF);
        		staticByteArray[1] =  (byte) ((inInt >>> 0) & 0xFF);
    		}
    		else
    		{
        		staticByteArray[0] =  (byte) ((inInt >>> 0) & 0xFF);
        		staticByteArray[1] =  (byte) ((inInt >>> 8) & 0xFF);
    		}

   			((UtilIntelligentBufferingDataProvider)dataProviderObject).pushByte(staticByteArray[1]);
   			((UtilIntelligentBufferingDataProvider)dataProviderObject).pushByte(staticByteArray[0]);
		}
		else throw new UtilException(1024);
	}

	/**
	 * Available only on a UtilIntelligentBufferingDataProvider. Any other provider throws 1024.
	 */
	public boolean bufferAllData() throws UtilException
	{
		if (dataProviderObject instanceof UtilIntelligentBufferingDataProvider)
			return ((UtilIntelligentBufferingDataProvider)dataProviderObject).bufferAllData();
		else throw new UtilException(1024);
	}

/**
 * Go out and get some data from the data provider.
 */
	public void receive() throws UtilException
	{
		dataProviderObject.receive(); // Delegated to one of the concrete dataProviderObjects.
	}

/**
 * Empty the data provider of the remaining data that may be on it or locally.
 */
	public void empty() throws UtilException
	{
		dataProviderObject.empty(); // Delegated to one of the concrete dataProviderObjects.
	}

	public void reset() throws UtilException
	{
		dataProviderObject.reset();
	}
}
