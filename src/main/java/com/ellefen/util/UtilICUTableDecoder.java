package com.ellefen.util;

/**
 * Table decoder for single- and double-byte charsets. A null secondary row marks a single-byte
 * value; otherwise the row, indexed by the next byte, gives the character. A lead byte may be
 * carried across calls.
 */
public class UtilICUTableDecoder extends UtilDecoder
{
  
  private int[] m_primaryCharsetToUnicodeMapping = null;
  private int[][] m_secondaryCharsetToUnicodeMapping = null;
  private int m_leftOverByte = 0;
  private boolean m_haveLeftOverByte = false;

  private char replacementChar = '?';

  private boolean isCp300 = false;

  public UtilICUTableDecoder(int[] primaryCharsetToUnicodeMapping,int[][] secondaryCharsetToUnicodeMapping, char substitutionChar, boolean isCp300Flag)
  {
    m_primaryCharsetToUnicodeMapping = primaryCharsetToUnicodeMapping;
    m_secondaryCharsetToUnicodeMapping = secondaryCharsetToUnicodeMapping;
    replacementChar = substitutionChar;
    isCp300 = isCp300Flag;
  }

  public int decode(byte[] srcBuff,int srcOffset,int srcLen,char[] destBuff,int destOffset,int destLen, boolean flush) throws UtilException
  {
    // There is nothing to decode when there is no input or no output room. A pending lead byte
    // at flush throws only when exceptions are enabled; otherwise
    // reset drops it.
    if (srcLen == 0 || destLen == 0) {
      if (flush) {
        if (m_haveLeftOverByte && UtilTransliterator.allowExceptionForInvalidEncodedData) {
          throw UtilException.createTransliterationFailedException("Destination buffer too small or partial character encountered!");
        }
        this.reset();
      }
      m_charCount = 0;
      m_byteCount = 0;
      return 0;
    }

    int numBytesLeft = srcLen;
    int numCharsLeft = destLen;
    //Do we have any left over bytes?
    if (m_haveLeftOverByte) {
      if (m_leftOverByte < 0) { // cp300 trailing byte of a single-byte value from the prior call
        ++srcOffset;
        --numBytesLeft;
      }
      else {
        //decode the left over byte and the next byte.
        destBuff[destOffset++] = (char)m_secondaryCharsetToUnicodeMapping[m_leftOverByte][srcBuff[srcOffset++]&0xff];
        --numCharsLeft;
        --numBytesLeft;
      }
      m_haveLeftOverByte = false;
    }
    while (numBytesLeft > 0 && numCharsLeft > 0) {
      int index = srcBuff[srcOffset]&0xff;
      //Do we have a two byte value?
      if (m_secondaryCharsetToUnicodeMapping[index]==null) {
        destBuff[destOffset++] = (char)m_primaryCharsetToUnicodeMapping[index];
        --numCharsLeft;
        --numBytesLeft;
        ++srcOffset;
        // In cp300 every single-byte value is followed by a trailing byte, and that byte is
        // skipped without being looked at.
        if (isCp300) { // cp300 has a trailing 0 byte so it always treated like a 0 lead byte with double byte encoding
          if (numBytesLeft > 0) {
            ++srcOffset;
            --numBytesLeft;
          }
          else if (!flush) {
            m_leftOverByte = -1;
            m_haveLeftOverByte = true;
          }
        }
      }
      else {
        //Check to see if we have a left over byte
        if (numBytesLeft == 1) { // if we have a two byte encoding and only one byte left
          if (flush) {
            if (UtilTransliterator.allowExceptionForInvalidEncodedData) {
              throw UtilException.createTransliterationFailedException("invalid encoded data");
            }
            destBuff[destOffset++] = replacementChar;
            --numBytesLeft;
            --numCharsLeft;
            m_haveLeftOverByte = false;
          }
          else {
            // The lead byte counts as consumed, so the caller must not pass it again.
            m_leftOverByte = index;
            m_haveLeftOverByte = true;
            numBytesLeft = 0;
          }
          break;
        }
        else {
          destBuff[destOffset++] = (char)m_secondaryCharsetToUnicodeMapping[index][srcBuff[srcOffset+1]&0xff];
          srcOffset+=2;
          numBytesLeft -= 2;
          --numCharsLeft;
        }
      }
    }
    // For example, 5 input bytes with one lead byte held back give m_byteCount 5, and m_charCount
    // 2 when the other four form two pairs.
    m_charCount = destLen - numCharsLeft;
    m_byteCount = srcLen - numBytesLeft;
    return m_charCount;
  }

  public boolean hasState()
  {
    // True while a lead byte awaits its trail byte, or a cp300 trailing byte is still to be skipped.
    return m_haveLeftOverByte;
  }

  public void reset()
  {
    m_haveLeftOverByte = false;
  }

}
