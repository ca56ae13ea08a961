package com.ellefen.util;

import java.io.IOException;
import java.io.Reader;
import java.util.Stack;

/**
 * Reads text from a character-input stream, buffering characters
 * the buffer is automatically cached and recycled;
 * 
 */

public class UtilBufferedReader extends Reader 
{
	/*
	 * Underlying character-input stream.
	 */
	private Reader in;
	
	/*
	 * Buffer for holding the stream in memory, so that it can be reused
	 */
	private char[] charBuffer;
    
    /* A cache of char buffers of the default size */
    private static final Stack<char[]> charArrayCache = new Stack<>();

	/* 
	 * Input buffer's size, also used to check whether the stream must be buffered
	 */
	private static int defaultCharBufferSize = 8192 * 8;
    
    /*
	 * Total stream size in bytes
	 */
	private long streamSize;
	
	/*
	 * Current stream pointer
	 */
	private long streamPos;

    /*
	 * The index of the next character to read from the input buffer.
	 * This value should always be non-negative and not greater than nChars
	 */
    private int nextChar;


	/*
	 * The number of characters in the input buffer.
	 */
	private int nChars;


    /* Checked exceptions can not be thrown by the mark/reset, so we
     * communicate between the methods using invalidated
     * markedChar
     *   -1 = no mark is set
     *   -2 = mark is INVALID
     *   0 <= marked chars
     */
    private static final int INVALIDATED = -2;
    private static final int UNMARKED = -1;

    /** Checked exceptions can not be thrown by the mark/reset
     * see INVALIDATED / UNMARKED for values
     * altered during mark()
     */
    private int markedChar = UNMARKED;

    private int readAheadLimit = 0; /* Valid only when markedChar >= 0 */

	/**
	 * Constructor of UtilBufferedReader for an input stream and a stream size
	 *
	 * @param	in 			- A Reader
	 * @param	streamSize	- Total stream size in bytes
	 */
	public UtilBufferedReader(Reader in, long streamSize) 
	{
		super(in);
		
		// A size of zero is accepted; only negative sizes are rejected. streamSize is used only to
		// decide when reads bypass the buffer.
		if(streamSize < 0) 
		{
			throw new IllegalArgumentException("Stream size <= 0");
		}
		
		this.in = in;
		this.streamSize = streamSize;
		
		nChars = 0;
		nextChar   = 0;
	}

    /* Checks to make sure that the stream has not been closed */
    private void ensureOpen() throws IOException 
    {
		if (in == null)
		{
			throw new IOException("Stream closed");
		}
    }

    /**
     * Fills the input buffer, taking the mark into account if it is valid.
     */
    private void fill() throws IOException 
    {
		int dst;
		int n;
		
		// UNMARKED and INVALIDATED both mean there is nothing to keep, so the buffer is refilled
		// from index 0.
		if (markedChar <= UNMARKED) 
		{
			/* No mark */
			dst = 0;
		} 
		else 
		{
			/* Marked */
			int delta = nextChar - markedChar;
			
			// The reader has moved readAheadLimit or more characters past the mark. The mark is
			// dropped, and reset() will then report it invalid.
			if (delta >= readAheadLimit) 
			{
				/* Gone past read-ahead limit: Invalidate mark */
				markedChar = INVALIDATED;
				readAheadLimit = 0;
				dst = 0;
			} 
			else 
			{
				/* Allocate buffer space if necessary */
				if (charBuffer == null)
				{
					charBuffer = getCharArray(readAheadLimit);
					markedChar = 0;
					dst = delta;
				}
				else if (readAheadLimit <= charBuffer.length) 
				{
					/* Shuffle in the current buffer */
					System.arraycopy(charBuffer, markedChar, charBuffer, 0, delta);
					markedChar = 0;
					dst = delta;
				} 
				else 
				{
					/* Reallocate buffer to accommodate read-ahead limit */
					char ncb[] = new char[readAheadLimit];
					System.arraycopy(charBuffer, markedChar,ncb, 0,delta);
					charBuffer = ncb;
					markedChar = 0;
					dst = delta;
				}
				nChars = delta;
				nextChar = delta;
			}
		}

        if (charBuffer == null) {
            charBuffer = getCharArray();
        }

		// Repeats while the underlying reader returns 0, so a fill either adds characters or
		// reaches end of stream.
		do {
			n = in.read(charBuffer, dst, charBuffer.length - dst);
                        streamPos += n;
		} while (n == 0);
		
		// At end of stream nChars and nextChar are left as they were, so callers see nextChar >=
		// nChars and report -1.
		if (n > 0) 
		{
			nChars = dst + n;
			nextChar = dst;
		}
    }

    private char[] getCharArray(int size) {
        // A cached array always has the default length, which may exceed the requested size, and
        // it still holds earlier contents.
        if (size <= defaultCharBufferSize) {
            // The cache is static and shared by all readers, so the emptiness check and the pop
            // must be atomic across instances. The per-reader lock does not cover this.
            synchronized (charArrayCache) {
                if (!charArrayCache.isEmpty()) {
                    return charArrayCache.pop();
                }
            }
        }
        return new char[size];
    }

    private char[] getCharArray() {
        return getCharArray(defaultCharBufferSize);
    }

    private void putCharArray(char[] array) {
        // Only default-size arrays are cached, so every cached array satisfies any request up to
        // that size. The cache has no upper bound.
        if (array != null && array.length == defaultCharBufferSize) {
            charArrayCache.push(array);
        }
    }

    /**
	 * Reads a single character from the stream
	 *
	 * @return		- next character read as an int.
	 */
	public int read() throws IOException 
	{
		synchronized (lock)
		{
			ensureOpen();
			
			/* If the stream is empty, fill the buffer and return the first character */
			if(nextChar >= nChars) 
			{
				fill();
				
				if(nextChar >= nChars)
				{
					return -1;
				}
			}
			
			/* Return the next character from the buffer and update the index */
			return charBuffer[nextChar++];
		}
	}

	/**
	 * Reads min(len, charBuffer.length) characters from the input stream, starting at
	 * the given offset and stores them in the given buffer.
	 *
	 * @param	buf	Buffer to read into
	 * @param	off	Offset at which to start storing characters
	 * @param	len	Maximum number of characters to read
	 *
	 * @return		The number of characters actually read
     *
     * @exception   IOException  If an I/O error occurred
	 */
	private int read1(char[] buf, int off, int len) throws IOException 
	{
		if(nextChar >= nChars)
		{
            /* If the requested length is at least as large as the char buffer or the read
                        reaches the end of the stream, and the mark isn't set, then
                        skip the char buffer and read directly */
			if(((len >= defaultCharBufferSize) || (streamPos+len >= streamSize)) && markedChar <= UNMARKED)
			{
				int n = in.read(buf, off, len);
                streamPos += n;
				return n;
			}
			fill();
		}
		if(nextChar >= nChars)
		{
			return -1;
		}
		int n = Math.min(len, nChars - nextChar);
		
		System.arraycopy(charBuffer, nextChar, buf, off, n);
		nextChar += n;
		return n;
	}

	/**
	 * Reads up to len characters from the input stream, starting at
	 * the given offset and stores them in the given buffer.
	 *
	 * @param	buf	Buffer to read into
	 * @param	off	Offset at which to start storing characters
	 * @param	len	Maximum number of characters to read
	 *
	 * @return		The number of characters actually read
     *
     * @exception   IOException  If an I/O error occurred
	 */
	public int read(char cbuf[], int off, int len) throws IOException 
	{
		synchronized (lock) 
		{
			ensureOpen();
			
			// The (off + len) < 0 test catches int overflow of the sum.
			if ((off < 0) || (off > cbuf.length) || (len < 0) ||
				((off + len) > cbuf.length) || ((off + len) < 0)) 
			{
				throw new IndexOutOfBoundsException();
			} else if (len == 0) 
			{
				return 0;
			}
			
			int n = read1(cbuf, off, len);
			
			if (n <= 0)
			{
				return n;
			}
			
			// Further chunks are read only while the source is ready, so a call that already has
			// data does not block.
			while ((n < len) && in.ready())
			{			
				int n1 = read1(cbuf, off + n, len - n);
				if (n1 <= 0) 
				{
					break;
				}
				n += n1;
			}
			
			return n;
		}
	}

	/**
	 * skip n characters
	 *
	 * @param		number of characters to skip
     *
     * @exception   IOException   If an I/O error occurred
     * @exception   IllegalArgumentException  If the specified skip value is negative
	 */
	public long skip(long n) throws IOException 
	{
		if (n < 0L)
		{
			throw new IllegalArgumentException("skip value is negative");
		}
		synchronized (lock) 
		{
			ensureOpen();
			long r = n;
			
			while (r > 0L)
			{
				if(nextChar >= nChars) {
					fill();
				}
				if(nextChar >= nChars)	/* EOF */
				{
					break;
				}

                long d = nChars - nextChar;
				
				if(r <= d) 
				{
					nextChar += r;
					r = 0L;
					break;
				} 
				else 
				{
					r -= d;
					nextChar = nChars;
				}
			}
			
			return n - r;
		}
	}

	/**
	 * Tells whether this reader is ready to be read.
	 *
	 * @return				True if buffered characters remain or the underlying reader is ready
	 */
	public boolean ready() throws IOException 
	{
		synchronized (lock) 
		{
			ensureOpen();
			return ((nextChar < nChars) || in.ready());
		}
	}

	/**
	 * Determine if this Reader supports mark/reset
	 *
	 * @return				Returns true.
	 */
	public boolean markSupported() 
	{
		return true;
	}

	/**
	 * Marks the current position in this buffered reader.
	 * The parameter readAheadLimit states that reading that many characters of the 
	 * stream before calling a reset() operation will return to the previous position.
	 *
	 * @params	readAheadLimit - the number of chars of the stream to read ahead
	 */
	public void mark(int readAheadLimit) throws IOException 
	{
		if (readAheadLimit < 0)
		{
			throw new IllegalArgumentException("Read-ahead limit < 0");
		}
		synchronized (lock)
		{
			ensureOpen();
			this.readAheadLimit = readAheadLimit;
			// markedChar is an index into charBuffer. fill() moves it to 0 when it shifts the
			// marked characters.
			markedChar = nextChar;
		}
	}

	/**
	 * this reset method resets the stream to the most recent mark.
	 */
	public void reset() throws IOException 
	{
		synchronized (lock) 
		{
			ensureOpen();
			
			if (markedChar < 0)
			{
				throw new IOException((markedChar == INVALIDATED)
								  ? "Mark invalid"
								  : "Stream not marked");
			}
			
			nextChar = markedChar;
		}
	}

	/**
	 * Closes the stream. After this the reader cannot be reused.
	 */
	public void close() throws IOException 
	{
		synchronized (lock) 
		{
			if (in == null)
			{
				return;
			}

			// Setting in to null makes later calls fail in ensureOpen and makes a second close a
			// no-op.
			in.close();
			in = null;
			// The array goes back to the shared cache and must not be used by this reader
			// afterwards.
			putCharArray(charBuffer);
			charBuffer = null;
		}
	}																			
}
