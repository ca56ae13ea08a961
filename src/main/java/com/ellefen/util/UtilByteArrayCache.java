/*
 * Pools byte arrays by length so callers can reuse buffers instead of allocating new ones. Each
 * length is routed to one of three fixed tables of per-size caches built in the constructor: exact
 * sizes below 1024, powers of two up to 256, and multiples of 256 up to 256 KB. Any other length
 * gets a cache in a hashtable the first time such an array is handed back. getInstance and
 * putInstance apply the same routing, and the ensure* helpers combine a release and a fetch,
 * optionally with a copy or a zero-fill. Fetched arrays keep whatever bytes they last held unless
 * a zeroing variant is used.
 */
package com.ellefen.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Hashtable;

public class UtilByteArrayCache {
	
    /**
     * Lengths below this value each have an exact-size cache, but powers of two up to 256 are
     * caught by the small range table first.
     */
    public static final int SMALL_EXACT_LIMIT = 1024;
    /**
     * Shared result for a zero-byte request; putInstance drops empty arrays, so this one never
     * enters a cache.
     */
    public static final byte[] ZERO_LENGTH_BYTE_ARRAY = new byte[0];
    
    private static final int SMALL_RANGE_LIMIT = 256;
    private static final int SMALL_RANGE_COUNT = 8;
    /**
     * Together with the count below this gives 1024 multiples of 256, the last being 256 KB; the
     * fill loop starts at the second multiple, 512.
     */
    private static final int LARGE_RANGE_LIMIT = 256 * 1024;
    private static final int LARGE_RANGE_COUNT = 1024;

    UtilGenericObjectCache<byte[]>[] smallExactArrays;
    UtilGenericObjectCache<byte[]>[] smallRangeArrays;
    UtilGenericObjectCache<byte[]>[] largeRangeArrays;

    /**
     * Caches for lengths that fit no fixed table, keyed by length and added lazily by putInstance.
     */
    Hashtable<Integer, UtilGenericObjectCache<byte[]>> ArrayHash = new Hashtable<Integer, UtilGenericObjectCache<byte[]>>();

    public UtilByteArrayCache() {
        // Array.newInstance is needed because a generic array cannot be created with new; each
        // table is indexed directly by array length, so the range tables are sized one past their
        // limit and are mostly null.
        smallExactArrays = (UtilGenericObjectCache<byte[]>[]) Array.newInstance(UtilGenericObjectCache.class, SMALL_EXACT_LIMIT);
        smallRangeArrays = (UtilGenericObjectCache<byte[]>[]) Array.newInstance(UtilGenericObjectCache.class, SMALL_RANGE_LIMIT + 1);
        largeRangeArrays = (UtilGenericObjectCache<byte[]>[]) Array.newInstance(UtilGenericObjectCache.class, LARGE_RANGE_LIMIT + 1);
        fillInRangeArrays();
    }

    private void fillInRangeArrays() {
        for (int i = 0; i < smallExactArrays.length; i++) {
            final int size = i;
            smallExactArrays[i] =
                new UtilGenericObjectCache<byte[]>(
                    byte[].class,
                    new UtilInstanceCreator<byte[]>() {
                        public byte[] createInstance(IUtilCacheableArgs args) {
                            return new byte[size];
                        }
                    });
        }
        for (int i = 0; i <= SMALL_RANGE_COUNT; i++) {
            // i runs from 0 to 8, giving caches for 1, 2, 4 ... 256 bytes, each stored at the
            // index equal to its size.
            final int size = 1 << i;
            smallRangeArrays[size] =
                new UtilGenericObjectCache<byte[]>(
                    byte[].class,
                    new UtilInstanceCreator<byte[]>() {
                        public byte[] createInstance(IUtilCacheableArgs args) {
                            return new byte[size];
                        }
                    });
        }
        for (int i = 2; i <= LARGE_RANGE_COUNT; i++) {
            // Sizes 512, 768 ... 262144; indices between multiples stay null and fall through in
            // the lookups.
            final int size = i * SMALL_RANGE_LIMIT;
            largeRangeArrays[size] =
                new UtilGenericObjectCache<byte[]>(
                    byte[].class,
                    new UtilInstanceCreator<byte[]>() {
                        public byte[] createInstance(IUtilCacheableArgs args) {
                            return new byte[size];
                        }
                    });
        }
    }

    /**
     * @param size
     * @return array from the cache, which contains garbage
     */
    public byte[] getInstance(int size) {
        // size must not be negative, since a negative value would index the small range table and
        // throw.
        if (size == 0) {
            return ZERO_LENGTH_BYTE_ARRAY;
        }
        if ((size <= SMALL_RANGE_LIMIT) && (smallRangeArrays[size] != null)) {
            return smallRangeArrays[size].getInstance();
        }
        // Reached by sizes below 1024 other than 1, 2, 4 ... 256, for example 100 or 512.
        if (size < SMALL_EXACT_LIMIT) {
            return smallExactArrays[size].getInstance();
        }
        if ((size <= LARGE_RANGE_LIMIT) && (largeRangeArrays[size] != null)) {
            return largeRangeArrays[size].getInstance();
        }
        // Only lengths already passed to putInstance have an entry here; otherwise a fresh array
        // is allocated, and it is pooled once it is returned.
        if (ArrayHash.containsKey(size)) {
            return ArrayHash.get(size).getInstance();
        }
        return new byte[size];
    }

    /**
     * Routes by length in the same order as getInstance, so an array goes back to the cache that
     * would supply that length; null and empty arrays are dropped.
     */
    public void putInstance(byte[] array) {
        if (array == null || array.length == 0) {
            return;
        }
        UtilGenericObjectCache<byte[]> cache = null;
        final int length = array.length;
        if ((length <= SMALL_RANGE_LIMIT) && smallRangeArrays[length] != null) {
            cache = smallRangeArrays[length];
        } else if (length < SMALL_EXACT_LIMIT) {
            cache = smallExactArrays[length];
        } else if (length <= LARGE_RANGE_LIMIT && largeRangeArrays[length] != null) {
            cache = largeRangeArrays[length];
        } else {
            if (ArrayHash.containsKey(length)) {
                cache = ArrayHash.get(length);
            } else {
                // not one of the size sets. Create entry in Hash
                cache =
                    new UtilGenericObjectCache<byte[]>(
                        byte[].class,
                        new UtilInstanceCreator<byte[]>() {
                            public byte[] createInstance(IUtilCacheableArgs args) {
                                // Captures the length so this cache creates arrays of the same
                                // size.
                                return new byte[length];
                            }
                        });
                ArrayHash.put(length, cache);
            }
        }
        
        cache.putInstance(array);
    }

    public byte[] ensureLength(byte[] bytes, int length) {
        // When the length differs, the contents are not kept: the old array is released first and
        // the replacement holds arbitrary bytes.
        if (bytes.length == length) {
            return bytes;
        } else {
            putInstance(bytes);
            return getInstance(length);
        }
    }

    /**
     * @param size
     * @return array from the cache, filled with zeros
     */
    public byte[] getZeroedInstance(int size) {
        byte[] result = getInstance(size);
        return zero(result);
    }

    
    public byte[] ensureLengthAndZero(byte[] bytes, int length) {
        return zero(ensureLength(bytes, length));
    }

    public byte[] ensureLengthAndCopy(byte[] oldArray, int desiredLength) {
        if (oldArray.length == desiredLength) {
            return oldArray;
        } else {
            // The new array is fetched and filled before the old one is released, so the old bytes
            // are read before it can be reused; going from 10 bytes to 4 keeps the first 4.
            byte[] newArray = getInstance(desiredLength);
            System.arraycopy(oldArray, 0, newArray, 0, Math.min(oldArray.length, desiredLength));
            putInstance(oldArray);
            return newArray;
        }
    }

    /**
     * Returns the array unchanged if it is long enough; otherwise returns a rounded-up array
     * without copying the old contents.
     */
    public byte[] ensureLengthAtLeast(byte[] oldArray, int desiredLength) {
        if (oldArray.length >= desiredLength) {
            return oldArray;
        } else if (desiredLength <= 256) {
            // Round up to the next power of two
            int len = desiredLength;

                  // Decrementing and then smearing the high bit downward rounds up to a power of
                  // two: 100 becomes 99, then 127, then 128, while 64 stays 64. Shifts of 1, 2 and
                  // 4 cover the eight bits needed for values up to 256.
                  len--;
                  len |= (len >>  1);
                  len |= (len >>  2);
                  len |= (len >>  4);
                  len++;
            return smallRangeArrays[len].getInstance();
        } else if (desiredLength < 256 * 1024) {
            // Round up to the next multiple of 256
            desiredLength += 255;
            // Adding 255 and then clearing the low eight bits rounds up to a multiple of 256: 300
            // becomes 555, then 512.
            desiredLength &= ~255;
            return largeRangeArrays[desiredLength].getInstance();
        } else {
            // Beyond the range tables, the old array is handed back before a replacement of
            // exactly desiredLength is fetched.
            putInstance(oldArray);
            oldArray = getInstance(desiredLength);
            return oldArray;
        }
    }

    public byte[] ensureLengthAtLeastAndCopy(byte[] oldArray, int desiredLength) {
        if (oldArray.length >= desiredLength) {
            return oldArray;
        } else {
            byte[] newArray;
            if (desiredLength <= 256) {
            	
                // Round up to the next power of two
                int len = desiredLength;

                      len--;
                      len |= (len >>  1);
                      len |= (len >>  2);
                      len |= (len >>  4);
                      len++;
                	newArray = smallRangeArrays[len].getInstance();
            } else if (desiredLength <= 256 * 1024) {
                // Round up to the next multiple of 256
                desiredLength += 255;
                desiredLength &= ~255;
                newArray = largeRangeArrays[desiredLength].getInstance();
            } else {
                newArray = getInstance(desiredLength);
            }
            // Only oldArray.length bytes are copied, so the tail of the larger array keeps
            // arbitrary bytes.
            System.arraycopy(oldArray, 0, newArray, 0, oldArray.length);
            putInstance(oldArray);
            return newArray;
        }
    }

    public byte[] ensureLengthAtLeastAndZero(byte[] bytes, int length) {
        return zero(ensureLengthAtLeast(bytes, length));
    }

    /**
     * Zeroes the array in place and returns it for chaining; a null argument throws.
     */
    public static byte[] zero(byte[] bytes) {
        Arrays.fill(bytes, (byte) 0);
        return bytes;
    }
}
