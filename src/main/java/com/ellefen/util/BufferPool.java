package com.ellefen.util;

/**
 * The buffer source shared by one thread's message reader and writer (ThreadLocalContext's sink).
 * The readers and writers built on it size their own buffers, so it holds nothing yet.
 */
public class BufferPool
{
}
