/*
 * Recycles UtilStreamBuffer objects through a bounded queue: getBigBuffer takes a queued one or
 * builds a new one of initBufferSize, and putBigBuffer queues one, dropping it when the queue is
 * full. A reused buffer comes back as it was put, count included.
 */
package com.ellefen.util;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Pool of UtilStreamBuffers kept in a bounded queue.
 */
public class UtilStreamBufferPool 
{
  public static final int DEFAULT_MAX_QUEUE_SIZE = 10;
  public static final int DEFAULT_INIT_BIG_BUFFER_SIZE = 32768;
  
  final ArrayBlockingQueue<UtilStreamBuffer> bigBufferQueue;
  final int initBufferSize;
  
  private int poolHits;
  private int buffersCreated;
  private int buffersDiscarded;
  
  public UtilStreamBufferPool(int maxBufferSize, int initBufferSize) 
  {
    // maxBufferSize caps how many idle buffers are held, not their byte size.
    bigBufferQueue = new ArrayBlockingQueue<UtilStreamBuffer>(maxBufferSize);
    this.initBufferSize = initBufferSize;
  }

  public UtilStreamBuffer getBigBuffer () 
  {
    // poll does not block; it returns null when the queue is empty.
    UtilStreamBuffer buffer = bigBufferQueue.poll();
    if (buffer == null) 
    {
      buffer = new UtilStreamBuffer(initBufferSize);
      ++buffersCreated; 
    } else 
    {
      ++poolHits;
    }
    return buffer;
  }
  
  public void putBigBuffer (UtilStreamBuffer buffer) 
  {
    // offer does not block; a refused buffer is left for the garbage collector.
    if (!bigBufferQueue.offer(buffer)) 
    {
      ++buffersDiscarded; // keep track
    }
  }

  /**
   * For debugging
   */
  public String describeStats()
  {
    return "poolHits=" + poolHits + ";buffersCreated=" + buffersCreated + ";buffersDiscarded=" + buffersDiscarded;
  }
}
