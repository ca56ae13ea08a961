package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The UtilPagedTempBuffer class implements the UtilTempBuffer interface. This
 * temporary buffer is broken down into fixed size blocks. When a block is
 * accessed (as part of reading or writing), this block gets pinned into memory.
 * Blocks that have to make room for others are written to a temporary file.
 */
public class UtilPagedTempBuffer implements UtilTempBuffer
{
	private static String footprint = "$Revision$";

	/**
	 * Slot index of the block last returned by getBlock.
	 */
	protected long currentBlockNum;
	protected UtilTempBufferBlock[] blocks;
	private long numAllocatedBlocks;
	private long maxBlocks;
	private byte[] staticByteArray;
	protected int blockSize;
	protected long blockShift;
	private UtilTempFile tempFile;
	private InputStream lastInputStream;
	private OutputStream lastOutputStream;

	/**
	 * End offset of the data: reads stop here, and writes may start at most here.
	 */
	long nextAvail;
	boolean overflowToDisk;
	/**
	 * Once set, getBlock reuses existing blocks instead of allocating new ones.
	 */
	boolean hitOutOfMemoryError;

	/** Set to true if the buffer has not been changed. */
	public boolean clean;

	static final int DEFAULT_NUM_BLOCKS = 128;
	static final int DEFAULT_BLOCK_SIZE = 16; // In Kbytes
	static final int DEFAULT_BLOCK_SHIFT = 14; // 2^14 =16K=16Kbyte
	static final String TEMP_FILE_PREFIX = "ddtb";
	static final int NUM_BITS_IN_LONG = 64;
	static final int NUM_BITS_TO_REPRESENT_1KB = 10;
	static final int NUM_BLOCKS_GROWTH_INCREMENT = 100;

	/**
	 * Constructs an empty UtilPagedTempBuffer with default parameters. The
	 * default parameters are: maximum number of blocks in the temporary buffer
	 * = 128; block size = 16 kbytes.
	 */
	public UtilPagedTempBuffer()
	{
		setup(DEFAULT_NUM_BLOCKS, DEFAULT_BLOCK_SIZE);
	}

	/**
	 * Constructs an empty UtilPagedTempBuffer of <code>blocksize</code>
	 * Kbytes in total. The block size is the largest power of two (at most 64)
	 * that divides the total; the rest gives the maximum number of blocks.
	 * 
	 * @param blocksize
	 *            The total size of the buffer, in Kbytes.
	 */
	public UtilPagedTempBuffer(int blocksize)
	{
		// An odd total gives 1 KB blocks, with maxblocks equal to the total. Otherwise trailing
		// zero bits are counted up to 6: 96 KB gives 32 KB blocks and maxblocks 3.
		int maxblocks = blocksize;
		if ((blocksize & 0x1) != 0)
			blocksize = 1;
		else {

			// Figure out number of trailing 0s
			// Break when we get to 6th bit or when we get a '1'
			int trailingZeros;
			for (trailingZeros = 1;
				trailingZeros < 6 && ((blocksize % (1 << (trailingZeros + 1))) == 0);
				++trailingZeros);
			blocksize = 1 << trailingZeros;
			maxblocks /= blocksize;
		}

		setup(maxblocks, blocksize);
	}

	/**
	 * Constructs an empty UtilPagedTempBuffer with a block size of
	 * <code>blocksize</code> Kbytes.
	 *  
	 * @param maxblocks maximum number of blocks
	 * @param blocksize size of blocks in Kb
	 */
	public UtilPagedTempBuffer(int maxblocks, int blocksize)
	{
		setup(maxblocks, blocksize);
	}

	/**
	 * Makes buf the data of block 0 and sets the size to its length; a null buf gives size 0. In
	 * the reuse branch the slot holds buf itself, so later writes into block 0 change the caller's
	 * array.
	 */
	public void wrapByteArray(byte[] buf)
	{
		if (0 == numAllocatedBlocks) {
			if (null == blocks)
				blocks = new UtilTempBufferBlock[1];
			blocks[0] = new UtilTempBufferBlock(buf);
			numAllocatedBlocks = 1;
			currentBlockNum = 0;
		}
		else {
			blocks[0].data = buf;
			blocks[0].blockNum = 0;
			blocks[0].blockDirty = false;
		}
		nextAvail = null != buf ? buf.length : 0;
	}

	/**
	 * The block array and the temp file are both created on first use, not here.
	 */
	public void setup(int maxblocks, int blocksize)
	{
		blocks = null;
		currentBlockNum = 0;
		numAllocatedBlocks = 0;
		maxBlocks = maxblocks;
		setBlockSize(blocksize);
		tempFile = null;
		nextAvail = 0;
		lastInputStream = null;
		lastOutputStream = null;
		// Scratch space for single bytes, ints, longs and the first byte of each stream block.
		// Every method using it is done with it before returning.
		staticByteArray = new byte[256];
		overflowToDisk = true;
		clean = true;
	}

	public void setOverflowToDisk(boolean state)
	{
		overflowToDisk = state;
	}

  /**
   * Writes the specified byte <code>b</code> into the temporary buffer
   * starting at the specified temporary buffer offset <code>tboffset</code>.
   * 
   * @param tboffset the temporary buffer offset [zero based] at which to start writing.
   * @param b the byte to write.
   * @return the number of bytes of data written.
   * @throws UtilException
   */
	public int write(long tboffset, byte b) throws UtilException
	{
		staticByteArray[0] = b;
		return write(tboffset, staticByteArray, 0, 1);
	}

	public int write(long tboffset, byte[] buffer) throws UtilException
	{
		return write(tboffset, buffer, 0, buffer.length);
	}

	public int write(
		long tboffset,
		byte[] buffer,
		int boffset,
		int length)
		throws UtilException
	{
		long curOffset = tboffset;
		int bufferOffset = boffset;
		int bytesLeft = length;
		int bytesWritten = 0;
		int errorOccured = 0;

		if (tboffset < 0)
			throw new UtilException(
				1023,
				"offset can not be negative.");

		if (buffer == null)
			throw new UtilException(
				1023,
				"buffer can not be null.");

		if (boffset < 0 || boffset > buffer.length)
			throw new UtilException(
				1023,
				"invalid bufferOffset.");

		if (bytesLeft < 0)
			throw new UtilException(
				1023,
				"length can not be negative.");

		// Writes may overwrite or append at nextAvail but never start past it, so the data has no
		// gaps.
		if (curOffset > nextAvail)
			throw new UtilException(
				1023,
				"specified offset extends beyond current end of buffer.");

		clean = false;

		// A length longer than what buffer holds after boffset is clipped, not rejected.
		if (bytesLeft > buffer.length - bufferOffset)
			bytesLeft = buffer.length - bufferOffset;

		if (bytesLeft == 0)
			return 0;

		long currentBlockNum = curOffset >> blockShift;

		UtilTempBufferBlock block = null;

		while (true)
		{
			int blockBytesLeft =
				blockSize - (int) (curOffset & (long) (blockSize - 1));
			int numBytesToWrite =
				blockBytesLeft < bytesLeft ? blockBytesLeft : bytesLeft;

			// If the block is going to be completely filled up, or starts
			// fresh at the end of the buffer, then do not read a block in
			// from memory or file when getBlock is called.
			boolean readBlockIfNotFound =
				numBytesToWrite != blockSize
					&& (curOffset < nextAvail
						|| (curOffset & (long) (blockSize - 1)) != 0)
					? true
					: false;

			// Only a partial write into a block that already holds data, or one starting
			// mid-block, needs the old contents loaded. With 16K blocks, 100 bytes appended at
			// offset 32768 when that equals nextAvail skip the read.
			block = getBlock(currentBlockNum, readBlockIfNotFound);
			// A null block means no room could be made. The loop stops, nextAvail still moves past
			// what was written, and the count is returned negated.
			if (block == null)
			{
				// A dirty block could not be evicted because overflow to
				// disk is disabled.
				errorOccured = 1;
				break;
			}

			block.blockDirty = true;
			System.arraycopy(
				buffer,
				bufferOffset,
				block.data,
				(int) (curOffset & (long) (blockSize - 1)),
				numBytesToWrite);

			curOffset += numBytesToWrite;
			bytesLeft -= numBytesToWrite;
			bytesWritten += numBytesToWrite;
			if (bytesLeft == 0)
				break;

			bufferOffset += numBytesToWrite;
			++currentBlockNum;
		}

		if (curOffset > nextAvail)
			nextAvail = curOffset;

		if (errorOccured == 1)
			return (-bytesWritten);
		else
			return (bytesWritten);
	}

	public int write(long tboffset, InputStream is, int length) throws Exception
	{
		long curOffset = tboffset;
		int bytesLeft = length;
		int bytesWritten = 0;
		int errorOccurred = 0;

		if (tboffset < 0)
			throw new UtilException(
				1023,
				"offset can not be negative.");

		if (is == null)
			throw new UtilException(
				1023,
				"is cannot be null");

		if (length < 0)
			throw new UtilException(
				1023,
				"length can not be negative.");

		if (curOffset > nextAvail)
			throw new UtilException(
				1023,
				"specified offset extends beyond current end of buffer.");

		clean = false;

		if (bytesLeft == 0)
			return 0;

		long currentBlockNum = curOffset >> blockShift;

		UtilTempBufferBlock block = null;

		while (true)
		{
			int offset = (int) (curOffset & (long) (blockSize - 1));
			int blockBytesLeft = blockSize - offset;
			int numBytesToWrite =
				blockBytesLeft < bytesLeft ? blockBytesLeft : bytesLeft;

			// If the block starts fresh at the end of the buffer, then do
			// not read a block in from memory or file when getBlock is called.
			boolean readBlockIfNotFound =
				curOffset < nextAvail || offset != 0
					? true
					: false;

			// Read Data
			// Note that the data in the input stream might not be a multiple of
			// the blocksize! A single byte is read first so that no block is
			// fetched once the stream is exhausted.

			int nbr = is.read(staticByteArray, 0, 1);
			if (-1 == nbr)
				break;

			block = getBlock(currentBlockNum, readBlockIfNotFound);
			if (block == null)
			{
				errorOccurred = 1;
				break;
			}

			// A stream may return 0 bytes here. Then nothing is stored, and the inner loop asks
			// for the whole rest of the block.
			if (nbr == 1)
				block.data[offset++] = staticByteArray[0];

			int remainingBlockBytes = numBytesToWrite - nbr;

			curOffset += nbr;
			bytesWritten += nbr;
			bytesLeft -= nbr;

			block.blockDirty = true;

			int bytesToFill = remainingBlockBytes;

			// Now read in the rest of block
			while (remainingBlockBytes > 0)
			{
				nbr =
					is.read(block.data, offset, remainingBlockBytes);
				// The stream ended inside a block: nextAvail moves to the bytes actually received
				// before returning.
				if (nbr == -1)
				{
					if (curOffset > nextAvail)
						nextAvail = curOffset;
					return bytesWritten;
				}

				offset += nbr;
				remainingBlockBytes -= nbr;
				curOffset += nbr;
				bytesWritten += nbr;
			}

			// bytesLeft was already reduced by the first byte. Together the two subtractions take
			// off exactly numBytesToWrite.
			bytesLeft -= bytesToFill;
			if (bytesLeft == 0)
				break;

			++currentBlockNum;
		}

		if (curOffset > nextAvail)
			nextAvail = curOffset;

		if (errorOccurred == 1)
			return (-bytesWritten);
		else
			return (bytesWritten);
	}

	public int write(long tboffset, InputStream is) throws Exception
	{
		// Integer.MAX_VALUE means: copy until the stream ends.
		return write(tboffset, is, Integer.MAX_VALUE);
	}

	public int write(
		long tboffset,
		UtilDataProvider dataProvider,
		int length)
		throws UtilException
	{
		int bytesWritten;
		long curOffset = tboffset;
		int bytesLeft = length;
		int errorOccurred = 0;

		if (tboffset < 0)
			throw new UtilException(
				1023,
				"offset can not be negative.");

		if (dataProvider == null)
			throw new UtilException(
				1023,
				"dataProvider cannot be null");

		if (length < 0)
			throw new UtilException(
				1023,
				"length can not be negative.");

		if (curOffset > nextAvail)
			throw new UtilException(
				1023,
				"specified offset extends beyond current end of buffer.");

		clean = false;

		if (bytesLeft == 0)
			return 0;
		bytesWritten = 0;
		long currentBlockNum = tboffset >> blockShift;

		UtilTempBufferBlock block = null;

		while (true)
		{
			int offset = (int) (curOffset & (long) (blockSize - 1));
			int blockBytesLeft = blockSize - offset;
			int numBytesToWrite =
				blockBytesLeft < bytesLeft ? blockBytesLeft : bytesLeft;

			boolean readBlockIfNotFound =
				curOffset < nextAvail || offset != 0
					? true
					: false;

			block = getBlock(currentBlockNum, readBlockIfNotFound);
			if (block == null)
			{
				errorOccurred = 1;
				break;
			}

			block.blockDirty = true;
			int bytesToWriteInBlock = numBytesToWrite;

			while (bytesToWriteInBlock > 0)
			{
				try
				{
					int bytesCopied =
						dataProvider.getArrayOfBytes(
							block.data,
							offset,
							bytesToWriteInBlock);
					// The provider may return fewer bytes than asked. The loop keeps asking until
					// this block's share is filled or the provider reports reason 1001.
					bytesToWriteInBlock -= bytesCopied;
					offset += bytesCopied;
					bytesWritten += bytesCopied;
				}
				catch (UtilException utilex)
				{
					if (utilex.getReason()
						== 1001)
					{
						// The provider ran out of data: extend the buffer's
						// bound (nextAvail) to what this block received and
						// return the bytes written so far.
						long blobLength = curOffset+ (numBytesToWrite-bytesToWriteInBlock);
						if (blobLength > nextAvail)
							nextAvail = blobLength;
						return (bytesWritten);
					}
					else
						throw utilex;
				}
			}

			curOffset += numBytesToWrite;
			bytesLeft -= numBytesToWrite;
			if (bytesLeft == 0)
				break;

			++currentBlockNum;
		}

		if (curOffset > nextAvail)
			nextAvail = curOffset;

		if (errorOccurred == 1)
			return (-bytesWritten);
		else
			return (bytesWritten);

	}

	public int write(long tboffset, UtilDataProvider inputValue)
		throws UtilException
	{
		return write(tboffset, inputValue, Integer.MAX_VALUE);
	}

	public int write(UtilDataProvider inputValue) throws UtilException
	{
		return write(0, inputValue, Integer.MAX_VALUE);
	}

	/**
	 * Big-endian, appended at the current end of the data.
	 */
	public int writeInt(int value) throws UtilException
	{
		staticByteArray[0] = (byte) ((value >>> 24) & 0xFF);
		staticByteArray[1] = (byte) ((value >>> 16) & 0xFF);
		staticByteArray[2] = (byte) ((value >>> 8) & 0xFF);
		staticByteArray[3] = (byte) ((value >>> 0) & 0xFF);
		return write(nextAvail, staticByteArray, 0, 4);
	}

	public int writeInt(long tboffset, int value) throws UtilException
	{
		staticByteArray[0] = (byte) ((value >>> 24) & 0xFF);
		staticByteArray[1] = (byte) ((value >>> 16) & 0xFF);
		staticByteArray[2] = (byte) ((value >>> 8) & 0xFF);
		staticByteArray[3] = (byte) ((value >>> 0) & 0xFF);
		return write(tboffset, staticByteArray, 0, 4);
	}

	public int writeLong(long value) throws UtilException
	{
		staticByteArray[0] = (byte) ((value >>> 56) & 0xFF);
		staticByteArray[1] = (byte) ((value >>> 48) & 0xFF);
		staticByteArray[2] = (byte) ((value >>> 40) & 0xFF);
		staticByteArray[3] = (byte) ((value >>> 32) & 0xFF);
		staticByteArray[4] = (byte) ((value >>> 24) & 0xFF);
		staticByteArray[5] = (byte) ((value >>> 16) & 0xFF);
		staticByteArray[6] = (byte) ((value >>> 8) & 0xFF);
		staticByteArray[7] = (byte) ((value >>> 0) & 0xFF);

		return write(nextAvail, staticByteArray, 0, 8);
	}

	public int writeBytes(byte[] b, int boffset, int length)
		throws UtilException
	{
		return write(nextAvail, b, boffset, length);
	}

	public byte read(long tboffset) throws UtilException
	{
		int rcode = read(tboffset, staticByteArray, 0, 1);
		if (rcode != 1)
			throw new UtilException(1016);
		return staticByteArray[0];
	}

	public byte[] read(long tboffset, int length) throws UtilException
	{
		int rcode;
		// The request is clipped at the end of the data, so the array may be shorter than length.
		if (tboffset + length > nextAvail)
			length = (int) (nextAvail - tboffset);
		byte[] buffer = new byte[length];
		rcode = read(tboffset, buffer, 0, length);
		if (rcode != length)
			throw new UtilException(1016);
		return buffer;
	}

	public int read(
		long tboffset,
		byte[] buffer,
		int boffset,
		int length)
		throws UtilException
	{
		long curOffset = tboffset;
		int bytesReadSoFar;
		int bufferOffset = boffset;
		int bytesLeft = length;

		if (tboffset < 0)
			throw new UtilException(
				1023,
				"offset can not be negative.");

		if (buffer == null)
			throw new UtilException(
				1023,
				"dataProvider cannot be null");

		if (boffset < 0 || boffset > buffer.length)
			throw new UtilException(
				1023,
				"invalid bufferOffset");

		// A zero length returns before the offset is checked against nextAvail.
		if (length <= 0)
		{
			if (length == 0)
				return 0;
			throw new UtilException(
				1023,
				"length can not be negative.");
		}

		if (curOffset > nextAvail)
			throw new UtilException(
				1023,
				"specified offset extends beyond current end of buffer.");

		// A read past nextAvail is clipped, not rejected. The return value tells how many bytes
		// came back.
		if (curOffset + length > nextAvail)
			length = (int) (nextAvail - curOffset);

		if (boffset + length > buffer.length)
			throw new UtilException(
				1023,
				"insufficient space in specified buffer");

		bytesLeft = length;
		bytesReadSoFar = 0;
		long currentBlockNum = tboffset >> (int) blockShift;

		UtilTempBufferBlock block = null;

		if (blocks == null || blocks[(int) this.currentBlockNum] == null)
			return bytesReadSoFar;

		while (true)
		{
			int blockBytesLeft =
				blockSize - (int) (curOffset & (long) (blockSize - 1));
			int numBytesToRead =
				blockBytesLeft < bytesLeft ? blockBytesLeft : bytesLeft;

			if (this.currentBlockNum == currentBlockNum
				&& blocks[(int) this.currentBlockNum].blockNum == currentBlockNum
				&& blocks[(int) this.currentBlockNum].data.length
					- (int) (curOffset & (long) (blockSize - 1))
					>= numBytesToRead)
				block = blocks[(int) this.currentBlockNum];
			else
			{
				block = getBlock(currentBlockNum, true);
			}

			System.arraycopy(
				block.data,
				(int) (curOffset & (long) (blockSize - 1)),
				buffer,
				bufferOffset,
				numBytesToRead);

			bytesReadSoFar += numBytesToRead;
			bytesLeft -= numBytesToRead;
			if (bytesLeft == 0)
				break;

			bufferOffset += numBytesToRead;
			curOffset += numBytesToRead;
			++currentBlockNum;
		}

		return bytesReadSoFar;
	}

	public int read(
		long tboffset,
		char[] buffer,
		int boffset,
		int length)
		throws UtilException
	{
		long curOffset = tboffset;
		int bufferOffset = boffset;
		// Lengths are in chars of two bytes each. Asking for 3 chars reads 6 bytes, and the result
		// is halved again.
		int bytesLeft = length << 1;
		int bytesReadSoFar = 0;

		if (tboffset < 0)
			throw new UtilException(
				1023,
				"offset can not be negative.");

		if (buffer == null)
			throw new UtilException(
				1023,
				"dataProvider cannot be null");

		if (boffset < 0 || boffset > buffer.length)
			throw new UtilException(
				1023,
				"invalid bufferOffset");

		if (length <= 0)
		{
			if (length == 0)
				return 0;
			throw new UtilException(
				1023,
				"length can not be negative.");
		}

		if (curOffset > nextAvail)
			throw new UtilException(
				1023,
				"specified offset extends beyond current end of buffer.");

		if (curOffset + bytesLeft > nextAvail)
			bytesLeft = (int) (nextAvail - curOffset);

		if (boffset + length > buffer.length)
			throw new UtilException(
				1023,
				"insufficient space in specified buffer");

		long currentBlockNum = tboffset >> blockShift;

		UtilTempBufferBlock block = null;

		if (blocks == null || blocks[(int) this.currentBlockNum] == null)
			return bytesReadSoFar;

		while (true)
		{
			int blockBytesLeft =
				blockSize - (int) (curOffset & (long) (blockSize - 1));
			int numBytesToRead =
				blockBytesLeft < bytesLeft ? blockBytesLeft : bytesLeft;

			if (this.currentBlockNum == currentBlockNum
				&& blocks[(int) this.currentBlockNum].blockNum == currentBlockNum
				&& blocks[(int) this.currentBlockNum].data.length
					- (int) (curOffset & (long) (blockSize - 1))
					>= numBytesToRead)
				block = blocks[(int) this.currentBlockNum];
			else
			{
				block = getBlock(currentBlockNum, true);
			}

			// Each char is stored as two bytes, high byte first.
			int blockOffset = (int) (curOffset & (long) (blockSize - 1));
			for (int i = blockOffset;
				i < blockOffset + numBytesToRead;
				i+=2)
			{
				// The cast to char drops the sign extension of the high byte. The low byte is
				// masked so it cannot spill into the high one.
				buffer[bufferOffset++] = 
					(char) ((block.data[i]<<8) | (0xff & block.data[i+1]));
			}

			bytesReadSoFar += numBytesToRead;
			bytesLeft -= numBytesToRead;
			if (bytesLeft == 0)
				break;

			curOffset += numBytesToRead;
			++currentBlockNum;
		}

		return (bytesReadSoFar >> 1);
	}

	public byte readByte(long tboffset) throws UtilException
	{
		try
		{
			long blockNum = tboffset >> blockShift;
			long blockOffset = tboffset & (long) (blockSize - 1);

			if (currentBlockNum == blockNum
				&& blocks[(int) currentBlockNum].blockNum == blockNum)
				return blocks[(int) currentBlockNum].data
					[(int) blockOffset];
			else
				return getBlock(blockNum, true).data[(int) blockOffset];
		}
		catch (Exception e)
		{
			// Any exception from the lookup, such as a null pointer before any block exists, is
			// rethrown as UtilException 1023.
			throw new UtilException(
				1023,
				e.getMessage());
		}
	}

	/**
	 * Returns the block's own array, not a copy. Writing into it does not mark the block dirty,
	 * and the array may hold another block after the next getBlock call.
	 */
	public byte[] getBlockForOffset(long tboffset) throws UtilException
	{
		try
		{
			long blockNum = tboffset >> blockShift;

			if (currentBlockNum == blockNum
				&& blocks[(int) currentBlockNum].blockNum == blockNum)
				return blocks[(int) currentBlockNum].data;
			else
				return getBlock(blockNum, true).data;
		}
		catch (Exception e)
		{
			throw new UtilException(
				1023,
				e.getMessage());
		}
	}

	public int read(
		long tboffset,
		UtilDataConsumer dataConsumer,
		int length)
		throws UtilException
	{
		long curOffset = tboffset;
		int bytesReadSoFar;
		int bytesLeft = length;

		if (tboffset < 0)
			throw new UtilException(
				1023,
				"offset can not be negative.");

		if (dataConsumer == null)
			throw new UtilException(
				1023,
				"dataConsumer cannot be null");

		if (length < 0)
			throw new UtilException(
				1023,
				"length can not be negative.");

		if (curOffset > nextAvail)
			throw new UtilException(
				1023,
				"specified offset extends beyond current end of buffer.");

		// The assertion flags reads past the end; the next lines clip them anyway.
		UtilDebug.ElleFen_assert("Attempting to read past end of file",
			curOffset + length <= nextAvail);

		if (curOffset + length > nextAvail)
			length = (int) (nextAvail - curOffset);

		if (length == 0)
			return 0;

		bytesLeft = length;
		bytesReadSoFar = 0;
		long currentBlockNum = tboffset >> blockShift;

		UtilTempBufferBlock block = null;

		while (true)
		{
			int blockBytesLeft =
				blockSize - (int) (curOffset & (long) (blockSize - 1));
			int numBytesToRead =
				blockBytesLeft < bytesLeft ? blockBytesLeft : bytesLeft;
			block = getBlock(currentBlockNum, true);
			dataConsumer.putArrayOfBytes(
				block.data,
				(int) (curOffset & (long) (blockSize - 1)),
				numBytesToRead);

			bytesReadSoFar += numBytesToRead;
			bytesLeft -= numBytesToRead;
			if (bytesLeft == 0)
				break;

			curOffset += numBytesToRead;
			++currentBlockNum;
		}

		return bytesReadSoFar;
	}

	/**
	 * Returns -1 when fewer than 4 bytes lie before the end of the data; a stored -1 reads the
	 * same.
	 */
	public int readInt(long tboffset) throws UtilException
	{
		int rcode = read(tboffset, staticByteArray, 0, 4);
		if (rcode != 4)
			return -1;
		int value =
			((staticByteArray[0] & 0xFF) << 24)
				+ ((staticByteArray[1] & 0xFF) << 16)
				+ ((staticByteArray[2] & 0xFF) << 8)
				+ ((staticByteArray[3] & 0xFF) << 0);
		return value;
	}

	public long readLong(long tboffset) throws UtilException
	{
		int rcode = read(tboffset, staticByteArray, 0, 8);
		if (rcode != 8)
			return -1L;
		long value =
			((staticByteArray[0] & 0xFFL) << 56)
				+ ((staticByteArray[1] & 0xFFL) << 48)
				+ ((staticByteArray[2] & 0xFFL) << 40)
				+ ((staticByteArray[3] & 0xFFL) << 32)
				+ ((staticByteArray[4] & 0xFFL) << 24)
				+ ((staticByteArray[5] & 0xFFL) << 16)
				+ ((staticByteArray[6] & 0xFFL) << 8)
				+ ((staticByteArray[7] & 0xFFL) << 0);
		return value;
	}

	/**
	 * Only the most recent stream of each kind is tracked; asking for a new one closes the
	 * previous one.
	 */
	public InputStream getInputStream()
	{
		closeInputStream();
		lastInputStream = new UtilTempBufferInputStream(this);

		return lastInputStream;
	}

	public OutputStream getOutputStream()
	{
		closeOutputStream();
		lastOutputStream = new UtilTempBufferOutputStream(this);

		return lastOutputStream;
	}

	/**
	 * Truncates the temporary buffer to be of the specified length. The
	 * blocks lying past the new end are reset and the temp file, if any, is
	 * shortened to the new length.
	 *  
	 * @param offset The new length of the temporary buffer.
	 * @exception UtilException
	 */
	public void truncate(long offset) throws UtilException
	{
		int i, start;

		nextAvail = offset;

		closeInputStream();
		closeOutputStream();

		// start is the first block lying wholly past the new end, rounded up. With 16K blocks,
		// offset 20000 gives start 2, so block 1 is kept as it is.
		start =
			(int)
				((offset + (long) (blockSize - 1)) >> (int) blockShift);

		for (i = 0; i < numAllocatedBlocks; i++)
		{
			if (blocks[i] != null)
			{
				if (blocks[i].blockNum >= start)
					blocks[i].reset();
			}
		}

		if (tempFile != null)
			tempFile.setLength(offset);
	}

	/**
	 * Truncates the temporary buffer to length 0, keeping the allocated blocks
	 * and the temp file for reuse.
	 *  
	 * @exception UtilException
	 */
	public void truncate() throws UtilException
	{
		truncateWithMode(2);
	}

	/**
	 * Truncates the temporary buffer to length 0. Mode 2 keeps the temp file
	 * (emptied) and resets the blocks; mode 0 deletes the temp file and drops
	 * all blocks; any other mode deletes the temp file and resets the blocks.
	 */
	public void truncateWithMode(int mode) throws UtilException
	{
		int i;

		nextAvail = 0;

		closeInputStream();
		closeOutputStream();

		if (tempFile != null)
		{
			if (mode == 2)
				tempFile.setLength(0);
			else
			{
				try
				{
					tempFile.closeAndDeleteTempRandomAccessFile();
				}
				catch (IOException ioex)
				{
					// A failure to delete the temp file is ignored.
				}
				tempFile = null;
			}
		}

		// Mode 0 also clears hitOutOfMemoryError, so getBlock may allocate again up to maxBlocks.
		if (mode == 0)
		{
			if (blocks != null)
			{
				for (i = 0; i < numAllocatedBlocks; i++)
					blocks[i] = null;

				numAllocatedBlocks = 0;
				hitOutOfMemoryError = false;
			}
		}
		else
		{
			for (i = 0; i < numAllocatedBlocks; i++)
			{
				if (blocks[i] != null)
				{
					blocks[i].reset();
				}
			}
		}

		// After truncation to zero, the buffer counts as unchanged again.
		clean = true;
	}

	public void truncate(boolean forceNewAlloc) throws UtilException
	{
		if (forceNewAlloc)
			truncateWithMode(0);
		else
			truncateWithMode(2);
	}

	/**
	 * Returns the size (the end offset of the data) of the temporary buffer.
	 *  
	 * @return The temporary buffer size. 
	 */
	public long getSize()
	{
		return nextAvail;
	}

	/**
	 * blockShift is the bit length of size plus 9, so 32 KB gives shift 15 and blockSize 32768. A
	 * size that is not a power of two is rounded down (48 gives 32 KB), and only the assertion
	 * reports it. All offset math masks with blockSize - 1, which needs a power of two.
	 */
	private void setBlockSize(int size)
	{
		int shiftAmount = 0;
		if (size != DEFAULT_BLOCK_SIZE)
		{
			for (shiftAmount = 1;
				shiftAmount < (NUM_BITS_IN_LONG - NUM_BITS_TO_REPRESENT_1KB);
				++shiftAmount)
			{
				if ((size >> shiftAmount) == 0)
				{
					blockShift =
						shiftAmount - 1 + NUM_BITS_TO_REPRESENT_1KB;
					break;
				}
			}

			if (shiftAmount == (NUM_BITS_IN_LONG - NUM_BITS_TO_REPRESENT_1KB))
			{
				UtilDebug.ElleFen_assert(
					"Invalid block size specified.  Block size is in KBytes and must be a power of 2",
					false);
				blockShift = DEFAULT_BLOCK_SHIFT;
			}

			blockSize = 1 << (int) blockShift;

			UtilDebug.ElleFen_assert(
				"Blocksize should be a power of two",
				blockSize == (size * 1024));
		}
		else
		{
			blockSize = DEFAULT_BLOCK_SIZE * 1024;
			blockShift = DEFAULT_BLOCK_SHIFT;
		}
	}

	/**
	 * Maps a block number to a slot and makes sure that slot holds the block. Below maxBlocks the
	 * slot is the block number itself; beyond it the slot is blockNum modulo maxBlocks, so with
	 * 128 slots block 130 lands in slot 2. Once an allocation has failed, the slot is blockNum
	 * modulo numAllocatedBlocks. Returns null only when the slot holds a different dirty block and
	 * overflowToDisk is false.
	 */
	protected UtilTempBufferBlock getBlock(
		long blockNum,
		boolean getData)
		throws UtilException
	{
		long offset;

		if (hitOutOfMemoryError)
		{
			if (numAllocatedBlocks != 0)
				offset = blockNum % numAllocatedBlocks;
			else
				throw new OutOfMemoryError();
		}
		else
		{
			if (blockNum < maxBlocks)
				offset = blockNum;
			else
				offset = blockNum % maxBlocks;

			// The slot array grows in steps of 100 entries but never beyond maxBlocks. With
			// maxBlocks 128, slot 5 gives 105 entries and slot 110 gives 128.
			if (blocks == null || offset >= blocks.length)
			{
				// Grow the array of blocks by a set amount of entries
				UtilTempBufferBlock[] grownBlocks =
					new UtilTempBufferBlock[(int) Math.min(
						offset + NUM_BLOCKS_GROWTH_INCREMENT,
						maxBlocks)];

				if (blocks != null)
				{
					for (int i = 0; i < blocks.length; i++)
						grownBlocks[i] = blocks[i];
				}
				blocks = grownBlocks;
			}
		}

		if (blocks == null)
			throw new OutOfMemoryError();

		if (blocks[(int) offset] == null)
		{
			try
			{
				blocks[(int) offset] =
					new UtilTempBufferBlock(blockSize);
				++numAllocatedBlocks;
			}

			catch (OutOfMemoryError oom)
			{
				// From now on the buffer stops allocating and shares the blocks it already has.
				// The flag stays set until truncateWithMode(0).
				hitOutOfMemoryError = true;

				// If this is the first block that was attempted
				// to be allocated and it's failed, then just pass
				// the OOME onto the user. Otherwise reuse one of the
				// blocks already allocated.
				if (numAllocatedBlocks == 0)
				{
					throw new OutOfMemoryError();
				}

				offset = blockNum % numAllocatedBlocks;
			}
		}

		UtilTempBufferBlock block = blocks[(int) offset];

		// A slot holding another block must give it up. A dirty occupant is first saved to the
		// temp file, then the slot is relabelled and, if getData is set, refilled from the file.
		if (block.blockNum != blockNum)
		{
			if (block.blockDirty)
			{
				if (!overflowToDisk)
					return null;

				writeTmpFile(block);
			}

			block.blockNum = blockNum;
			block.blockDirty = false;

			// getData is false when the caller will overwrite the whole block or start a fresh
			// block at the end, so no old bytes need loading.
			if (getData)
			{
				readTmpFile(block);
				block.blockDirty = false;
			}
		}

		// The field keeps the slot index, not the block number. The fast paths in read, readByte
		// and getBlockForOffset compare it with a block number and also check the slot's blockNum.
		currentBlockNum = offset;
		return blocks[(int) offset];
	}

	/**
	 * Created on the first eviction or the first read of a block that is not in memory.
	 */
	private UtilTempFile getTempFile() throws UtilException
	{
		if (tempFile == null)
		{
			tempFile = new UtilTempFile();
			tempFile.createTempRandomAccessFile(TEMP_FILE_PREFIX);
		}

		return tempFile;
	}

	private void writeTmpFile(UtilTempBufferBlock block)
		throws UtilException
	{
		getTempFile();

		// Each block has a fixed place in the temp file at blockSize * blockNum. With 16K blocks,
		// block 130 lives at byte 2129920. The long blockNum makes the product long, so it does
		// not overflow int.
		long offset = blockSize * block.blockNum;

		tempFile.writeTempRandomAccessFile(offset, block.data);
	}

	private void readTmpFile(UtilTempBufferBlock block)
		throws UtilException
	{
		getTempFile();

		long offset = blockSize * block.blockNum;
		tempFile.readTempRandomAccessFile(offset, block.data);
	}

	private void closeInputStream()
	{
		if (lastInputStream != null)
		{
			try
			{
				lastInputStream.close();
				lastInputStream = null;
			}
			catch (IOException ioex)
			{
				// Ignore the error; the reference is kept.
			}
		}
	}

	private void closeOutputStream()
	{
		if (lastOutputStream != null)
		{
			try
			{
				lastOutputStream.close();
				lastOutputStream = null;
			}
			catch (IOException ioex)
			{
				// Ignore the error; the reference is kept.
			}
		}

	}

}
