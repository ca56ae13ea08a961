/*
 * Finds where a pattern occurs in a byte or char array using the Boyer-Moore bad-character rule.
 * The pattern is compared right to left, and on a mismatch the text position jumps ahead by a
 * table built from the pattern. Each call builds its own skip table, 256 entries for bytes and
 * 65536 for chars, so calls share no state. Both forms return -1 when no match is found.
 */
package com.ellefen.util;

public class UtilBoyerMooreSearchStrategy implements UtilSearchStrategy {
    private static String footprint = "$Revision$";

    public int find(byte[] aText, byte[] aPattern, int from) 
        throws UtilException 
    {
        // to is an inclusive last index, so this form searches to the end of the text.
        return find(aText, aPattern, from, aText.length-1);
    }

    public int find(byte[] aText, byte[] aPattern, int from, int to) 
        throws UtilException 
    {
        int[] skip = new int[256];
        int m;
        int n;
        int i;
        int j;
        int k;

        // n is the last index a match may reach; a pattern that cannot fit fails at once, e.g.
        // text 10, pattern 4, from 7: 7+3 > 9.
        n = aText.length-1;
        if (n>to)
            n = to;
        m = aPattern.length;
        if (from+m-1>n)
            return -1;
        if (m == 0)
            return from; // empty pattern matches at the start position

        initSkipTable(skip, aPattern);
        // i starts under the pattern's last char and moves left with j while chars match.
        i = from + m - 1;
        j = m - 1;

        for_i:
        for (;;) {

            for_j:
            for (;;) {
                if (aText[i] == aPattern[j]) { // succeeded to match the char
                    if (j == 0) {
                        return i; // position of first pattern character in text
                    }
                    i--;
                    j--;
                } else {
                    break for_j; // failed to match the char
                }
            } // for j
            // i moves right by the larger of m-j, which puts it one alignment further, and the
            // skip for the mismatched text char; with m=4, a mismatch at j=3 on a char absent from
            // the pattern gives skip 4, so i grows by 4.
            k = skip[dataToIndex(aText[i])];
            if (( m - j ) > k) {
                i += (m - j);
            } else {
                i += k;
            }
            j = m-1;

            if (i>n)
                return -1;
        } // for i
    }

    public int find(char[] aText, char[] aPattern, int from) 
        throws UtilException 
    {
        int[] skip = new int[65536];
        int m;
        int n;
        int i;
        int j;
        int k;

        // Here n is the array length and the tests use >=, so the whole array is searched.
        n = aText.length;
        m = aPattern.length;
        if (from+m-1>=n)
            return -1;
        if (m == 0)
            return from; // empty pattern matches at the start position

        initSkipTable(skip, aPattern);
        i = from + m - 1;
        j = m - 1;

        for_i:
        for (;;) {

            for_j:
            for (;;) {
                if (aText[i] == aPattern[j]) { // succeeded to match the char
                    if (j == 0) {
                        return i; // position of first pattern character in text
                    }
                    i--;
                    j--;
                } else {
                    break for_j; // failed to match the char
                }
            } // for j
            k = skip[dataToIndex(aText[i])];
            if (( m - j ) > k) {
                i += (m - j);
            } else {
                i += k;
            }
            j = m-1;

            if (i>=n)
                return -1;
        } // for i
    }

    private void initSkipTable(int[] aSkip, byte[] aPattern)
    {
        int i;
        int l;
        int m;

        m = aPattern.length;
        l = aSkip.length;

        for (i=0; i<l; i++) {
            aSkip[i] = m;
        }
        for (i=0; i<m; i++) {
            // Later occurrences overwrite earlier ones, so each char keeps its distance from the
            // pattern's end at its rightmost place; for "abca" 'a' gets 0, 'b' 2, 'c' 1, and
            // others keep 4.
            aSkip[dataToIndex(aPattern[i])] = m - i - 1;
        }
    }

    private void initSkipTable(int[] aSkip, char[] aPattern)
    {
        int i;
        int l;
        int m;

        m = aPattern.length;
        l = aSkip.length;

        for (i=0; i<l; i++) {
            aSkip[i] = m;
        }
        for (i=0; i<m; i++) {
            aSkip[dataToIndex(aPattern[i])] = m - i - 1;
        }
    }

    private int dataToIndex(byte aData)
    {
        // Maps byte values -128..127 onto table indexes 0..255.
        return aData+128; // Works only if minimum is -128
    }

    private int dataToIndex(char aData)
    {
        return aData;
    }
}
