/*
 * Holds one growable byte array that a writer fills and readers read back, all sharing buf and
 * count. getOutputStream restarts writing at count 0, and load fills buf directly from another
 * stream. getInputStream rewinds the single reusable reader, while a reader made with a pool hands
 * the whole buffer back to that pool when it is closed.
 */
package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Growable byte buffer that can be written and read through streams.
 */
public class UtilStreamBuffer 
{
  // internal buffer
  protected byte buf[];
  /**
   * Number of valid bytes in buf, shared by the writer, every reader and load; readers check it
   * live, so they see bytes written after they were made.
   */
  protected int count;
  
  class BufferOutputStream extends OutputStream
  {

    // MUST override this one
    public void write(int b) 
    {
      int newcount = count + 1;
      if (newcount > buf.length) 
      {
        // Growth at least doubles the array; with an empty array the doubled length is 0, so
        // Math.max falls back to newcount and the array grows to 1.
        byte newbuf[] = new byte[Math.max(buf.length << 1, newcount)];
        // Only the first count bytes are copied, since bytes past count hold nothing valid.
        System.arraycopy(buf, 0, newbuf, 0, count);
        buf = newbuf;
      }
      
      buf[count] = (byte) b;
      count = newcount;
    }

    public void write(byte b[], int off, int len) 
    {
      // The (off + len) < 0 test catches int overflow of the sum.
      if ((off < 0) || (off > b.length) || (len < 0) ||
          ((off + len) > b.length) || ((off + len) < 0)) {
        throw new IndexOutOfBoundsException();
      } else if (len == 0) {
        return;
      }
      
      int newcount = count + len;
      if (newcount > buf.length) {
        // Example: length 16, count 10, len 40 gives newcount 50, which is more than the doubled
        // 32, so the new array has length 50.
        byte newbuf[] = new byte[Math.max(buf.length << 1, newcount)];
        System.arraycopy(buf, 0, newbuf, 0, count);
        buf = newbuf;
      }
      
      System.arraycopy(b, off, buf, count, len);
      count = newcount;
    }

    public void writeTo(OutputStream out) throws IOException 
    {
      out.write(buf, 0, count);
    }

    /**
     * Clears the shared count, which also empties what any reader of this buffer can see.
     */
    public void reset() 
    {
      count = 0;
    }
    
    public byte toByteArray()[] 
    {
      byte newbuf[] = new byte[count];
      System.arraycopy(buf, 0, newbuf, 0, count);
      return newbuf;
    }

    public int size() 
    {
      return count;
    }
  }

  class BufferInputStream extends InputStream 
  {

    protected int pos;
    protected int mark = 0;
    /**
     * Null for the buffer's own reusable reader; set only for readers made by
     * getInputStream(bufferPool).
     */
    final UtilStreamBufferPool bufferPool;
    
    private BufferInputStream() {
      this.bufferPool = null;
    }
    
    private BufferInputStream (UtilStreamBufferPool bufferPool) {
      this.bufferPool = bufferPool;
    }

    /**
     * Rewinds to the start and clears the mark, so a reused reader does not keep an old position.
     */
    void initialize()
    {
      mark = 0;
      pos = 0;
    }
    
    public int read() 
    {
      // The & 0xff turns byte 0xFF into 255, keeping it apart from the end-of-data value -1.
      return (pos < count) ? (buf[pos++] & 0xff) : -1;
    }

    public int read(byte b[], int off, int len) 
    {
      if (b == null) 
      {
        throw new NullPointerException();
      } else if ((off < 0) || (off > b.length) || (len < 0) ||
          ((off + len) > b.length) || ((off + len) < 0)) 
      {
        throw new IndexOutOfBoundsException();
      }
      
      if (pos >= count) 
      {
        return -1;
      }
      // Clamps to what remains; e.g. count 10, pos 7, len 5 copies 3 bytes and returns 3.
      if (pos + len > count) 
      {
        len = count - pos;
      }
      if (len <= 0) 
      {
        return 0;
      }
      System.arraycopy(buf, pos, b, off, len);
      pos += len;
      return len;
    }

    public long skip(long n) 
    {
      if (pos + n > count) 
      {
        n = count - pos;
      }
      if (n < 0) 
      {
        return 0;
      }
      pos += n;
      
      return n;
    }

    public  int available() 
    {
      return count - pos;
    }

    public boolean markSupported() 
    {
      return true;
    }

    /**
     * readAheadLimit is ignored because the whole buffer stays in memory.
     */
    public void mark(int readAheadLimit) 
    {
      mark = pos;
    }

    public synchronized void reset()
    {
      pos = mark;
    }

    public void close() throws IOException 
    {
      if (bufferPool != null) {
        // Puts the enclosing buffer back into the pool; pos is not reset.
        bufferPool.putBigBuffer(UtilStreamBuffer.this);
      }
    }
  }
  
  private static final int BUFFER_INCREMENT_SIZE = 65536;
  
  private BufferInputStream inputStream;
  private BufferOutputStream outputStream;
  
  public UtilStreamBuffer ( int initialBufferSize)
  {
    buf = new byte[initialBufferSize];
    inputStream = new BufferInputStream();
    outputStream = new BufferOutputStream();
  }

  public OutputStream getOutputStream()
  {
    // Writing starts over at 0, and the same writer object is returned on each call.
    count = 0;
    return outputStream;
  }

  public InputStream getInputStream()
  {
    inputStream.initialize();
    return inputStream;
  }
  
  public InputStream getInputStream(UtilStreamBufferPool bufferPool) 
  {
    // Gives a new reader starting at position 0 each time, unlike getInputStream(), which reuses
    // one reader.
    return new BufferInputStream(bufferPool);
  }
  
  /**
   * Reads the stream to its end into buf from index 0, closes it, then sets count.
   */
  public InputStream load(InputStream stream) throws IOException 
  {
    inputStream.initialize();
    
    int countRead = 0;
    int read = 0;
    
    read = stream.read(buf,0, buf.length);
    while( read > 0 )
    {
      countRead += read;
      
      int availableBufferSize = buf.length - countRead;
      
      // When the array is full it grows by BUFFER_INCREMENT_SIZE; e.g. 32768 grows to 98304.
      if( availableBufferSize == 0 )
      {
        byte[] temp = new byte[ buf.length + BUFFER_INCREMENT_SIZE  ];
        System.arraycopy(buf, 0, temp, 0, buf.length);
        buf = temp;
        availableBufferSize = buf.length - countRead;
      }
      
      read = stream.read(buf,countRead, availableBufferSize);
    }
    
    stream.close();
    count = countRead;
    return inputStream;
  }
  
  public byte[] getBuffer()
  {
    return buf;
  }
  
  public byte[] getBuffer(int minSize)
  {
    if (buf.length < minSize)
    {
      // The new array does not get the old contents and count is left as it was, so a caller fills
      // it and then calls setSize.
      buf = new byte[minSize];
    }
    return buf;
  }
  
  public int getSize()
  {
    return count;
  }
  
  public void setSize(int newCount)
  {
    count = newCount;
  }

  /**
   * Decodes the current byte buffer using the supplied transliterator.
   */
  public String decode(UtilTransliterator transliterator) throws UtilException 
  {
    // Only the first count bytes are decoded.
    return transliterator.decode( buf, 0, count );
  }
}
