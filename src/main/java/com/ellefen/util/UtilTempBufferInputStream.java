/*
 * Reads the bytes of a UtilPagedTempBuffer one after another as an InputStream, one block at a
 * time. currentPos runs from 0 up to the buffer size taken at construction, while currentBlock and
 * indexIntoCurrentBlock mark where the next byte lies, an index of -1 meaning no block is loaded
 * yet. moveToNextBlock finds the block holding currentPos and resets the index to 0, and read,
 * skip and mark/reset all move or save these three values together. Buffer errors, and use after
 * close, come out as IOException.
 */
package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;

public class UtilTempBufferInputStream extends InputStream {
        public UtilTempBufferInputStream(UtilPagedTempBuffer tempBuffer) {
                this.tempBuffer = tempBuffer;
                this.currentPos = 0;
                this.length = tempBuffer.getSize();
                // -1 is the "no block loaded" sentinel, so the first read or skip calls
                // moveToNextBlock.
                this.indexIntoCurrentBlock = -1;
                this.markIndexIntoCurrentBlock = -1;
        }

        public int read() throws IOException {
                // After close, currentPos is -1 and length is 0, so this test fails and the null
                // block or buffer below throws NullPointerException, reported as error 1017.
                if(this.currentPos == this.length)
			return -1;

		byte by;
                try
                {
			// Load a block lazily, either on first use or once every byte of the current block has
			// been consumed.
			if(this.indexIntoCurrentBlock == -1 || this.indexIntoCurrentBlock == this.currentBlock.data.length)
				moveToNextBlock();
			by = this.currentBlock.data[this.indexIntoCurrentBlock++];
                	this.currentPos++;
		} catch (UtilException e) {
                        throw new IOException(e.getMessage());
                } catch (NullPointerException e) {
                        throw new IOException(getExceptionMessage(1017));
		}
                // Masking keeps the result in 0..255, so a stored byte 0xFF returns 255 instead of
                // -1, which callers would take as end of stream.
                return ( ((int)by) & 0x00FF);   //don't sign extend here
        }

        public int read(byte[] b) throws IOException {
                return read(b, 0, b.length);
        }

        public int read(byte[] b, int off, int maxLen) throws IOException {
                if(this.currentPos == this.length)
                        return -1;

		long  len, leftInBlock;
                try  {
			// Clamp to what remains; for example, with 10 bytes left and maxLen 64, len becomes
			// 10.
			if(maxLen > (this.length - this.currentPos))
				len = this.length - this.currentPos;
			else
				len = maxLen;
			if(len == 0)
				return 0;
			if(this.indexIntoCurrentBlock == -1 || this.indexIntoCurrentBlock == this.currentBlock.data.length)
				moveToNextBlock();
			int dest, start = dest = off;
			while(len > 0 ) {
				leftInBlock = this.currentBlock.data.length - this.indexIntoCurrentBlock;
				// With blocks of 4096, index 4000 and len 200, the first pass copies 96 bytes and
				// moves on, and the second copies 104 and leaves the index at 104.
				if(len > leftInBlock) {
					System.arraycopy(this.currentBlock.data, this.indexIntoCurrentBlock, b, dest, (int) leftInBlock);
					this.currentPos += leftInBlock;
					dest += leftInBlock;
					len -= leftInBlock;
					// currentPos has already advanced, so the next block chosen is the one holding
					// the next unread byte.
					moveToNextBlock();
				}
				else {
					System.arraycopy(this.currentBlock.data, this.indexIntoCurrentBlock, b, dest, (int) len);
					this.currentPos += len;
					dest += len;
					this.indexIntoCurrentBlock += len;
					len = 0;
				}
			}
			return dest - start;
                } catch (UtilException e) {
                        throw new IOException(e.getMessage());
                } catch (NullPointerException e) {
                        throw new IOException(getExceptionMessage(1017));
		}
	}

        /**
         * Walks blocks like read(byte[],int,int) but copies nothing; if a block cannot be loaded
         * it returns the count skipped so far instead of throwing.
         */
        public long skip(long n) {
                long len;
		if(n > this.length - this.currentPos)
			len = this.length - this.currentPos;
		else
			len = n;
		if(len == 0)
			return 0;
		if(this.indexIntoCurrentBlock == -1 || this.indexIntoCurrentBlock == this.currentBlock.data.length) {
			try {
				moveToNextBlock();
			} catch (UtilException e) {
				return 0;
			}
		}
		long skipped = 0, leftInBlock;
		while(len > 0) {
			leftInBlock = this.currentBlock.data.length - this.indexIntoCurrentBlock;
			if(len > leftInBlock) {
				this.currentPos += leftInBlock;
				skipped += leftInBlock;
				len -= leftInBlock;
				try {
					moveToNextBlock();
				} catch (UtilException e) {
					return skipped;
				}
			}
			else {
				this.currentPos += len;
				this.indexIntoCurrentBlock += len;
				skipped += len;
				len = 0;
			}
		}
		return skipped;
	}

        public void close() throws IOException {
                this.tempBuffer = null;
                this.currentPos = -1;
                this.length = 0;
                this.markCurrentBlock = null;
                this.currentBlock = null;
        }

        /**
         * Re-reads the size, so bytes added to the buffer since construction become readable. With
         * no prior mark it returns to position 0 with no block loaded.
         */
        public void reset() {
                this.currentPos = this.markPos;
                this.length = this.tempBuffer.getSize();
                if(this.markIndexIntoCurrentBlock == -1) {
			this.indexIntoCurrentBlock = -1;
			this.currentBlock = null;
		}
		else {
                	this.indexIntoCurrentBlock = this.markIndexIntoCurrentBlock;
                	this.currentBlock = this.markCurrentBlock;
		}
        }

        /**
         * readLimit is ignored; the mark keeps a reference to the block itself, so it stays valid
         * however far the stream reads on.
         */
        public void mark(int readLimit) {
                this.markPos = this.currentPos;
		this.markIndexIntoCurrentBlock = this.indexIntoCurrentBlock;
		this.markCurrentBlock = this.currentBlock;
        }

        public boolean markSupported() {
                return true;
        }

        /**
         * Returns -1 after close, because tempBuffer is then null.
         */
        public long getLength() {
                try {
                        return this.tempBuffer.getSize();
                }catch(NullPointerException e) {
                }
               return -1;
        }


        private String getExceptionMessage(int errorCode) {
                return new UtilException(errorCode).getMessage();
        }

        public int available() {
                return (int) (this.length - this.currentPos);
        }

        void moveToNextBlock() throws UtilException {
		// Block number is the position shifted by blockShift; for example, with a shift of 12,
		// position 8192 gives block 2.
		long l = this.currentPos >> this.tempBuffer.blockShift;
                // Fast path: reuse the buffer's current block when both its number and its slot's
                // blockNum match; otherwise getBlock fetches it.
                if(this.tempBuffer.currentBlockNum == l && this.tempBuffer.blocks[(int) this.tempBuffer.currentBlockNum].blockNum == l)
                        this.currentBlock = this.tempBuffer.blocks[(int)this.tempBuffer.currentBlockNum];
                else
                        this.currentBlock = this.tempBuffer.getBlock(l, true);
                // Treats currentPos as the first byte of block l.
                this.indexIntoCurrentBlock = 0;
        }

	private static String footprint = "$Revision$";
        private UtilPagedTempBuffer tempBuffer;
        private long currentPos;
        private long markPos = 0;
        private long length;
        private UtilTempBufferBlock currentBlock;
        private int indexIntoCurrentBlock;

        /**
         * Block and index saved by mark; -1 means the mark was taken before any block was loaded.
         */
        private UtilTempBufferBlock markCurrentBlock;
        private int markIndexIntoCurrentBlock;
}
