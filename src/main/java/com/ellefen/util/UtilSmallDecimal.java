/*
 * Holds a decimal number as a long unscaled value plus a count of digits after the point, so the
 * value is mValue / 10^mScale. It can be built from a long, from two ints, or from little-endian
 * bytes. The bytes are read either as an unsigned magnitude with a separate sign or as two's
 * complement. It converts back to a double, a long, a decimal string or eight big-endian bytes,
 * with power-of-ten tables driving the scaling and a zero table padding short strings.
 */
package com.ellefen.util;

/**
 * A decimal value held as a long with a scale
 * 
 *
 */

public class UtilSmallDecimal
{
  static String footprint = "$Revision$";

  /**
   * Unscaled value; with mScale 2, an mValue of 12345 means 123.45.
   */
  long mValue;
  int  mScale;

  /**
   * Twenty '0' characters that toString uses to left-pad values having fewer digits than the
   * scale.
   */
  private static final char Zeroes[] =
  {
    '0', '0', '0', '0', '0', '0', '0', '0', '0', '0',
    '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'
  };

  /**
   * Holds 10^0 to 10^20 as doubles, indexed by scale in doubleValue; a scale outside 0..20 makes
   * the lookup throw ArrayIndexOutOfBoundsException.
   */
  private static final double Scale[] =
  {
    1d, 10d, 100d, 1000d, 10000d, 100000d, 1000000d, 10000000d, 100000000d, 1000000000d,
    10000000000d, 100000000000d, 1000000000000d, 10000000000000d, 100000000000000d, 1000000000000000d,
    10000000000000000d, 100000000000000000d, 1000000000000000000d, 10000000000000000000d, 100000000000000000000d
  };

  /**
   * Holds 10^0 to 10^18 as longs, the largest powers a long can hold; longValue guards indexes
   * above 18.
   */
  private static final long ScaleL[] =
  {
    1L, 10L, 100L, 1000L, 10000L, 100000L, 1000000L, 10000000L, 100000000L, 1000000000L,
    10000000000L, 100000000000L, 1000000000000L, 10000000000000L, 100000000000000L, 1000000000000000L,
    10000000000000000L, 100000000000000000L, 1000000000000000000L
  };
  
  private static final boolean Debug = false;

  public UtilSmallDecimal(long theValue, int theScale)
  {
    mValue = theValue;
    mScale = theScale;
  }

  public UtilSmallDecimal(int theHighInt, int theLowInt, int theScale)
  {
    // Masking the low int stops its sign from spreading into the high half: high 1 and low -1 give
    // 0x1FFFFFFFF, which is 8589934591.
    mValue = ((long)theHighInt << 32) | (theLowInt & 0xFFFFFFFFL);
    mScale = theScale;
  }

  public UtilSmallDecimal(byte[] theValue, int theSign, int theScale)
  {
    init(theValue, theSign, theScale);
  }

  public UtilSmallDecimal(byte[] theValue, int theScale)
  {
    init(theValue, theScale);
  }

  /**
   * Reads an unsigned little-endian magnitude and applies the given sign.
   *
   */

  public void init(byte[] theValue, int theSign, int theScale)
  {
    // Bytes are little-endian, only the first eight are read, and an empty array yields zero.
    // Every byte is masked, so the result is an unsigned magnitude, except that with eight bytes a
    // set top bit lands in the long's sign bit.
    int aLen = theValue.length;
    if (aLen >= 8)
    {
      mValue =
        (theValue[0] & 0xFF) |
        ((theValue[1] << 8) & 0xFF00) |
        ((theValue[2] << 16) & 0xFF0000) |
        ((theValue[3] << 24) & 0xFF000000L) |
        (((long)theValue[4] << 32) & 0xFF00000000L) |
        (((long)theValue[5] << 40) & 0xFF0000000000L) |
        (((long)theValue[6] << 48) & 0xFF000000000000L) |
        (((long)theValue[7] << 56) & 0xFF00000000000000L);
    }
    else if (aLen == 7)
    {
      mValue =
        (theValue[0] & 0xFF) |
        ((theValue[1] << 8) & 0xFF00) |
        ((theValue[2] << 16) & 0xFF0000) |
        ((theValue[3] << 24) & 0xFF000000L) |
        (((long)theValue[4] << 32) & 0xFF00000000L) |
        (((long)theValue[5] << 40) & 0xFF0000000000L) |
        (((long)theValue[6] << 48) & 0xFF000000000000L);
    }
    else if (aLen == 6)
    {
      mValue =
        (theValue[0] & 0xFF) |
        ((theValue[1] << 8) & 0xFF00) |
        ((theValue[2] << 16) & 0xFF0000) |
        ((theValue[3] << 24) & 0xFF000000L) |
        (((long)theValue[4] << 32) & 0xFF00000000L) |
        (((long)theValue[5] << 40) & 0xFF0000000000L);
    }
    else if (aLen == 5)
    {
      mValue =
        (theValue[0] & 0xFF) |
        ((theValue[1] << 8) & 0xFF00) |
        ((theValue[2] << 16) & 0xFF0000) |
        ((theValue[3] << 24) & 0xFF000000L) |
        (((long)theValue[4] << 32) & 0xFF00000000L);
    }
    else if (aLen == 4)
    {
      mValue =
        (theValue[0] & 0xFF) |
        ((theValue[1] << 8) & 0xFF00) |
        ((theValue[2] << 16) & 0xFF0000) |
        ((theValue[3] << 24) & 0xFF000000L);
    }
    else if (aLen == 3)
    {
      mValue = (theValue[0] & 0xFF) | ((theValue[1] << 8) & 0xFF00) | ((theValue[2] << 16) & 0xFF0000);
    }
    else if (aLen == 2)
    {
      mValue = (theValue[0] & 0xFF) | ((theValue[1] << 8) & 0xFF00);
    }
    else if (aLen == 1)
    {
      mValue = theValue[0] & 0xFF;
    }
    else
    {
      mValue = 0L;
    }

    // The sign comes only from theSign: a value below zero negates the magnitude, and zero or a
    // positive value keeps it.
    if (theSign < 0)
      mValue = -mValue;

    mScale = theScale;
  }

  private void init(byte[] theValue, int theScale)
  {
    // Two's-complement variant: the highest byte read is left unmasked, so its sign extends
    // through the long. A single byte 0xFF gives -1 here but 255 in the signed-magnitude init.
    int aLen = theValue.length;
    if (aLen >= 8)
    {
      mValue =
        (theValue[0] & 0xFF) |
        ((theValue[1] << 8) & 0xFF00) |
        ((theValue[2] << 16) & 0xFF0000) |
        ((theValue[3] << 24) & 0xFF000000L) |
        (((long)theValue[4] << 32) & 0xFF00000000L) |
        (((long)theValue[5] << 40) & 0xFF0000000000L) |
        (((long)theValue[6] << 48) & 0xFF000000000000L) |
        (((long)theValue[7] << 56));
    }
    else if (aLen == 7)
    {
      mValue =
        (theValue[0] & 0xFF) |
        ((theValue[1] << 8) & 0xFF00) |
        ((theValue[2] << 16) & 0xFF0000) |
        ((theValue[3] << 24) & 0xFF000000L) |
        (((long)theValue[4] << 32) & 0xFF00000000L) |
        (((long)theValue[5] << 40) & 0xFF0000000000L) |
        (((long)theValue[6] << 48));
    }
    else if (aLen == 6)
    {
      mValue =
        (theValue[0] & 0xFF) |
        ((theValue[1] << 8) & 0xFF00) |
        ((theValue[2] << 16) & 0xFF0000) |
        ((theValue[3] << 24) & 0xFF000000L) |
        (((long)theValue[4] << 32) & 0xFF00000000L) |
        (((long)theValue[5] << 40));
    }
    else if (aLen == 5)
    {
      mValue =
        (theValue[0] & 0xFF) |
        ((theValue[1] << 8) & 0xFF00) |
        ((theValue[2] << 16) & 0xFF0000) |
        ((theValue[3] << 24) & 0xFF000000L) |
        (((long)theValue[4] << 32));
    }
    else if (aLen == 4)
    {
      mValue =
        (theValue[0] & 0xFF) |
        ((theValue[1] << 8) & 0xFF00) |
        ((theValue[2] << 16) & 0xFF0000) |
        ((theValue[3] << 24));
    }
    else if (aLen == 3)
    {
      mValue = (theValue[0] & 0xFF) | ((theValue[1] << 8) & 0xFF00) | ((theValue[2] << 16));
    }
    else if (aLen == 2)
    {
      mValue = (theValue[0] & 0xFF) | ((theValue[1] << 8));
    }
    else if (aLen == 1)
    {
      mValue = theValue[0];
    }
    else
    {
      mValue = 0L;
    }

    mScale = theScale;
  }

  /**
   * Re-initialize this value from a byte array
   *
   */

  public void setDecimal(byte[] theValue, int theSign, int theScale)
  {
    init(theValue, theSign, theScale);
  }

  public void setDecimal(byte[] theValue, int theScale)
  {
    init(theValue, theScale);
  }

  /**
   * Returns the double representation of this value.
   *
   */

  public double doubleValue()
  {
    // Dividing by the double power keeps the fraction: mValue 12345 with scale 2 gives 123.45.
    return mValue / Scale[mScale];
  }

  /**
   * Returns the long representation of this value.
   */

  public long longValue()
  {
    // Scales above 18 return 0 because no long reaches 10^19 in magnitude. Below that, the
    // division truncates toward zero, so -12345 at scale 2 gives -123.
    if (mScale > 18)
      return 0L;
    return mValue / ScaleL[mScale];
  }

  @Override
  public String toString()
  {
    // Appends the digits of mValue, pads with zeros when there are too few digits, and then
    // inserts the decimal point mScale places from the right.
    StringBuilder aString = new StringBuilder(24);
    aString.append(mValue);
    if (mScale > 0)
    {
      // aInsertInt counts the missing digits, not counting the minus sign; padding with aInsertInt
      // + 1 zeros leaves one zero before the point. Example: 5 at scale 3 starts as "5" with
      // aInsertInt 2, three zeros make "0005", and the point gives "0.005"; -5 is padded after its
      // sign and becomes "-0.005".
      int aInsertInt = mScale - aString.length();
      if (mValue < 0)
        aInsertInt += 1;

      // A negative aInsertInt means there are already enough digits: 12345 at scale 2 skips
      // padding and becomes "123.45".
      if (aInsertInt >= 0)
      {
        if (mValue >= 0)
          aString.insert(0, Zeroes, 0, aInsertInt + 1);
        else
          aString.insert(1, Zeroes, 0, aInsertInt + 1);
      }
      aString.insert(aString.length() - mScale, '.');
    }
    return aString.toString();
  }

  /**
   * Returns the raw value as 8 big-endian bytes
   */

  public byte[] toByteArray()
  {
    // Writes the lowest byte last, so the result is big-endian: 0x0102 ends as 0x01 in aTmp[6] and
    // 0x02 in aTmp[7]. Each cast keeps only the low eight bits, so the sign bits the shift brings
    // in never reach the output.
    byte[] aTmp = new byte[8];
    
    long temp = mValue;
    aTmp[7] = (byte)temp;
    temp = temp >> 8;
    aTmp[6] = (byte)temp;
    temp = temp >> 8;
    aTmp[5] = (byte)temp;
    temp = temp >> 8;
    aTmp[4] = (byte)temp;
    temp = temp >> 8;
    aTmp[3] = (byte)temp;
    temp = temp >> 8;
    aTmp[2] = (byte)temp;
    temp = temp >> 8;
    aTmp[1] = (byte)temp;
    temp = temp >> 8;
    aTmp[0] = (byte)temp;

    return aTmp;
  }

  /**
   * Ditto with the above, but saves some overhead by directly placing the data
   * in the passed in array assuming that the caller knows where to look and that the
   * array is at least 8 bytes big. Note
   * no guarantee is made that the array is unaltered beyond the 8 bytes.
   */

  public byte[] toByteArray(byte[] aTmp)
  {
    // Uses the same big-endian layout as toByteArray(), written into the first eight elements of
    // the caller's array. Because aTmp[7] is written first, an array shorter than eight throws at
    // the first write and is left unchanged.
    long temp = mValue;
    aTmp[7] = (byte)temp;
    temp = temp >> 8;
    aTmp[6] = (byte)temp;
    temp = temp >> 8;
    aTmp[5] = (byte)temp;
    temp = temp >> 8;
    aTmp[4] = (byte)temp;
    temp = temp >> 8;
    aTmp[3] = (byte)temp;
    temp = temp >> 8;
    aTmp[2] = (byte)temp;
    temp = temp >> 8;
    aTmp[1] = (byte)temp;
    temp = temp >> 8;
    aTmp[0] = (byte)temp;

    return aTmp;
  }

  public int getScale()
  {
    return mScale;
  }

  public long getRawValue()
  {
    return mValue;
  }

  /**
   * Hex formatting helpers
   *
   */

  private char hex(int i)
  {
    // Maps a nibble 0..15 to its lowercase hex digit; any other input yields '?'.
    switch(i){
    case 0x0:
      return '0';

    case 0x1:
      return '1';

    case 0x2:
      return '2';

    case 0x3:
      return '3';

    case 0x4:
      return '4';

    case 0x5:
      return '5';

    case 0x6:
      return '6';

    case 0x7:
      return '7';

    case 0x8:
      return '8';

    case 0x9:
      return '9';

    case 0xa:
      return 'a';

    case 0xb:
      return 'b';

    case 0xc:
      return 'c';

    case 0xd:
      return 'd';

    case 0xe:
      return 'e';

    case 0xf:
      return 'f';
    }
    return '?';
  }

  private String hex(byte i)
  {
    char[] aTmp = new char[2];
    // Masking with 0xf0 before the shift clears the sign bits added when the byte is promoted to
    // int, so 0xAB gives "ab".
    aTmp[0] = hex((i & 0xf0) >> 4);
    aTmp[1] = hex(i & 0xf);
    return new String(aTmp);
  }

  private String hex(long j)
  {
    // Takes the low byte first and places it in the last two chars, so the output is sixteen
    // big-endian hex digits: 0x1A gives "000000000000001a".
    char[] aTmp = new char[16];
    for (int aN = 0; aN < 8; aN++)
    {
      byte i = (byte)(j & 0xFF);
      String aStr = hex(i);
      j >>= 8;
      aTmp[14 - (aN * 2)] = aStr.charAt(0);
      aTmp[15 - (aN * 2)] = aStr.charAt(1);
    }
    return new String(aTmp);
  }
}
