/*
 * Frames outgoing data for a non-blocking channel. Each write call sends any queued pong bytes,
 * then one frame header plus at most maxFrameSize minus 1024 payload bytes, masked through the
 * inherited maskBuffer when masking is on. It then advances the caller's buffer and sends pongs
 * again. writeAll retries partial channel writes until the buffer is drained, giving up through
 * handleRetry after the shared timeout.
 */
package com.ellefen.opc;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * WebSocket writer for NIO mode
 */
public class NioWebSocketsWriter extends WebSocketOutStream
{
    private final NioSocketChannelUtils.NioChannelReaderWriter channel;

    private final int     maxFrameSize;
    // Always leave this much room for a header
    private static final int    FRAME_HEADER_RESERVE = 1024;



    /**
     * Constructor. Use super class.
     * @param channel The channel to write to
     * @param masked Whether payload bytes are masked
     * @param maxFrameSize Maximum frame size
     */
    public NioWebSocketsWriter(NioSocketChannelUtils.NioChannelReaderWriter channel, boolean masked, int maxFrameSize)
    {
        super(masked, maxFrameSize);
        this.maxFrameSize = maxFrameSize;
        this.channel = channel;
    }


    public int  write(ByteBuffer buffer) throws IOException
    {
        sendPongBytes();
        int bytesProcessed;
        // Caps the payload so header room stays inside maxFrameSize; e.g. with maxFrameSize 16384
        // and 20000 bytes remaining, 15360 are sent now and 4640 are left for the caller's next
        // call.
        bytesProcessed = Math.min(buffer.remaining(), maxFrameSize-FRAME_HEADER_RESERVE);
        // Nothing is framed until the channel reports its pending output flushed; returning 0
        // leaves the buffer position unchanged so the caller can retry.
        if (! channel.flushWriter())
        {
            return 0;
        }
        if (0 != bytesProcessed)
        {
            // Payload is taken from the backing array, so arrayOffset is added to the position.
            int offset = buffer.arrayOffset() + buffer.position();
            writeFrameHeader(bytesProcessed);
            if (this.masked)
            {
                copyAndMaskBytes(maskBuffer, buffer.array(), offset, bytesProcessed);
                bytesProcessed = writeAll(ByteBuffer.wrap(maskBuffer, 0, bytesProcessed));
            }
            else
            {
                bytesProcessed = writeAll(ByteBuffer.wrap(buffer.array(), offset, bytesProcessed));
            }
            if (-1 != bytesProcessed)
            {
                buffer.position(buffer.position() + bytesProcessed); // Update the message buffer.
            }
        }
        else
        {
            return 0;
        }
        sendPongBytes();
        return bytesProcessed;
    }


    /**
     * Write frame header to channel
     * @return Number of bytes written to the channel
     * @throws IOException
     */
    public int  writeFrameHeader(int payloadLength) throws IOException
    {
        // buildFrameHeader fills the inherited header array and returns its length, and that many
        // bytes are written in full.
        return writeAll(ByteBuffer.wrap(header, 0, buildFrameHeader(payloadLength)));
    }


    /**
     * Write all the bytes in the buffer to the channel
     * @param buffer
     * @return The number of bytes written: buffer length
     * @throws IOException
     */
    public int  writeAll(ByteBuffer buffer) throws IOException
    {
        int numBytes = 0;
        long  startTime = 0;

        // The timer starts only after the first incomplete write, so a write that drains at once
        // never checks the clock.
        while (true)
        {
            numBytes += channel.channelWrite(buffer);
            if (!buffer.hasRemaining())
            {
                return numBytes;
            }
            if (0 == startTime)
            {
                startTime = System.currentTimeMillis();
            }
            NioSocketChannelUtils.handleRetry(startTime);
        }
    }


    @Override public void write(int b) throws IOException
    {
        throw new IOException(NioSocketChannelUtils.NOT_IMPLEMENTED_MESSAGE);
    }


    @Override public void write(byte[] buf) throws IOException
    {
        throw new IOException(NioSocketChannelUtils.NOT_IMPLEMENTED_MESSAGE);
    }


    @Override protected void sendPongBytes() throws IOException
    {
        // Reads and clears the pending pong under the pongBuffer lock, so bytes queued by code
        // holding the same lock are sent once and are not lost between the write and the reset.
        synchronized(pongBuffer)
        {
            if (0 != pongLength)
            {
                writeAll(ByteBuffer.wrap(pongBuffer, 0, pongLength));
                pongLength = 0;
            }
        }
    }
}
