/*
 * Keeps named byte arrays in a thread-safe in-memory map, each stamped with the time it was
 * stored, and offers file-like access to them. Writers get an output stream that buffers bytes and
 * publishes them under its key only on close. Readers get a stream over the stored array. Exists,
 * remove, rename and last-modified-time work on keys.
 */
package com.ellefen.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UtilMemoryStore
{
    public static final String MEMORY_STORE_PROPERTY_NAME = "__MEMORYSTORE";

    private static class Entry
    {
	private byte[] bits;
	private long timestamp;

	public Entry(byte[] bits)
	{
	    // The caller's array is kept without copying, so later changes to it show through
	    // getAsInputStream.
	    this.bits = bits;
	    this.timestamp = System.currentTimeMillis();
	}
    }

    private ConcurrentHashMap<String, Entry> store = new ConcurrentHashMap<String, Entry>();

    public void addOrReplace(String key, byte[] bits)
    {
	store.put(key, new Entry(bits));
    }

    public InputStream getAsInputStream(String key) throws IOException
    {
	Entry entry = store.get(key);
	if (entry == null)
	    throw new FileNotFoundException(key);
	return new ByteArrayInputStream(entry.bits);
    }

    public OutputStream getAsOutputStream(String key) throws IOException
    {
	// Nothing is stored until close; before that, exists(key) still reflects the previous entry,
	// if any.
	return new NamedByteArrayOutputStream(this, key);
    }

    // stores the written bytes in the memory store under its key when closed
    private static class NamedByteArrayOutputStream extends ByteArrayOutputStream
    {
	private final Map<String, Entry> store;
	private final String key;

	private NamedByteArrayOutputStream(UtilMemoryStore streamManager, String key)
	{
	    this.store = streamManager.store;
	    this.key = key;
	}

	@Override
	public void close() throws IOException
	{
	    // toByteArray copies the buffer. Closing again stores another copy with a new timestamp.
	    store.put(key, new Entry(toByteArray()));
	    super.close();
	}
    }

    public boolean exists(String key)
    {
	return store.containsKey(key);
    }

    public boolean remove(String key)
    {
	return store.remove(key) != null;
    }

    public void rename(String oldKey, String newKey)
    {
	// Get, remove and put are three separate map operations, not one atomic step. A missing oldKey
	// does nothing, and an existing newKey is overwritten.
	Entry entry = store.get(oldKey);

	if (entry != null)
	{
	    store.remove(oldKey);
	    store.put(newKey, entry);
	}
    }

    public long getLastModifiedTime(String key)
    {
	Entry entry = store.get(key);
	// Returns 0 for an unknown key; otherwise milliseconds since the epoch at the time the entry
	// was stored.
	return entry == null ? 0 : entry.timestamp;
    }
}
