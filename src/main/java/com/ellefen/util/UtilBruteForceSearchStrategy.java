package com.ellefen.util;

/**
 * Tries each start position from `from` onward. Returns the first match index or -1.
 */
public class UtilBruteForceSearchStrategy implements UtilSearchStrategy {
    private static String footprint = "$Revision$";

    public int find(byte[] aText, byte[] aPattern, int from) 
        throws UtilException
    {
        int i; // Current position in text.
        int j = 0; // Current position in pattern.
        
        // A one-element pattern is scanned directly. The general loop below assumes at least two
        // elements.
        if (aPattern.length == 1) { // Special case - find one char only.
            for (i=from ; i < aText.length; i++) {
                if (aText[i] == aPattern[0]) {
                    return i;
                }
            }
            return -1;
        }

        // An empty pattern skips this loop, so the check below returns from.
        for (i = from; j<aPattern.length && i<aText.length; ) { //j==0 before loop.
            for (; (i < aText.length) && (aText[i] != aPattern[j]); ) { //Mismatch: restart the match attempt.
                // After j matched elements, i-(j-1) is one past where the attempt began. With j ==
                // 0 it just steps i forward.
                i -= (j - 1) ;  //Move i to one past the previous match start.
                j = 0;          // Reset j to be on start of pattern.
            } // for
            j++;
            i++;
        } // for
        // Succeeds only when every pattern element matched. i is then one past the match end. A
        // match cut off by the end of the text gives -1.
        if (j == aPattern.length) {
            return i - aPattern.length;
        } else {
            return -1;
        }
    }

    public int find(char[] aText, char[] aPattern, int from) 
        throws UtilException
    {
        int i; // Current position in text.
        int j = 0; // Current position in pattern.
        
        if (aPattern.length == 1) { // Special case - find one char only.
            for (i=from ; i < aText.length; i++) {
                if (aText[i] == aPattern[0]) {
                    return i;
                }
            }
            return -1;
        }

        for (i = from; j<aPattern.length && i<aText.length; ) { //j==0 before loop.
            for (; (i < aText.length) && (aText[i] != aPattern[j]); ) { //Mismatch: restart the match attempt.
                i -= (j - 1) ;  //Move i to one past the previous match start.
                j = 0;          // Reset j to be on start of pattern.
            } // for
            j++;
            i++;
        } // for
        if (j == aPattern.length) {
            return i - aPattern.length;
        } else {
            return -1;
        }
    }
}
