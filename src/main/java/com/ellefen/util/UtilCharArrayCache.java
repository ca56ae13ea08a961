/*
 * Pools char arrays by exact length. Lengths below 1024 index a prebuilt array of per-length
 * caches. Longer lengths use a Hashtable keyed by length, and a cache for a length is made only
 * when an array of that length is first returned. The ensure methods trade a caller's array for
 * one of a suitable length.
 */
package com.ellefen.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Hashtable;

public class UtilCharArrayCache
{
	UtilGenericObjectCache<char[]>[] smallerArrays;
	Hashtable<Integer, UtilGenericObjectCache<char[]>> ArrayHash = new Hashtable<Integer, UtilGenericObjectCache<char[]>>();
	
	public static final char[] ZERO_LENGTH_CHAR_ARRAY = new char[0];
	public static final int SMALL_ARRAY_THRESHOLD = 1024;
	
	public UtilCharArrayCache ()
	{
		
		smallerArrays = (UtilGenericObjectCache<char[]>[])Array.newInstance(UtilGenericObjectCache.class, SMALL_ARRAY_THRESHOLD);	
		
		for (int i = 0; i < smallerArrays.length; ++i)
		{
			// Each anonymous creator captures its own copy of the loop index, so smallerArrays[i]
			// creates arrays of length i.
			final int size = i;
			smallerArrays[i] = new UtilGenericObjectCache<char[]>(char[].class, new UtilInstanceCreator<char[]>()
			{
				public char[] createInstance (IUtilCacheableArgs args)
				{
					return new char[size]; 
				}
			});
		}
	}
	
	public char[] getInstance (int length)
	{
		if (length < SMALL_ARRAY_THRESHOLD)
		{
			return smallerArrays[length].getInstance();
		}
		else
		{
			char[] retVal = null;
			if (ArrayHash.containsKey(length))
			{
				retVal = ArrayHash.get(length).getInstance();
			}
			else
			{
				// A long length never returned before gets a fresh array, and no cache is
				// registered for it here.
				retVal = new char[length];
			}
			return retVal;
		}
		
	}
	
	public void putInstance (final char[] array)
	{
		if (array == null) return;
		
		UtilGenericObjectCache<char[]> cache = null;
		final int length = array.length;
		if (length < SMALL_ARRAY_THRESHOLD)
		{
			cache = smallerArrays[length];
		}
		else
		{
			if (ArrayHash.containsKey(length))
			{
				cache = ArrayHash.get(length);
			}
			else
			{
				// caches for large lengths are never removed from the hash
				cache = new UtilGenericObjectCache<char[]>(char[].class, new UtilInstanceCreator<char[]>()
				{
					public char[] createInstance (IUtilCacheableArgs args)
					{
						return new char[length]; 
					}
				});
				ArrayHash.put(length, cache);
			}
		}
		cache.putInstance(array);

	}
	
	public char[] ensureLength (char[] array, int length)
	{
		if (array.length != length)
		{
			// The old array goes back to the pool, so the caller must stop using it. Its contents
			// are not copied into the new array.
			putInstance(array);
			array = getInstance(length);
		}
		return array;
	}

	public char[] getZeroedInstance (int length)
	{
		// putInstance stores arrays without clearing them, so a reused array can hold earlier data
		// until zeroed here.
		return zero(getInstance(length));
	}
	
	public char[] ensureLengthAndZero (char[] array, int length)
	{
		return zero(ensureLength(array, length));
	}

	public char[] ensureLengthAtLeast (char[] array, int length)
	{
		// A longer array is kept as is, e.g. a 2048-char array asked for 100 comes back unchanged.
		if (array.length < length)
		{
			putInstance(array);
			array = getInstance(length);
		}
		return array;
	}

	public char[] ensureLengthAtLeastAndZero (char[] array, int length)
	{
		return zero(ensureLengthAtLeast(array, length));
	}

	
	public static char[] zero (char[] array)
	{
		Arrays.fill(array, (char)0);
		return array;
	}
	
	
}
