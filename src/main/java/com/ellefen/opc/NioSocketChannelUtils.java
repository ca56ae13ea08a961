/*
 * Holds the channel abstraction used by the NIO WebSocket reader and writer, together with the
 * shared retry policy. A caller that gets zero bytes from a non-blocking channel calls handleRetry
 * in a loop with the time of its first failed attempt; handleRetry yields the thread until the
 * timeout passes.
 */
package com.ellefen.opc;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Utilities and interface for NIO SocketChannel mode.
 */
public class NioSocketChannelUtils
{
    /**
     * Interface to read from and write to a channel.
     */
    public interface NioChannelReaderWriter
    {
        /**
         * Read from channel
         * @param buffer
         * @return Number of bytes read. -1 for EOF.
         * @throws IOException
         */
        public int channelRead(ByteBuffer buffer) throws IOException;

        /**
         * Write to channel
         * @param buffer
         * @return Number of bytes written. -1 for EOF.
         * @throws IOException
         */
        public int channelWrite(ByteBuffer buffer) throws IOException;

        /**
         * Flush output stream
         * @return true for output flush is completed.
         */
        public boolean flushWriter() throws IOException;
    }


    public static final int     TIMEOUT_MILLIS = 10000;
    public static final int     MAX_HEADER_LENGTH = 20;

    public static final String  NOT_IMPLEMENTED_MESSAGE = "Not implemented";

    /**
     * Throws once more than TIMEOUT_MILLIS (10 s) have passed since startTime; e.g. with a start
     * at 0, a check at 10001 ms fails, while a check at 10000 ms still yields and lets the caller
     * retry.
     */
    public static void    handleRetry(long startTime) throws IOException
    {
        if (TIMEOUT_MILLIS < (System.currentTimeMillis() - startTime))
        {
            throw new IOException("Timeout processing WebSockets header or payload");
        }
        Thread.yield();
    }
}
