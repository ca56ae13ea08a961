/*
 * Pairs a NIO WebSocket writer and reader over one channel and forwards read and write to them.
 * The reader is built with the writer as its output stream, and the writer sends queued pong bytes
 * on each write call. The reader starts with no initial offset.
 */
package com.ellefen.opc;

import java.io.IOException;
import java.nio.ByteBuffer;

public class OpaNioWebSocketsChannel
{
    NioSocketChannelUtils.NioChannelReaderWriter channel;
    NioWebSocketsWriter nioWebSocketsWriter;
    NioWebSocketsReader nioWebSocketsReader;

    /**
     * Leaves the channel, reader and writer null.
     */
    protected OpaNioWebSocketsChannel()
    {
        super();
    }


    public OpaNioWebSocketsChannel(NioSocketChannelUtils.NioChannelReaderWriter channel, boolean masked, int maxFrameSize)
    {
        this.channel = channel;
        nioWebSocketsWriter = new NioWebSocketsWriter(channel, masked, maxFrameSize);
        nioWebSocketsReader = new NioWebSocketsReader(channel, 0, nioWebSocketsWriter);
    }


    public int read(ByteBuffer buffer) throws IOException
    {
        return nioWebSocketsReader.read(buffer);
    }


    public int write(ByteBuffer buffer) throws IOException
    {
        return nioWebSocketsWriter.write(buffer);
    }

}
