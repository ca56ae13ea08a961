package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * UtilPagedTempCharBuffer is a paged character buffer which uses temporary disk
 * storage in excess of a specified amount of memory. It is a memory management
 * and convenience buffering mechanism that can be used by any caller.
 */

public class UtilPagedTempCharBuffer implements UtilTempCharBuffer {
    /**
     * Default number of blocks in the buffer.
     */
    final static int DEFAULT_NUM_BLOCKS = 128;

    /**
     * Default block size in KBytes.
     */
    final static int DEFAULT_BLOCK_SIZE = 16; // 16 KBytes

    // Shift for the default block size (16K = 1 << 14).
    final static int DEFAULT_BLOCK_SHIFT = 14;

    // String used to prefix temporary files.
    final static String TEMP_FILE_PREFIX = "ddtb";

    // Size of a long word in bits.
    final static int NUM_BITS_IN_LONG = 64;

    // The number of bits representing 1 kilo byte
    final static int NUM_BITS_TO_REPRESENT_1KB = 10;

    // A growth increment factor for expanding the number of blocks.
    final static int NUM_BLOCKS_GROWTH_INCREMENT = 100;

    /**
     * We are clean if nothing has been written to the buffer yet.
     */
    private boolean clean;

    /**
     * Size of a block in characters.
     */
    private int blockSize;

    /**
     * Number of bits to shift an offset by to get its block number.
     */
    private int blockShift;

    /**
     * Storage for the buffer blocks.
     */
    private BufferBlock[] blocks;

    /**
     * Maximum number of blocks allowed
     */
    private long maxBlocks;

    //
    // The next available position in the PagedTempCharBuffer.
    //
    private long nextAvail;

    // The buffer which is used to write out a block to disk.
    private byte[] byteBuffer;

    /**
     * Created lazily by getTempFile on the first spill. Each char takes two bytes in the file, so
     * block n starts at byte n * blockSize * 2.
     */
    private UtilTempFile tempFile;

    /**
     * True if the buffer should spill to disk after the maximum number
     * of blocks are allocated.
     */
    private boolean overflowToDisk;

    /**
     * The current block.
     */
    private BufferBlock currentBlock;

    /**
     * Index of the current block in the blocks array.
     */
    private long currentBlockNum;

    /**
     * Set to true if we run out of memory.
     */
    private boolean hitOutOfMemoryError;

    //
    // The number of currently allocated blocks.
    //
    private int numAllocatedBlocks;

    //
    // Last reader and writer handed out; reset on setup.
    //
    private Object lastReader;
    private Object lastWriter;

    /**
     * A one-element scratch array shared by write(long, char) and read(long), so those calls must
     * not overlap on one instance.
     */
    private char[] charArray;

    /**
     * Constructs a UtilPagedTempCharBuffer with the default number of blocks and block size.
     */
    public UtilPagedTempCharBuffer() {
        // 128 blocks of 16384 chars each, so about two million chars are held in memory before
        // blocks start to share slots.
        setup(DEFAULT_NUM_BLOCKS, DEFAULT_BLOCK_SIZE);
    }

    /**
     * Create a UtilPagedTempCharBuffer for the specified size in KBytes, split into
     * a number of blocks and a power-of-two block size.
     *
     * @param blkSize
     */
    public UtilPagedTempCharBuffer(int blkSize) {
        // An odd size becomes that many 1K-char blocks. An even size takes the largest
        // power-of-two block size from 2 to 64 that divides it, and the quotient becomes the block
        // count. For example, 48 gives three blocks of 16, and 200 gives twenty-five blocks of 8.
        int memSizeInKBytes;
        int blockSizeInKBytes;

        if (blkSize % 2 != 0) {
            memSizeInKBytes = blkSize;
            blockSizeInKBytes = 1;
        } else {
            int log2blkSize = 1;
            // The bound (64 >> 3) - 2 = 6 caps the block size exponent, so the largest block
            // chosen here is 64.
            while (log2blkSize < (NUM_BITS_IN_LONG >> 3) - 2) {
                if ((blkSize % (1 << (log2blkSize + 1))) == 0) {
                    log2blkSize++;
                } else {
                    break;
                }
            }
            blockSizeInKBytes = 1 << log2blkSize;
            memSizeInKBytes = blkSize / blockSizeInKBytes;
        }

        setup(memSizeInKBytes, blockSizeInKBytes);
    }

    /**
     * Writes the specified character into the buffer at the specified offset.
     */
    public int write(long offset, char ch) throws UtilException {
        charArray[0] = ch;
        return write(offset, charArray, 0, 1);
    }

    /**
     * Writes the contents of the specified buffer into this buffer at the specified offset.
     */
    public int write(long offset, char[] cbuf) throws UtilException {
        return write(offset, cbuf, 0, cbuf.length);
    }

    /**
     * Writes the contents of the specified buffer into this buffer at the specified offset.
     */
    public int write(final long offset, final char[] cbuf, int bufferOffset, int length) throws UtilException {
        // Make sure the provided argument are semantically correct.
        if (offset < 0) {
            throw new UtilException(1023, "offset can not be negative.");
        }

        if (cbuf == null) {
            throw new UtilException(1023, "buffer can not be null.");
        }

        if (bufferOffset < 0 || bufferOffset > cbuf.length) {
            throw new UtilException(1023, "invalid bufferOffset.");
        }

        if (length < 0) {
            throw new UtilException(1023, "length can not be negative.");
        }

        // Writes may overwrite existing chars or start exactly at the end, but they never leave a
        // gap. An offset equal to nextAvail appends.
        if (offset > nextAvail) {
            throw new UtilException(1023, "specified offset extends beyond current end of buffer.");
        }

        long currentOffset = offset;
        int len = length;
        int srcOffset = bufferOffset;
        int totalBytesWritten = 0;

        clean = false;

        // Spit out bytes beyond the end of "cbuf"
        if (len > cbuf.length - srcOffset) {
            // A length running past the end of cbuf is clipped, not rejected, so the return value
            // can be smaller than length.
            len = cbuf.length - srcOffset;
        }
        if (len == 0) {
            return 0;
        }

        // The shift and the mask below rely on blockSize being a power of two. With 16384-char
        // blocks, offset 20000 is block 1 at position 3616, which leaves room for 12768 chars in
        // that block.
        long currentBlockNum = currentOffset >> blockShift;
        BufferBlock block = null;
        boolean error = false;
        while (true) {
            int blockOffset = (int) (currentOffset & (blockSize - 1));
            int maxBytesToWriteInBlock = blockSize - blockOffset;
            int blockCount = maxBytesToWriteInBlock > len ? len : maxBytesToWriteInBlock;

            // A partial write into existing content must load the block's older chars first, so
            // the part it does not touch keeps its contents.
            boolean readExistingBlockFromDisc = true;

            /*
             * A block that is overwritten completely, or a new block starting at
             * the end of the buffer, need not be read back from disk.
             */
            if ((blockCount == blockSize) || (currentOffset >= nextAvail && blockOffset == 0)) {
                readExistingBlockFromDisc = false;
            }

            // If we are currently on a block, we will just stick with that block.
            if (readExistingBlockFromDisc ||
                (this.currentBlockNum != currentBlockNum) || (blocks == null || blocks.length >= this.currentBlockNum) ||
                (blocks[(int)this.currentBlockNum].blockNum != currentBlockNum) ||
                ((blocks[(int)this.currentBlockNum].data.length - blockOffset) < blockCount)) {
                // getBlock may evict whatever block shares the slot. It writes that block to the
                // temp file first if it is dirty.
                block = getBlock(currentBlockNum, readExistingBlockFromDisc);
            } else {
                block = blocks[(int)this.currentBlockNum];
            }

            if (block != null) {
                /*
                 * Change the dirty indicator for the block to true if not already dirty.
                 */
                if (!block.blockDirty) {
                    // Only dirty blocks are written back on eviction. Clean ones are simply
                    // reassigned.
                    block.blockDirty = true;
                }

                // write the destination
                System.arraycopy(cbuf, srcOffset, block.data, blockOffset, blockCount);
                currentOffset += blockCount;
                len -= blockCount;

                totalBytesWritten += blockCount;
                if (len == 0) {
                    break;
                }
                srcOffset += blockCount;
                ++currentBlockNum;
            } else {
                /*
                 * Oops, something went wrong.  Setting the error condition.
                 */
                error = true;
                break;
            }
        }

        // nextAvail only grows here. Overwriting inside the current content never shrinks it.
        if (currentOffset > nextAvail) {
            nextAvail = currentOffset;
        }

        if (error) {
            // A negative result gives the number of chars written before getBlock returned null.
            // That happens only when a dirty block would have to be evicted while overflowToDisk
            // is false.
            return -totalBytesWritten;
        } else {
            return totalBytesWritten;
        }
    }

    /**
     * Reads the data at the specified location in the buffer.
     *
     * @param offset Offset from the beginning (see file API).
     */
    public char read(long offset) throws UtilException {
        // Throws 1016 when no char is there, for example at offset == getSize().
        int num = read(offset, charArray, 0, 1);
        if (num != 1) {
            throw new UtilException(1016);
        }
        return charArray[0];
    }

    /**
     * Reads the specified number of characters from the specified offset.
     */
    public char[] read(long offset, int length) throws UtilException {
        if (offset + length > nextAvail) {
            // The length is clipped to the chars available, so the returned array can be shorter
            // than requested.
            length = (int)(nextAvail - offset);
    }

        char[] cbuf = new char[length];
        int numRead = read(offset, cbuf, 0, length);
        if (numRead != length) {
                throw new UtilException(1016);
        }

        return cbuf;
    }

    /**
     * Reads the specified number of characters from the specified offset
     * into the provided buffer at the specified bufferOffset.
     */
    public int read(final long offset, char[] aBuffer, int bufferOffset, int bytesToRead)
        throws UtilException {
        if (offset < 0) {
            throw new UtilException(1023, "offset can not be negative.");
        }

        if (aBuffer == null) {
                throw new UtilException(1023, "dataProvider cannot be null");
        }

        if (bufferOffset < 0 || bufferOffset > aBuffer.length) {
            throw new UtilException(1023, "invalid bufferOffset");
        }
        if (bytesToRead <= 0) {
            if (bytesToRead == 0) {
                return 0;
            }
            throw new UtilException(1023, "length can not be negative.");
        }
        if (offset > nextAvail) {
            throw new UtilException(1023, "specified offset extends beyond current end of buffer.");
        }

        if (offset + bytesToRead > nextAvail) {
            // Reads past the end are clipped. The caller must use the return value, not
            // bytesToRead, as the count.
            bytesToRead = (int) (nextAvail - offset);
        }

        // Unlike write, a destination too small for the clipped count is rejected rather than
        // clipped.
        if (bufferOffset + bytesToRead > aBuffer.length) {
            throw new UtilException(1023, "insufficient space in specified buffer");
        }

        int totalBytesRead = 0;
        long currentOffset = offset;
        int currentBytesToRead = bytesToRead;
        int currLength = 0;
        int destOffset = bufferOffset;

        long currentBlockNum = currentOffset >> blockShift;
        BufferBlock aBlock = null;

        // When no block exists yet, for example before the first write, nothing is read and 0 is
        // returned.
        if (blocks != null && blocks[(int)this.currentBlockNum] != null) {
            while (true) {
                int byteLoc = (int) (currentOffset & (blockSize - 1));
                currLength = blockSize - byteLoc;
                if (currLength > currentBytesToRead) {
                    currLength = currentBytesToRead;
                }

                if (this.currentBlockNum != currentBlockNum ||
                                (blocks[(int)this.currentBlockNum].blockNum != currentBlockNum) ||
                                ((blocks[(int)this.currentBlockNum].data.length - byteLoc) < currLength))  {
                    // A block not in memory is loaded back from the temp file, which can evict
                    // another block.
                    aBlock = getBlock(currentBlockNum, true);
                } else {
                    aBlock = blocks[(int)this.currentBlockNum];
                }

                System.arraycopy(aBlock.data, byteLoc, aBuffer, destOffset, currLength);
                totalBytesRead += currLength;
                currentBytesToRead -= currLength;

                if (currentBytesToRead == 0) {
                    break;
                }
                destOffset += currLength;
                currentOffset += currLength;
                ++currentBlockNum;
            }
            return totalBytesRead;
        } else {
            // No block is available, so nothing is read.
            return totalBytesRead;
        }
    }

    /**
     * Not supported; always returns null.
     */
    public InputStream getInputStream() {
        return null;
    }

    /**
     * Not supported; always returns null.
     */
    public OutputStream getOutputStream() {
        return null;
    }

    /**
     * Truncates the buffer at the beginning to allow for new data later on.
     * This method must be called if the caller expects to discard the contents
     * of the buffer.
     */
    public void truncate() throws UtilException {
        // Reset nextAvail. This accomplishes the truncate.
        nextAvail = 0;

        // Close them just in case they are lagging.
        closeReader();
        closeWriter();

        /*
         * Reset all the in memory blocks.
         */
        for (int i = 0; i < numAllocatedBlocks; i++) {
            // Blocks stay allocated for reuse. reset marks them as holding no block number, so
            // their old chars are never taken as current data and are not written back.
            BufferBlock b = blocks[i];

            if (b != null) {
                b.reset();
            }
        }

        // Set the temp file to zero length.
        if (tempFile != null) {
            tempFile.setLength((long) 0);
        }

        clean = true;
    }

    /**
     * Truncates the buffer upto the specified index to allow for new data later on.
     */
    public void truncate(final long size) throws UtilException {
        // Cut the size down.
        nextAvail = size;

        // Close them just in case they are lagging.
        closeReader();
        closeWriter();

        /*
         * Reset the in memory blocks beyond the new size.
         */
        for (int i = (int)size/blockSize + 1; i < numAllocatedBlocks; i++) {
            // Blocks at array index up to size / blockSize keep their contents, because the block
            // holding the new end still has valid chars before it. For example, size 20000 with
            // 16384-char blocks resets from index 2.
            BufferBlock b = blocks[i];

            if (b != null) {
                b.reset();
            }
        }

        // Cut the temp file to the new size.
        if (tempFile != null) {
            tempFile.setLength(size * 2);
        }

    }

    /**
     * This method truncates the buffer and also deletes the associated TempFile
     */
    public void truncate(boolean delObjs) throws UtilException {
        if (!delObjs) {
            truncate();
        } else {
            // Reset nextAvail. This accomplishes the truncate.
            nextAvail = 0;

            // Close them just in case they are lagging.
            closeReader();
            closeWriter();

            // Close and delete the temp file.
            if (tempFile != null) {
                try {
                    // A failure to close or delete is ignored, and the buffer is treated as empty
                    // either way.
                    tempFile.closeAndDeleteTempRandomAccessFile();
                } catch (IOException dummy) {
                }
                tempFile = null;
            }

            /*
             * Drop all the in memory blocks.
             */
            if (blocks != null) {
                for (int i = 0; i < numAllocatedBlocks; i++) {
                    // Dropping the references lets the memory be reclaimed. getBlock allocates
                    // blocks again on demand.
                    blocks[i] = null;
                }

                // Reset the allocated blocks counter.
                numAllocatedBlocks = 0;
                // Clearing the flag lets getBlock try fresh allocations instead of wrapping over
                // the existing blocks.
                hitOutOfMemoryError = false;
            }

            currentBlock = null;
            currentBlockNum = 0;
            byteBuffer = null;
        }
    }

    /**
     * Returns the size of the buffer.
     */
    public long getSize() {
        return nextAvail;
    }

    public char[] getBlockData(final long blockNum) throws UtilException {
        // The returned array is the block's live storage. It can be overwritten when a later
        // getBlock reuses the slot for another block.
        return getBlock(blockNum, true).data;
    }

    public long getBlockDataSize(final long blkNum) {
        // Counts chars from the start of the block to the end of the buffer, with no cap at
        // blockSize. For example, nextAvail 40000 with 16384-char blocks gives 23616 for block 1,
        // and the value turns negative past the end.
        long bytesAvailable = nextAvail - (blkNum * blockSize);
        return bytesAvailable;
    }

    /**
     * Decodes the given bytes into characters and writes them at the specified offset.
     */
    public int writeAndDecodeBytes(final long offset, final byte[] srcBuf, int bufferOffset, int length, UtilDecoder decoder, int[] bytesConsumed) throws UtilException {

        clean = false;

        // If length is greater than the actual length of the buffer.
        if (length > srcBuf.length - bufferOffset) {
            length = srcBuf.length - bufferOffset;
        }
        // bytesConsumed[0] receives the number of source bytes used, while the return value counts
        // chars written. The two differ for multi-byte encodings.
        bytesConsumed[0] = 0;

        // If nothing to write then return 0.
        if (length == 0) {
            return 0;
        }

        long currentOffset = offset;
        int srcOffset = bufferOffset;
        int totalBytesWritten = 0;
        int len = length;

        long currentBlockNum = currentOffset >> blockShift;
        BufferBlock block = null;
        boolean error = false;

        while (true) {
            int blockOffset = (int) (currentOffset & (blockSize - 1));
            int maxBytesToWriteInBlock = blockSize - blockOffset;

            /*
             * Existing block data is read back from disk unless the write
             * starts a new block at the current end of the buffer.
             */

            // If we are currently on a block, we will just stick with that block.
            if (currentBlockNum != this.currentBlockNum || this.currentBlock == null || (this.currentBlock.blockNum != currentBlockNum)) {
                // Existing chars are loaded back unless the write starts a new block at or past
                // the end, in which case the block starts fresh.
                block = getBlock(currentBlockNum, currentOffset < nextAvail || blockOffset != 0);
            } else {
                block = this.currentBlock;
            }

            if (block != null) {
                // Change the dirty indicator for the block to true.
                block.blockDirty = true;

                // write the destination
                int numCharsWritten = decoder.decode(srcBuf, srcOffset, len, block.data, blockOffset, maxBytesToWriteInBlock, false);

                // decode fills at most the room left in this block and reports the bytes it used
                // through getByteCount.
                currentOffset += numCharsWritten;
                blockOffset += numCharsWritten;
                totalBytesWritten += numCharsWritten;
                len -= decoder.getByteCount();
                bytesConsumed[0] += decoder.getByteCount();

                if (len == 0) {
                    break;
                }
                srcOffset += decoder.getByteCount();

                // The loop moves to the next block only once this one is full. Otherwise it
                // continues in the same block with the remaining bytes.
                if (blockOffset == blockSize) {
                    ++currentBlockNum;
                }
            } else {
                /*
                 * Oops, something went wrong.  Setting the error condition.
                 */
                error = true;
                break;
            }
        }


        if (currentOffset > nextAvail) {
            nextAvail = currentOffset;
        }

        if (error) {
            return -totalBytesWritten;
        } else {
            return totalBytesWritten;
        }
    }

    public int readAndEncodeBytes(final long offset, byte[] destBuf, int destOffset, int length, UtilEncoder encoder, int[] charsProduced)
        throws UtilException {
        // charsProduced[0] receives the number of chars taken from the buffer, while the return
        // value counts bytes written to destBuf.
        charsProduced[0] = 0;

        if (length <= 0) {
            if (length == 0)
                return 0;

            throw new UtilException(1023, "length can not be negative.");
        }

        int totalBytesRead = 0;
        long currentOffset = offset;

        long currentBlockNum = currentOffset >> blockShift;
        BufferBlock aBlock = null;

        if (blocks != null && blocks[(int)this.currentBlockNum] != null) {
            while (true) {
                int byteLoc = (int) (currentOffset & (blockSize - 1));
                int currLength = blockSize - byteLoc;
                currLength = Math.min(currLength, (int) (nextAvail - currentOffset)); // Don't try to read more than what's been written so far.

                if (this.currentBlockNum != currentBlockNum ||
                                (blocks[(int)this.currentBlockNum].blockNum != currentBlockNum) ||
                                ((blocks[(int)this.currentBlockNum].data.length - byteLoc) < currLength))  {
                    aBlock = getBlock(currentBlockNum, true);
                } else {
                    aBlock = blocks[(int)this.currentBlockNum];
                }

                // The encoder is also limited by the room left in destBuf, so it may take fewer
                // chars than offered.
                encoder.encode(aBlock.data, byteLoc, currLength, destBuf, destOffset, length, false);
                totalBytesRead += encoder.getByteCount();
                length -= encoder.getByteCount();
                charsProduced[0] += encoder.getCharCount();

                destOffset += encoder.getByteCount();
                currentOffset += encoder.getCharCount();

                if (length == 0 || currentOffset == nextAvail) {
                    // The destination buffer is full or all data has been read.
                    break;
                }

                // Moves to the next block only when the encoder has consumed chars up to the end
                // of this one.
                if (byteLoc + encoder.getCharCount() == blockSize) {
                    ++currentBlockNum;
                }
            }
            return totalBytesRead;
        } else {
            // No block is available, so nothing is read.
            return totalBytesRead;
        }
    }

    private void closeWriter() {
    }

    private void closeReader() {
    }

    /**
     * Allocates the in-memory portion of this buffer with the specified
     * number of blocks. The block size is in KBytes.
     *
     * @param numBlocks  Number of blocks to allocate.
     * @param blkSize    Block size in KBytes.
     */
    public void setup(final int numBlocks, int blkSize) {

        // Zero the blocks.
        blocks = null;

        // The current block is zero.
        currentBlockNum = 0;

        // No blocks are allocated.
        numAllocatedBlocks = 0;

        // Set the number of blocks.
        maxBlocks = numBlocks;

        // Set the block size.
        setBlockSize(blkSize);

        tempFile = null;
        nextAvail = 0;
        lastReader = null;
        lastWriter = null;

        // True if we should spill to disk.
        overflowToDisk = true;
        clean = true;

        // Initialize the array used by the single character read and write.
        charArray = new char[1];
    }

    /**
     * Private method to compute block size and shift value.
     * Blocksize is value calculated from the input block size value.
     * Block Shift is calculated from the Block size... the block shift is the number of left shifts required to get back to the
     * raw blocksize value. This value is used as a left shift operator to convert back and forth between blocks and actual bytes
     * to/from the internal buffer.
     *
     * @param blkSize The designated Block Size of the Buffer.
     */
    private void setBlockSize(int blkSize) {
        // Non-default sizes are rounded down to a power of two. The shift is the highest set bit
        // of blkSize plus 10, so 1 gives 1024 chars, 3 gives 2048 and 64 gives 65536.
        if (blkSize != UtilPagedTempCharBuffer.DEFAULT_BLOCK_SIZE) {
            int i = 1;
            for (; i < (NUM_BITS_IN_LONG - NUM_BITS_TO_REPRESENT_1KB); i++) {
                if ((blkSize >> i) == 0) {
                    // i - 1 should represent the blocksize specified .
                    blockShift = (i - 1) + 10;//Hexadecimal 400 is 10 places to the left
                    break;
                }
            }

            if (i == (NUM_BITS_IN_LONG - UtilPagedTempCharBuffer.NUM_BITS_TO_REPRESENT_1KB)) {
                UtilDebug.ElleFen_assert("Invalid block size specified.  Block size is in KBytes and must be a power of 2", false);
                blockShift = UtilPagedTempCharBuffer.DEFAULT_BLOCK_SHIFT;
            }

            int sz = 1;
            sz = sz << blockShift;
            UtilDebug.ElleFen_assert("Blocksize should be a power of two", sz == sz * 1024);
            blockSize = sz;
        } else {
            blockSize = UtilPagedTempCharBuffer.DEFAULT_BLOCK_SIZE * 1024;
            blockShift = UtilPagedTempCharBuffer.DEFAULT_BLOCK_SHIFT;
        }
    }

    private BufferBlock getBlock(long blockNum, boolean readExistingBlockFromDisc) throws UtilException {
        long position;

        // After an allocation failure no more blocks are created, and block numbers wrap over the
        // blocks already allocated.
        if (hitOutOfMemoryError) {
            if (numAllocatedBlocks == 0) {
                throw new OutOfMemoryError();
            }
            // Reuse the blocks already allocated.
            position = blockNum % numAllocatedBlocks;
        } else {
            // Block numbers beyond maxBlocks share slots modulo maxBlocks. With 128 slots, blocks
            // 5 and 133 both use slot 5, so only one of them is in memory at a time.
            if (blockNum < maxBlocks) {
                position = blockNum;
            } else {
                position = blockNum % maxBlocks;
            }

            if (blocks == null || blocks.length <= position) {
                BufferBlock[] aBlocks = null;

                // The array grows lazily to 100 slots past the needed position, never beyond
                // maxBlocks. Slot 5 with maxBlocks 128 gives an array of 105.
                long newSize = position + UtilPagedTempCharBuffer.NUM_BLOCKS_GROWTH_INCREMENT;

                if (newSize > maxBlocks) {
                    newSize = maxBlocks;
                }
                aBlocks = new BufferBlock[(int)newSize];

                // Initialize the new blocks array to be the
                // old blocks array plus room for more.
                if (blocks != null) {
                    for (int i = 0; i < blocks.length; i++) {
                        aBlocks[i] = blocks[i];
                    }
                }
                blocks = aBlocks;
            }
        }

        if (blocks == null) {
            throw new OutOfMemoryError();
        }

        if (blocks[(int)position] == null) {
            try {
                // A failed allocation is caught, so the buffer can carry on with the blocks it
                // already has.
                blocks[(int)position] = new BufferBlock(blockSize);

                ++numAllocatedBlocks;
            } catch (OutOfMemoryError oom) {
                // Could not allocate another block.
                hitOutOfMemoryError = true;

                if (numAllocatedBlocks == 0) {
                    throw new OutOfMemoryError();
                }
                // Reuse the blocks already allocated.
                position = blockNum % numAllocatedBlocks;
            }
        }

        BufferBlock aBlock = blocks[(int)position];

        // The slot holds another block, or none when blockNum is -1. Dirty contents are saved
        // before the slot is reassigned.
        if (aBlock.blockNum != blockNum) {
            if (aBlock.blockDirty) {
                if (overflowToDisk == false) {
                    return null;
                } else {
                    // Write the dirty block out to disk.
                    writeTmpFile(aBlock);
                }
            }

            // The new block starts clean. It only becomes dirty once a write touches it.
            aBlock.blockNum = blockNum;
            aBlock.blockDirty = false;

            if (readExistingBlockFromDisc) {
                readTmpFile(aBlock);
                aBlock.blockDirty = false;
            }
        }

        currentBlockNum = position;
        currentBlock = blocks[(int)position];
        return currentBlock;
    }

    private void writeTmpFile(BufferBlock aBlock) throws UtilException {
        if (byteBuffer == null) {
            // Two bytes per char. The array is allocated once and shared by writeTmpFile and
            // readTmpFile.
            byteBuffer = new byte[blockSize * 2];
        }

        // Store the block in a byte array.
        // The block size is half the byte array.
        int length = blockSize;
        char[] sourceBlock = aBlock.data;
        int index = 0;
        int sourceIndex = 0;

        // Each char is stored high byte first, and the whole block is written even if only part of
        // it is in use.
        while (length-- > 0) {
            char theByte = sourceBlock[sourceIndex];
            byteBuffer[index++] = (byte) (theByte >> 8);
            byteBuffer[index++] = (byte) theByte;
            ++sourceIndex;
        }

        // Get the temp file to use.
        UtilTempFile tmpFile = getTempFile();

        // Set the seek position.
        long pos = (aBlock.blockNum << blockShift) * 2;

        // Write to the temporary file.
        tmpFile.writeTempRandomAccessFile(pos, byteBuffer);
    }

    /**
     * Reads the region writeTmpFile wrote for the same block number. With 16384-char blocks, block
     * 3 starts at byte (3 << 14) * 2 = 98304.
     */
    private void readTmpFile(BufferBlock aBlock) throws UtilException {
        if (byteBuffer == null) {
            byteBuffer = new byte[blockSize * 2];
        }

        // Get the temp file to use.
        UtilTempFile tmpFile = getTempFile();

        // Set the seek position.
        long pos = (aBlock.blockNum << blockShift) * 2;

        // Read from the temporary file.
        tmpFile.readTempRandomAccessFile(pos, byteBuffer);

        // Need to convert from byte array.
        int length = blockSize;
        char[] destBlock = aBlock.data;
        int sourceIndex = 0;
        int destIndex = 0;

        while (length-- > 0) {
            // Masking with 0xff undoes the sign extension of each byte before the high and low
            // halves are recombined.
            char theByte = (char) ((((char) byteBuffer[sourceIndex++]) & 0xff) << 8);
            theByte |= ((char) byteBuffer[sourceIndex++]) & 0xff;
            destBlock[destIndex++] = theByte;
        }
    }

    private UtilTempFile getTempFile() throws UtilException {
        // The file is created only on the first spill or reload, so a buffer that stays in memory
        // never touches the disk.
        if (tempFile == null) {
            tempFile = new UtilTempFile();
            tempFile.createTempRandomAccessFile(UtilPagedTempCharBuffer.TEMP_FILE_PREFIX);
        }
        return tempFile;
    }

    /**
     * One in-memory block of the buffer.
     */
    private static class BufferBlock {

        char[] data;
        long blockNum;
        boolean blockDirty;

        BufferBlock(int size) {
            data = new char[size];
            // -1 marks a slot holding no block, so the first getBlock always treats the slot as
            // reassigned.
            blockNum = -1;
        }

        void reset() {
            blockNum = -1;
            blockDirty = false;
        }
    }
}
