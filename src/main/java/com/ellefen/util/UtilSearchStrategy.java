/*
 * Declares a pattern search over byte or char arrays from a start index, with one method for each
 * element type.
 */
package com.ellefen.util;

/**
 * Finds a pattern in a text. Returns the index of the first match at or after from, or -1.
 */
public interface UtilSearchStrategy
{
    public int find(byte[] aText, byte[] aPattern, int from) throws UtilException;

    public int find(char[] aText, char[] aPattern, int from) throws UtilException;
}
