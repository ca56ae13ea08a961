package com.ellefen.util;

import java.lang.reflect.Field;
import java.util.StringTokenizer;

/**
 * This class contains functions that should be in the string class, but are not
 */
public class UtilStringFunctions
{  
  private static String footprint = "$Revision$";

  public static final int TRIM_BOTH  = 0;
  public static final int LEFT_TRIM  = 1;
  public static final int RIGHT_TRIM = 2;
  public static Field StringCharArray = null;
  public static Field StringCharArrayOffset = null;

  static
  {
    try
    {
      // Any failure leaves both fields null, so getCharArray falls back to toCharArray and
      // getCharArrayOffset returns 0.
      if(UtilJDKVersionChecker.getJVMVersion() <= 1.6)
      {
        StringCharArray = java.lang.String.class.getDeclaredField("value");
        StringCharArray.setAccessible(true);
        StringCharArrayOffset = java.lang.String.class.getDeclaredField("offset");
        StringCharArrayOffset.setAccessible(true);
      }
    }
    catch(Exception ex)
    {
      StringCharArray = null;
      StringCharArrayOffset = null;
    }
  }

  public static int searchStringCi ( String source, String token){
    int i, tok_len = token.length();
    boolean match;

    // An empty token returns -1, whereas String.indexOf would return 0. regionMatches returns
    // false wherever the token would run past the end.
    if ( tok_len == 0)
      return -1;
    for ( i=0; i<source.length(); i++)
    {
      match = source.regionMatches(true, i, token, 0, tok_len);
      if ( match)
        return ( i);
    }
    return (-1);
  }

  public static int numWhiteSpaces (String source, int pos)
  {
    int cpos;
    int len = source.length();
    int wspaces = 0;
    char ch;

    // If pos is at or past the end, the result is 0.
    for( cpos=pos; cpos<len; cpos++ )
    {
      ch = source.charAt(cpos);
      /* Stop at the first character Java does not treat as whitespace. */
      if(Character.isWhitespace(ch))
        wspaces++;
      else
        break;
    }
    return wspaces;
  }

  public static String getNextToken ( String line, int pos, char delimiter ){
    int cpos, len;
    String token = null;

    len = line.length();
    for ( cpos = pos; cpos<len; cpos++){
      char ch = line.charAt( cpos );
      // A delimiter at pos returns the delimiter itself as a one-character token. For example,
      // ("a,b", 1, ',') gives ",", ("a,b", 0, ',') gives "a", and a pos at the end gives null.
      if ( ch == delimiter ){
        if ( token == null ){
          char dbuff[];
          dbuff = new char[1];
          dbuff[0] = delimiter;
          token = new String( dbuff );
          return ( token );
        }
        return ( token );
      }
      if ( token == null )
        token = new String();
      token += ch;
    }
    return (token );
  }


  /**
   * replaceStringDelimiters
   * Search the input string for delimiters (usually, in cases where the
   * delimiter is used in the string to represent something else). When 
   * found, output a concatenation of the string upto that point, a quote, 
   * the delimiter, and then a closing quote. Keep looking until the end 
   * of the line is reached.
   * @param line
   * @param delimiters
   * @param outPut
   * @param quote
   */
  public static void replaceStringDelimiters ( String line, String delimiters[], StringBuilder outPut, boolean quote )
  {
    StringBuilder output=null;
    String outPutString = null;

    if ( line != null && delimiters != null ){
      // Tokens split on any character of delimiters[0]. After the i-th token, delimiters[i] is
      // appended. At most delimiters.length tokens are kept: with "a,b,c" and {",", "X"} unquoted,
      // the result is "aXb".
      StringTokenizer st = new StringTokenizer( line,  delimiters[0]);
      for ( int i=1; st.hasMoreTokens() && i<delimiters.length; i++){
        String token = st.nextToken(); 
        int   lastpos;
        if ( output == null )
            output = new StringBuilder(token);
        else
            output.append( token);
        
        // Inserting at the current length is the same as appending.
        lastpos = output.length();
        if ( quote )
          output.insert( lastpos, "'"+delimiters[i]+"'" );
        else
          output.insert( lastpos, delimiters[i]);
      }
      if ( output != null )
        outPutString = output.toString();

      if ( st.hasMoreTokens() )
        outPutString = ( outPutString == null ? "" : outPutString ) + st.nextToken();
    } else {
      outPutString = line;
    }

    /** If there was output returned (modified or not) it needs to be
     *  copied into the user's StringBuilder.
     */
    if ( outPutString != null )
      outPut.append(outPutString);

    return;
  }

  public static boolean isAlphaNumeric(char ch){
    if ( (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') ){
      return ( true );
    }
    return ( false );
  }

  public static int CompareStrings ( String s1, String s2 ) {
    char c1, c2;
    int  len1, len2;
    int  ret = 0;
    
    len1 = s1.length();
    len2 = s2.length();
    for ( int i=0; i<len1 && i<len2; i++){
      c1 = s1.charAt(i);
      c2 = s2.charAt(i);
      if ( ( c1 == c2) )
        continue;
      // The comparison is case-insensitive by upper case and returns only -1, 0 or 1. When one
      // string is a prefix of the other, the shorter one sorts first.
      c1 = Character.toUpperCase(c1);
      c2 = Character.toUpperCase(c2);
      if ( c1 != c2 ){
        ret = c1 - c2;
        if ( ret > 0 )
          return ( 1 );
        else
          return ( -1 );
      }
    }

    if ( len1 == len2 ){
      return ( 0 );
    } else if ( len1 < len2 )
      return ( -1 );
    return ( 1 );
  }

  public static int CompareStringsAlpha ( String s1, String s2 ) {
    char c1, c2;
    char u1, u2;
    boolean c1AlphaNum, c2AlphaNum;
    int  len1, len2;
    
    len1 = s1.length();
    len2 = s2.length();
    for ( int i=0; i<len1 && i<len2; i++){
      c1 = s1.charAt(i);
      c2 = s2.charAt(i);
      if ( ( c1 == c2) )
        continue;
      u1 = Character.toUpperCase(c1);
      u2 = Character.toUpperCase(c2);
      if ( u1 != u2 ){
        // alpha-numeric characters sort after all other characters
        c1AlphaNum = isAlphaNumeric(c1);
        c2AlphaNum = isAlphaNumeric(c2);
        if ( !c1AlphaNum && c2AlphaNum ) {
          return ( -1 );
        } else if ( c1AlphaNum && !c2AlphaNum ) {
          return ( 1 );
        }
        
        // Because alphanumeric characters sort last, "~" vs "a" gives -1 here but 1 from
        // CompareStrings.
        if ( ( u1 - u2 ) > 0 ) {
          return ( 1 );
        } else {
          return ( -1 );
        }
      }
    }

    if ( len1 == len2 ){
      return ( 0 );
    } else if ( len1 < len2 )
      return ( -1 );
    return ( 1 );
  }

  public static String trim(String source, int trimType)
  {
    String rstring = null;
    int    bpos = 0, epos = 0;

    if(source != null)
    {
      if(trimType == TRIM_BOTH)
        rstring = source.trim();
      else
      {
        int endpos = source.length();
        // LEFT_TRIM counts leading Character.isWhitespace characters. RIGHT_TRIM also strips
        // control characters below ' '. Any other trimType leaves bpos and epos at 0, and the
        // source is returned unchanged.
        if(trimType == LEFT_TRIM)
          bpos = numWhiteSpaces(source, bpos, LEFT_TRIM);
        else if(trimType == RIGHT_TRIM)
          epos = endpos - numWhiteSpaces(source, epos, RIGHT_TRIM);

        // An epos of 0 is taken to mean "to the end", except when right-trimming.
        if(epos > 0 || trimType == RIGHT_TRIM)
          rstring = source.substring(bpos, epos);
        else
          rstring = source.substring(bpos);
      }
    }
    return(rstring);
  }

  public static int numWhiteSpaces(String source, int pos, int direction)
  {
    /** Check whether we are searching for white spaces left to right */
    /** or right to left.                                             */
    if(direction == RIGHT_TRIM)
    {
      int cpos;
      int wspaces = 0;
      int len = source.length();
      int last = len - 1;
      char ch;

      // A pos of 0 or less starts from the last character, which is what trim passes. A positive
      // pos scans left from pos.
      cpos = (pos > 0 || len <= 0) ? pos : last;
      for( ; cpos >= 0 && cpos <= last; cpos-- )
      {
        ch = source.charAt(cpos);

        /* Stop at the first character that is neither whitespace nor a */
        /* control character.                                           */
        if(!Character.isWhitespace(ch) && ch >= ' ')
          break;
        else
          wspaces++;
      }
      return(wspaces);
    }
    else
      return(numWhiteSpaces(source, pos));
  }

  private static int find(StringBuilder sb,char ch, int pos) {
    // This is a linear scan from pos; a pos at or past the end returns -1.
    if (pos >= sb.length()) return -1;
    
    boolean foundIt = false;
    while (!foundIt) {
      if (sb.charAt(pos) == ch) {
        return pos;
      } 
      pos += 1;
      if (pos >= sb.length()) {
        foundIt = true;
      }
    }
    return -1;
  }
  
  /**
   * Change any single quotes in string to be 2 consecutive quotes
   * @param s input string
   * @return string result
   */
  public static String turnSingleQuotesIntoConsecutiveSingleQuotes (String s) {
    if (s==null) return null;
    
    String quote = "'";
    
    // first do a check for quickness
    int firstSingleQuoteMet = s.indexOf(quote, 0);
    if (firstSingleQuoteMet == -1) {
      return s;
    }
    
    StringBuilder sb = new StringBuilder(s);    
    while (firstSingleQuoteMet != -1) {
      // The quote is inserted before the one found, and the search then skips both. For example,
      // "it's" becomes "it''s".
      sb.insert(firstSingleQuoteMet, '\'');   // double the quote
      
      firstSingleQuoteMet += 2; // put at next spot
      if (firstSingleQuoteMet< sb.length()) {        
        firstSingleQuoteMet = find(sb, '\'', firstSingleQuoteMet); // find next one 
      } else { // that was the last character
        firstSingleQuoteMet = -1;        
      }
    }
    
    return sb.toString();
  }
  
  /**
   * turnConsecutiveCharactersIntoSingleCharacter
   * @param s - string which may have consecutive characters
   * @param characterToSquash - the character whose consecutive pairs are cut into single characters
   * @return string result
   */
  public static String turnConsecutiveCharactersIntoSingleCharacter(String s, char characterToSquash) {
    if (s==null) return null;
    
    StringBuilder resultSB = new StringBuilder();

    int len = s.length();
    for(int i = 0; i<len; i++) {
      char current = s.charAt(i);      
      resultSB.append(current);
      if ( (current == characterToSquash) ) {
        // check if the next character is one too
        if ((i+1<len) && (s.charAt(i+1) == characterToSquash)) { 
          i += 1; 
        }
      }      
    }
    return resultSB.toString();
  }
  
  public static char [] getCharArray(String s)
  {
    // Try to get reflection access to java.lang.String char array
    if(StringCharArray != null)
    {
      try
      {
        // On this path the String's own array is returned. Writing to it changes the String, and
        // the text starts at getCharArrayOffset(s). The toCharArray fallback is a copy that starts
        // at 0.
        return (char []) StringCharArray.get(s);
      }
      catch(Exception ex)
      {
      }
    }
    // We didn't have a faster method - just do the old way with extra memory allocation
    return s.toCharArray();
  }
  
  public static int getCharArrayOffset(String s)
  {
    // Try to get reflection access to java.lang.String char array offset
    if(StringCharArrayOffset != null)
    {
      try
      {
        return StringCharArrayOffset.getInt(s);
      }
      catch(Exception ex)
      {
      }
    }
    // An offset of 0 matches the toCharArray copy.
    return 0;
  }
  
  // Lookup table mapping integers 0-9 to char values
  // '0', '1', ... '9'
  public static final char[] digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', 
    '9' };
  
  /**
   * Powers of 10 from 10^0 to 10^9
   */
  public static final int[] scaleFactor =
                    { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 
                      1000000000 };

  /**
   * Decode two digit integer to characters
   * Assume up to 99
   */
  public static int appendTwoDigitNumber(char[] chars, int charOffset, int twoDigitValue)
  {
    // Exactly two characters are written, zero-padded: 7 gives "07" and 42 gives "42". Values
    // outside 0..99 index past digits and throw ArrayIndexOutOfBoundsException.
    int value = twoDigitValue;
    int quotient = 0;
    if(value>=10)
    {
      quotient = value/10;
      value = value%10;
    }
    chars[charOffset++] = digits[quotient];
    chars[charOffset++] = digits[value];
    return charOffset;
  }  

  /**
   * Decode integer to characters
   */
  public static int appendNumber(char[] chars, int charOffset, int value, int places)
  {
    // Exactly places characters are written, zero-padded: 42 with 4 places gives "0042". places
    // must be 1..10, and value must be below 10^places for the leading character to be a digit.
    for (int p = places ; p > 0 ; --p)
    {
      int quotient = 0;
      int scale = scaleFactor[p - 1];
      if(value>=scale)
      {
        quotient = value/scale;
        value = value%scale;
      }
      chars[charOffset++] = (char)('0' + quotient);
    }
    return charOffset;  
  }
  
  /**
   * Checks whether the Boolean value is set to True.
   * Different permutations of true:
   *  (true, TRUE, tRue, trUe, truE, t, T, 1)
   *  (yes, YES, yeS, yEs, yES, y, Y)
   *  (on, ON, oN)
   * @param stringValue  String to be tested
   * @return true if the string value is one of the true values
   */
  public static final boolean isTrue(CharSequence stringValue)
  {
      if(stringValue == null || stringValue.length() == 0)
          return false;

      // One-character forms are checked as they are. Longer forms are lowercased and must match
      // exactly, so padded values like " true" make both isTrue and isFalse return false.
      if ((stringValue.length() == 1)) {
          final char c = stringValue.charAt(0);
          return (c == 't' || c == 'y' || c == '1' || c == 'T' || c == 'Y');
      }

      final String s =  stringValue.toString().toLowerCase(); 

      return s.equals("true") || s.equals("yes") || s.equals("on");
  }
  
  /**
   * Checks whether the Boolean value is set to False.
   * Different permutations of false:
   * (false, FALSE, falsE, fAlse, faLse, falSe, f, F, 0)
   * (no, NO, nO, n, N)
   * (off, OFF)
   * @param stringValue  String to be tested
   * @return true if the string value is one of the false values
   */
  public static final boolean isFalse(CharSequence stringValue)
  {
      if(stringValue == null || stringValue.length() == 0)
          return false;

      if ((stringValue.length() == 1)) {
          final char c = stringValue.charAt(0);
          return (c == 'f' || c == 'n' || c == '0' || c == 'F' || c == 'N' );
      }

      final String s =  stringValue.toString().toLowerCase(); 
      
      return s.equals("false") || s.equals("no") || s.equals("off");
  }
  /**
   * Checks whether the String parameter is null or empty or has just spaces/tabs 
   * if so sets the the null value
   *  
   * @param stringValue  String to be tested
   * @return  null value if If the string value is null or empty or has just spaces/tabs,
   * else it returns the string itself
   */
  public static String setNullOnEmpty(String stringValue) {
      if(stringValue == null || stringValue.isEmpty())
          return null;

      // Trimming is done only for the test. A non-blank value is returned with its original
      // padding, so " a " stays " a ".
      final String s =  stringValue.trim();

      if(s.isEmpty()) 
          return null;

      return stringValue;
  }
  
  public static String setEmptyOnNull(String s) {
      return s == null ? "" : s;
  }
}
