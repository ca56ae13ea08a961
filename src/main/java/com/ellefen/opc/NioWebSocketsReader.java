/*
 * Decodes WebSocket frames in place in the caller's ByteBuffer for non-blocking use. read pulls
 * channel bytes and unmasks the payload. At each frame header the inherited readFrame does the
 * parsing, fed from the same buffer by the readAll override, and processAndRemoveFrameHeader then
 * shifts the following bytes down over the header so only payload remains. payloadLength carries
 * an unfinished payload over into the next read call.
 */
package com.ellefen.opc;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * WebSocket reader for NIO mode
 */
public class NioWebSocketsReader extends WebSocketInStream
{
    ByteBuffer   buffer;
    /**
     * frameStart marks where this call's output begins, payloadPos the next unprocessed byte, and
     * headerLength the header or control bytes read since the last removal that are still in the
     * buffer.
     */
    int  frameStart;
    int  payloadPos;
    int  headerLength;
    int  initialOffset;
    private NioSocketChannelUtils.NioChannelReaderWriter channel;


    public NioWebSocketsReader(NioSocketChannelUtils.NioChannelReaderWriter channel, int initialOffset, WebSocketOutStream stream)
    {
        super(null, stream);
        this.channel = channel;
        // Routes the inherited frame parsing through this object's readAll, so header bytes come
        // from the shared buffer.
        super.stream = this; // Hack
        this.initialOffset = initialOffset;
    }


    /**
     * NIO channel read
     * @param buffer The buffer to read the byte stream into
     * @return Number of bytes read
     * @throws IOException
     */
    public int read(ByteBuffer buffer) throws IOException
    {
        this.buffer = buffer;
        frameStart = buffer.position();
        if (0 != initialOffset)
        {
            // On the first call only, bytes already placed before the buffer position are decoded
            // too; e.g. initialOffset 6 with position 6 starts decoding at 0, and those 6 bytes
            // count in the return value.
            frameStart -= initialOffset;
            initialOffset =  0;
        }
        payloadPos = frameStart;
        int bytesRead;
        bytesRead = channel.channelRead(buffer);
        if (bytesRead < 1 && payloadPos == buffer.position())
        {
            return bytesRead;
        }

        while (payloadPos < buffer.position())
        {
            if (payloadLength > 0)
            {
                int  bytesToAdvance;
                // Only bytes already present are unmasked and counted off; e.g. with 100 payload
                // bytes left and 40 new bytes, 40 are unmasked and 60 remain for the next call.
                bytesToAdvance = Math.min(payloadLength, buffer.position() - payloadPos);
                if (masked && 0 < bytesToAdvance)
                {
                    maskPayloadBytes(buffer.array(), payloadPos, bytesToAdvance);
                }
                payloadLength -= bytesToAdvance;
                payloadPos += bytesToAdvance;
            }
            if (payloadPos < buffer.position() && !processAndRemoveFrameHeader())
            {
                return -1;
            }
        }
        return buffer.position() - frameStart;
    }


    boolean processAndRemoveFrameHeader() throws IOException
    {
        headerLength = 0;
        if (readFrame())
        {
            // Ping and pong frames are dropped from the output and the opcode is restored, so the
            // data message in progress keeps its type; a pong's payload is read through readAll,
            // which counts it in headerLength so the shift below removes it.
            if (9 == opcode)
            {
                queueThePong(payloadLength);
                payloadLength = 0;
                opcode = previousOpcode;
            }
            else if (10 == opcode)
            {
                consumePayloadBytes(payloadLength);
                payloadLength = 0;
                opcode = previousOpcode;
            }
            byte[]  tmp = buffer.array();
            // Moves unread bytes down by headerLength over the header; e.g. a 2-byte header with
            // payloadPos 12 and position 20 copies bytes 12..19 to 10..17 and sets the position to
            // 18.
            System.arraycopy(tmp, payloadPos, tmp, payloadPos-headerLength, buffer.position()-payloadPos);
            buffer.position(buffer.position()-headerLength);
            payloadPos -= headerLength;
            return true;
        }
        return false;
    }


    /**
     * Overriding WebSocketInStream method to read multiple byte values.
     * This overriding method is needed for reading the header bytes.
     * @param buf The buffer to read the byte stream into
     * @return The number of bytes read or -1 if stream is closed.
     * @throws IOException
     */
    @Override
    public int readAll(byte[] buf) throws IOException
    {
        int  ii;
        int  outputLength;
        byte[]  buffer = this.buffer.array();
        outputLength = buf.length;

        for (ii = 0; ii < outputLength;)
        {
            // First empty current buffer
            for(; ii < outputLength && payloadPos < this.buffer.position(); payloadPos++,ii++,headerLength++)
            {
                buf[ii] = buffer[payloadPos];
            }
            if (ii < outputLength) // Then read >= 1 more byte
            {
                // Out of bytes mid-header: rewinds the position to the header's start so the next
                // channel read overwrites header bytes already copied out, and resets headerLength
                // since none of them remain in the buffer.
                payloadPos = this.buffer.position()-headerLength;
                this.buffer.position(payloadPos);
                headerLength = 0;
                if (-1 == blockingReadFromChannel(this.buffer))
                {
                    return -1;
                }
            }
            else
            {
                break;
            }
        }
        return outputLength;
    }


    /**
     * Read from the channel, retrying until at least one byte or EOF is returned.
     * @param buffer The buffer to read into
     * @return Number of bytes read. -1 for EOF.
     * @throws IOException
     */
    protected int blockingReadFromChannel(ByteBuffer buffer) throws IOException
    {
        int     bytesRead;
        long    startTime;
        bytesRead = 0;
        startTime = 0;
        // Loops while the channel returns 0; the first pass only records the start time, and later
        // passes yield or time out through handleRetry.
        while (0 == bytesRead)
        {
            if (0 == startTime)
            {
                startTime = System.currentTimeMillis();
            }
            else
            {
                NioSocketChannelUtils.handleRetry(startTime);
            }
            bytesRead = channel.channelRead(buffer);
        }
        return bytesRead;
    }


    /**
     * Single-byte reads are not supported; only read(ByteBuffer) decodes frames.
     */
    @Override public int read() throws IOException
    {
        throw new IOException(NioSocketChannelUtils.NOT_IMPLEMENTED_MESSAGE);
    }


    @Override protected void consumePayloadBytes(int length) throws IOException
    {
        readAll(new byte[length]);
    }
}
