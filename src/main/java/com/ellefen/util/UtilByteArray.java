package com.ellefen.util;

import java.util.Arrays;

/**
 * This class handle all the manipulations of byte[].
 */

public class UtilByteArray {
	private static String footprint = "$Revision$";
	
	/**
	 * Empty constructor -- has private access level
	 */	
	private UtilByteArray() 
	{
	}
	
	/**
	 * Allocates a byte array of the given size and
	 * sets all its elements to zero (0).
	 * @param size the size of the new array
	 * @return the zeroed byte array, or null if size <= 0
	 */
	public static byte [] allocate( int size) {
		return allocate( size, 0);
	}
	
	/**
	 * Allocates a byte array of the given size and
	 * sets all its elements to the given value.
	 * @param size the size of the new array
	 * @param value the value for the new array's elements
	 * @return the new array filled with the given value, or null if size <= 0
	 */
	public static byte [] allocate( int size, int value) {
		// Zero or negative sizes give null, not an empty array.
		if( size <= 0) {
			return null;
		}
		
		byte [] newByteArray = new byte [size];
		// Only the low 8 bits of value are kept: 0x1FF fills with (byte) 0xFF, that is -1.
		fill( newByteArray, value);
		
		return newByteArray;
	}
	
	/**
	 * Creates a duplicate of the given byte array.
	 * @param bytes the byte array to be duplicated.
	 * @return a duplicate of bytes.
	 * Returns null if bytes is null.
	 */
	public static byte [] duplicate( byte [] bytes) 
	{
		if( bytes == null) 
		{
			return null;
		}
		
		byte [] duplicate = new byte [bytes.length];
		System.arraycopy( bytes, 0, duplicate, 0, bytes.length);
		
		return duplicate;
	}
	
	/**
	 * Creates a duplicate of the given byte array
	 * with the given length.
	 * @param bytes the byte array to be duplicated.
	 * @param length the desired length of the new byte array
	 * @return a duplicate of bytes.
	 * Returns bytes itself if bytes is null or length is negative.
	 */
	public static byte [] duplicate( byte [] bytes, int length) 
	{
		// Null or a negative length returns the argument itself, not a copy. A longer length pads
		// with zeros: 3 bytes and length 5 give the 3 bytes followed by 2 zeros.
		if ((bytes == null) || (length < 0))
		{
			return bytes;
		}
		
		byte [] duplicate = new byte [length];
		System.arraycopy( bytes, 0, duplicate, 0, Math.min( bytes.length, length));
		
		return duplicate;
	}
	
	/**
	 * Creates a duplicate of the given area of the given byte array
	 * with the given length. 
	 * 
	 * @param bytes the byte array to be duplicated.
	 * @param start the index at which the duplicate area starts in bytes.
	 * @param length the desired length for the duplicated area.
	 * @return a duplicate of the given area of bytes.
	 * Returns null if bytes is null or the area is invalid.
	 */
	
	public static byte [] duplicate( byte [] bytes, int start, int length) {
		// Comparing length with bytes.length - start avoids overflowing start + length. A zero
		// length at start == bytes.length yields an empty array.
		if( bytes == null || start < 0 || length < 0 || length > bytes.length - start) {
			return null;
		}
		
		byte [] duplicate = new byte [length];
		System.arraycopy( bytes, start, duplicate, 0, length);
		
		return duplicate;
	}
	
	/**
	 * Concatenates the given byte arrays in the following order: 
	 * bytes1, bytes2.
	 * @param bytes1 first byte array
	 * @param bytes2 second byte array
	 * @return the concatenated array
	 */
	public static byte [] concatenate( byte [] bytes1, byte [] bytes2) {
		// A null argument returns the other array itself, not a copy. Both null give null.
		if( bytes1 == null) {
			return bytes2;
		}
	
		if( bytes2 == null) {
			return bytes1;
		}
		
		byte [] temp = new byte [bytes1.length + bytes2.length];
		
		System.arraycopy( bytes1, 0, temp, 0, bytes1.length);
		System.arraycopy( bytes2, 0, temp, bytes1.length, bytes2.length);
		
		return temp;
	}

	/**
	 * Fills up a byte array with a given value.
	 * @param bytes the byte array to be filled.
	 * @param value the value to fill bytes with.
	 */
	public static void fill( byte [] bytes, int value) {
		if( bytes == null) {
			return;
		}
		
		Arrays.fill( bytes, (byte) value);
	}

	/**
	 * Fills up the given area of a byte array with a given value.
	 * @param bytes the byte array to be filled.
	 * @param start the index at which the area to be filled starts.
	 * @param value the value to fill the given area of bytes with.
	 */
	public static void fill( byte [] bytes, int start, int value) {
		// start equal to bytes.length is accepted and fills nothing.
		if ((bytes == null) || (start < 0) || (start > bytes.length))
		{
			return;
		}
		
		Arrays.fill( bytes, start, bytes.length, (byte) value);
	}

	/**
	 * Fills up the given area of a byte array with a given value.
	 * @param bytes the byte array to be filled.
	 * @param start the index at which the area to be filled starts.
	 * @param length the length of the area to be filled.
	 * @param value the value to fill the given area of bytes with.
	 */
	public static void fill( byte [] bytes, int start, int length, int value) {
		if ((bytes == null) || (start < 0) || (length < 0) || (start + length > bytes.length) )
		{
			return;
		}
	
		Arrays.fill( bytes, start, start + length, (byte) value);
	}
	
	/**
	 * Reverses the order of the elements in the given byte array.
	 * @param bytes the byte array to be reversed
	 */
	public static void reverse( byte [] bytes) {
		int index1 = 0;
		// A null array throws NullPointerException. The loop swaps length / 2 pairs, so for 5
		// elements 2 pairs swap and the middle one stays.
		int index2 = bytes.length - 1;
		while( index1 < bytes.length / 2) {
			byte temp = bytes [index1];
			bytes [index1] = bytes [index2];
			bytes [index2] = temp;
			index1++;
			index2--;
		}
	}
	
}
