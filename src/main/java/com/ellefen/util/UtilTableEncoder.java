/*
 * Encodes chars to bytes one for one. Chars 0 to 255 index m_toServerArray directly. Any other
 * char is looked up in a sorted char table whose parallel byte table gives its code, or it gets
 * m_encodedUndefinedCharacter. encode stops when either the input or the output room runs out and
 * records both counts.
 */
package com.ellefen.util;

import java.util.Arrays;

/**
 * Uses translation array to encode stuff
 */
public class UtilTableEncoder extends UtilEncoder
{
  private byte[] m_toServerArray;
  private byte[] m_unicodeBytes;
  /**
   * Must be sorted ascending and line up index for index with m_unicodeBytes for the binary search
   * to work.
   */
  private char[] m_unicodeChars;
  private byte   m_encodedUndefinedCharacter;

  /**
   * Constructor for UtilTableEncoder.
   * @param toServerArray
   */
  public UtilTableEncoder(byte[] toServerArray, byte[] unicodeBytes, char[] unicodeChars, byte encodedUndefinedCharacter)
  {
    super();
    m_toServerArray = toServerArray;
    m_unicodeBytes = unicodeBytes;
    m_unicodeChars = unicodeChars;
    m_encodedUndefinedCharacter = encodedUndefinedCharacter;
  }

  /* (non-Javadoc)
   * @see com.ellefen.util.UtilEncoder#encode(char[], int, int, byte[], int, int, boolean)
   */
  public int encode(char[] chars, int charOffset, int charCount, byte[] dbArray, int dbOffset,
    int dbMaxLength, boolean flush) throws UtilException
  {

    if(charCount == 0 || dbMaxLength == 0)
    {
      m_byteCount = 0;
      m_charCount = 0;
      return 0;
    }

    int maxStringLength = dbMaxLength;
    int inLength = charCount;

    while (inLength > 0 && maxStringLength > 0)
    {
      char c = chars[charOffset++];
      // Example: 0x00E9 has a zero high byte and uses m_toServerArray[233]; 0x20AC does not, so it
      // goes to mapUnicodeChar.
      if((c & 0xFF00)==0)
        dbArray[dbOffset++] = m_toServerArray[c];
      else
        dbArray[dbOffset++] = mapUnicodeChar(c);
      --maxStringLength;
      --inLength;
    }

    // Each char yields one byte, so both counts are equal; e.g. 10 chars into room for 4 bytes
    // gives 4 and 4.
    m_charCount = charCount - inLength;
    m_byteCount = dbMaxLength - maxStringLength;

    return m_byteCount;
  }


  /* (non-Javadoc)
   * @see com.ellefen.util.UtilEncoder#hasState()
   */
  public boolean hasState()
  {
    return false;
  }

  /* (non-Javadoc)
   * @see com.ellefen.util.UtilEncoder#reset()
   */
  public void reset()
  {
  }

  private byte mapUnicodeChar(char c)
  {
    // A negative index means the char is not in the table.
    int i = Arrays.binarySearch(m_unicodeChars, c);
    if(i >= 0)
      return m_unicodeBytes[i];
    else
      return m_encodedUndefinedCharacter;
  }
}
