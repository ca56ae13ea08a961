package com.ellefen.util;

/**
 * Byte decoder, uses a table to translate bytes
 */
public class UtilTableDecoder extends UtilDecoder
{
  private char[] m_toClientArray;

  /**
   * Constructor for UtilTableDecoder.
   * @param toClientArray
   */
  public UtilTableDecoder(char[] toClientArray)
  {
    super();
    m_toClientArray = toClientArray;
  }
  
  /* (non-Javadoc)
   * @see com.ellefen.util.UtilDecoder#decode(byte[], int, int, char[], int, int, boolean)
   */
  public int decode(byte[] dbArray, int databaseArrayOffset,
    int databaseArrayLength, char[] javaArray, int javaStringOffset, int javaStringMaxLength, boolean flush)
    throws UtilException
  {
    // If either length is zero, both counts are reset and nothing is written.
    if(databaseArrayLength == 0 || javaStringMaxLength == 0)
    {
      m_charCount = 0;
      m_byteCount = 0;
      return 0;
    }

    int maxStringLength = javaStringMaxLength;
    int inLength = databaseArrayLength;  

    while (inLength > 0 && maxStringLength > 0)
    {
      // The mask turns a signed byte into an index of 0..255, so byte -1 reads entry 255. The
      // table therefore needs 256 entries.
      javaArray[javaStringOffset] = m_toClientArray[dbArray[databaseArrayOffset] & 0xFF];
      ++javaStringOffset;
      ++databaseArrayOffset;
      --maxStringLength;
      --inLength;
    }
    
    // Each byte yields exactly one character, so both counts equal the smaller of the two lengths.
    // The flush flag has no effect because there is no state.
    m_charCount = javaStringMaxLength - maxStringLength;
    m_byteCount = databaseArrayLength - inLength;
    
    return m_charCount;
  }
  
  /* (non-Javadoc)
   * @see com.ellefen.util.UtilDecoder#hasState()
   */
  public boolean hasState()
  {
    return false;
  }

  /* (non-Javadoc)
   * @see com.ellefen.util.UtilDecoder#reset()
   */
  public void reset()
  {
  }
}
