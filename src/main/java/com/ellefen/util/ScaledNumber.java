/*
 * Holds a decimal number as an unscaled long value and an int scale, so the number meant is value
 * divided by 10^scale. Values come in from a long, from two ints, or from a little-endian byte
 * array read either as an unsigned magnitude with a separate sign or as two's complement. The two
 * public setters run the same decoding as the byte constructors, so one instance can be refilled.
 * Going out, the value becomes a double, a truncated long, a decimal string or eight big-endian
 * bytes, and private helpers format a long as sixteen hex digits.
 */
package com.ellefen.util;

public class ScaledNumber {

  static String revision = "$Revision$";

  /**
   * Unscaled digits; with scale 2, a value of 12345 stands for 123.45.
   */
  long value;
  int scale;


  /**
   * Store value and scale
   */
  public ScaledNumber(long theValue, int theScale) {
    value = theValue;
    scale = theScale;
  }
  /**
   * Create ScaledNumber from high int and low int
   */
  public ScaledNumber(int highInt, int lowInt, int theScale) {
    // The low int is masked to 32 unsigned bits so that its sign extension cannot clear the high
    // half; highInt 1 and lowInt -1 give 0x1FFFFFFFF, which is 8589934591.
    value = ((long)highInt << 32) | (lowInt & 0x00000000FFFFFFFFL);
    scale = theScale;
  }

  /**
   * Create ScaledNumber from little-endian magnitude bytes, signum and scale
   */
   public ScaledNumber(byte[] toBytes, int signum, int theScale) {
     readSignedBytes(toBytes, signum, theScale);
  }

  /**
   * Create ScaledNumber from bytes and implied scale
   */
   public ScaledNumber(byte[] toBytes, int theScale) {
     readBytes(toBytes, theScale);
  }

  /**
   * Store value and scale from little-endian magnitude bytes, signum and scale
   */
  public void readSignedBytes(byte[] value, int signum, int theScale) {
    // Each byte is masked to 0..255, so even the top byte adds no sign and the result is a
    // non-negative magnitude until signum is applied.
    int valueLen = value.length;
    // Bytes past the eighth are ignored, since a long holds only eight.
    if (valueLen >= 8) {
      this.value = (value[0] & 0xFF)           |
            (value[1] << 8 & 0x0000FF00) |
            (value[2] << 16 & 0x00FF0000) |
            (value[3] << 24 & 0xFF000000L) |
            (((long)value[4] << 32) & 0x000000FF00000000L) |
            (((long)value[5] << 40) & 0x0000FF0000000000L) |
            (((long)value[6] << 48) & 0x00FF000000000000L) |
            (((long)value[7] << 56) & 0xFF00000000000000L);
    } else if (valueLen == 7) {
      this.value = (value[0] & 0xFF)           |
            (value[1] << 8 & 0x0000FF00) |
            (value[2] << 16 & 0x00FF0000) |
            (value[3] << 24 & 0xFF000000L) |
            (((long)value[4] << 32) & 0x000000FF00000000L) |
            (((long)value[5] << 40) & 0x0000FF0000000000L) |
            (((long)value[6] << 48) & 0x00FF000000000000L);
    } else if (valueLen == 6) {
      this.value = (value[0] & 0xFF)           |
            (value[1] << 8 & 0x0000FF00) |
            (value[2] << 16 & 0x00FF0000) |
            (value[3] << 24 & 0xFF000000L) |
            (((long)value[4] << 32) & 0x000000FF00000000L) |
            (((long)value[5] << 40) & 0x0000FF0000000000L);
    } else if (valueLen == 5) {
      this.value = (value[0] & 0xFF)           |
            (value[1] << 8 & 0x0000FF00) |
            (value[2] << 16 & 0x00FF0000) |
            (value[3] << 24 & 0xFF000000L) |
            (((long)value[4] << 32) & 0x000000FF00000000L);
    } else if (valueLen == 4) {
      this.value = (value[0] & 0xFF)           |
            (value[1] << 8 & 0x0000FF00) |
            (value[2] << 16 & 0x00FF0000) |
            (value[3] << 24 & 0xFF000000L);
    } else if (valueLen == 3) {
      this.value = (value[0] & 0xFF)           |
            (value[1] << 8 & 0x0000FF00) |
            (value[2] << 16 & 0x00FF0000);
    } else if (valueLen == 2) {
      this.value =  (value[0] & 0xFF)           |
             (value[1] << 8 & 0x0000FF00);
    } else if (valueLen == 1) {
      this.value =  (value[0] & 0xFF);
    } else {
      // An empty array yields zero whatever the signum.
      this.value = 0;
    }
    // Only the sign of signum counts; bytes {0x39, 0x30} with signum -1 and scale 2 give -12345,
    // which is -123.45.
    if (signum < 0) {
      this.value = -this.value;
    }
    scale = theScale;
  }

  /**
   * Store value and scale from little-endian signed bytes and implied scale
   */
  private void readBytes(byte[] value, int theScale) {
    // Unlike readSignedBytes, the highest byte read is left unmasked, so its sign bit extends
    // through the long and the bytes act as two's complement.
    int valueLen = value.length;
    if (valueLen >= 8) {
      this.value = (value[0] & 0xFF)           |
            (value[1] << 8 & 0x0000FF00) |
            (value[2] << 16 & 0x00FF0000) |
            (value[3] << 24 & 0xFF000000L) |
            (((long)value[4] << 32) & 0x000000FF00000000L) |
            (((long)value[5] << 40) & 0x0000FF0000000000L) |
            (((long)value[6] << 48) & 0x00FF000000000000L) |
            (((long)value[7] << 56));
    } else if (valueLen == 7) {
      this.value = (value[0] & 0xFF)           |
            (value[1] << 8 & 0x0000FF00) |
            (value[2] << 16 & 0x00FF0000) |
            (value[3] << 24 & 0xFF000000L) |
            (((long)value[4] << 32) & 0x000000FF00000000L) |
            (((long)value[5] << 40) & 0x0000FF0000000000L) |
            (((long)value[6] << 48));
    } else if (valueLen == 6) {
      this.value = (value[0] & 0xFF)           |
            (value[1] << 8 & 0x0000FF00) |
            (value[2] << 16 & 0x00FF0000) |
            (value[3] << 24 & 0xFF000000L) |
            (((long)value[4] << 32) & 0x000000FF00000000L) |
            (((long)value[5] << 40));
    } else if (valueLen == 5) {
      this.value = (value[0] & 0xFF)           |
            (value[1] << 8 & 0x0000FF00) |
            (value[2] << 16 & 0x00FF0000) |
            (value[3] << 24 & 0xFF000000L) |
            (((long)value[4] << 32));
    } else if (valueLen == 4) {
      // All terms here are int, so the int result is sign-extended when stored into the long.
      this.value = (value[0] & 0xFF)           |
            (value[1] << 8 & 0x0000FF00) |
            (value[2] << 16 & 0x00FF0000) |
            (value[3] << 24);
    } else if (valueLen == 3) {
      this.value = (value[0] & 0xFF)           |
            (value[1] << 8 & 0x0000FF00) |
            (value[2] << 16);
    } else if (valueLen == 2) {
      this.value =  (value[0] & 0xFF)           |
             (value[1] << 8);
    } else if (valueLen == 1) {
      // The lone byte is sign-extended, so {0xFF} reads as -1, where readSignedBytes would give
      // 255.
      this.value =  value[0];
    } else {
      this.value = 0;
    }
    scale = theScale;
  }

  /**
   * Set value and scale from little-endian magnitude bytes, signum and scale
   */
  public void setFromBytes(byte[] value, int signum, int theScale) {
    // Public entry so an existing instance can be reused for a new magnitude and sign.
    readSignedBytes(value, signum, theScale);
    }

  /**
   * Set value and scale from byte array with implied scale
   */
  public void setFromBytesWithScale(byte[] value, int theScale) {
    readBytes(value, theScale);
    }

  static private final double[] POWERS_OF_TEN_DOUBLE = { 1, 10, 100, 1000, 10000, 100000, 1000000,
                                       10000000, 100000000, 1000000000,
                                       10000000000L, 100000000000L, 1000000000000L,
                                       10000000000000L, 100000000000000L, 1000000000000000L,
                                       10000000000000000L, 100000000000000000L,
                                       1000000000000000000L, 10000000000000000000.0,
                                       100000000000000000000.0 };
  /**
   * Get the value as a double, dividing value by 10^scale.
   */
  public double toDouble() {
    // The long is widened to double before the division: 12345 with scale 2 gives 123.45.
    return value / POWERS_OF_TEN_DOUBLE[scale];
    }

  static private final long[] POWERS_OF_TEN_LONG = { 1, 10, 100, 1000, 10000, 100000, 1000000,
                                       10000000, 100000000, 1000000000,
                                       10000000000L, 100000000000L, 1000000000000L,
                                       10000000000000L, 100000000000000L,
                                       1000000000000000L, 10000000000000000L,
                                       100000000000000000L, 1000000000000000000L };
  /**
   * Get the value as a long, dividing value by 10^scale; 0 if the scale
   * is greater than 18.
   */
  public long toLong() {
    // POWERS_OF_TEN_LONG covers scales 0 to 18; a negative scale would throw.
    if (scale <= 18) {
      // Integer division truncates toward zero, so -12345 with scale 2 gives -123.
      return value / POWERS_OF_TEN_LONG[scale];
    } else {
      // A long's magnitude is below 10^19, so dividing it by any larger power of ten would give
      // zero anyway.
      return 0;
    }
    }

  static private final char[] ZEROS = { '0', '0', '0', '0', '0',
                                        '0', '0', '0', '0', '0',
                                        '0', '0', '0', '0', '0',
                                        '0', '0', '0', '0', '0'
                                      };

  public String toString() {
    StringBuilder buf = new StringBuilder(24);
    buf.append(this.value);
    if (this.scale > 0) {
      // Counts how many digits short of the scale the digit string is; the increment below
      // discounts the minus sign.
      int insertZeros = this.scale - buf.length();
      if (this.value < 0) {
        insertZeros++;
      }
      // A zero or positive count means no digit would sit left of the point, so one extra zero is
      // added; ZEROS holds twenty, which limits how far this can pad.
      if (insertZeros >= 0) {
        // Pad with leading zeros so the decimal point has a digit before it
        if (this.value >= 0) {
          // Value 5 with scale 3 gets three zeros, giving "0005" and then "0.005".
          buf.insert(0, ZEROS, 0, (insertZeros + 1));
        } else {
          // Zeros go after the minus sign: -5 with scale 3 becomes "-0005", then "-0.005".
          buf.insert(1, ZEROS, 0, (insertZeros + 1));
        }
      }
      // The point goes scale digits from the right, so 12345 with scale 2 gives "123.45"; a scale
      // of zero or less leaves plain digits.
      buf.insert(buf.length() - this.scale, '.');
    }
    return buf.toString();
  }

  /**
   * Returns the value as a new eight byte array.
   */
  public byte[] toBytes() {
    // Byte 0 is the most significant, which is the reverse of the order readBytes reads, so the
    // output cannot be fed straight back into it.
    long copy = this.value;
    byte[] result = new byte[8];
    // Convert a Java signed long to a signed eight bytes array!
    // (Big-endian ordering)
    result[7] = (byte)copy;
    // The arithmetic shift keeps the sign, so -1 produces eight 0xFF bytes.
    copy = copy >> 8;
    result[6] = (byte)copy;
    copy = copy >> 8;
    result[5] = (byte)copy;
    copy = copy >> 8;
    result[4] = (byte)copy;
    copy = copy >> 8;
    result[3] = (byte)copy;
    copy = copy >> 8;
    result[2] = (byte)copy;
    copy = copy >> 8;
    result[1] = (byte)copy;
    copy = copy >> 8;
    result[0] = (byte)copy;
    return result;
  }

  /**
   * Fills indexes 0 to 7 of the caller's buffer in the same big-endian order as toBytes and
   * returns that same array; the buffer must be at least eight long.
   */
  public byte[] writeBytes(byte[] buffer) {
    long copy = this.value;
    // Convert a Java signed long to a signed eight bytes array!
    // (Big-endian ordering)
    buffer[7] = (byte)copy;
    copy = copy >> 8;
    buffer[6] = (byte)copy;
    copy = copy >> 8;
    buffer[5] = (byte)copy;
    copy = copy >> 8;
    buffer[4] = (byte)copy;
    copy = copy >> 8;
    buffer[3] = (byte)copy;
    copy = copy >> 8;
    buffer[2] = (byte)copy;
    copy = copy >> 8;
    buffer[1] = (byte)copy;
    copy = copy >> 8;
    buffer[0] = (byte)copy;
    return buffer;
  }

  /**
   * Returns the scale.
   */
  public int getScale() {
    return this.scale;
    }

  /**
   * Returns the unscaled value.
   */
  public long getValue() {
    return this.value;
  }

  private static final boolean DEFAULT_FLAG = false ;
  /**
   * Convert 4 bit value to it's 1 digit hex equivalent.
   */
  private char hexDigit(int nibble) {
    // Only 0 to 15 map to a digit; any other input yields '?'.
    switch (nibble) {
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


  /**
   * Convert byte into it's 2 digit hex equivalent that includes leading 0 for
   * values less than 0x10.
   */
  private String toHex(byte value) {
    char[] hexed = new char[2];
    // The mask discards the sign extension that the byte receives when widened to int, so
    // (byte)0xAB gives "ab".
    hexed[0] = hexDigit((value & 0x000000F0) >> 4);
    hexed[1] = hexDigit(value & 0x0000000F);
    return new String(hexed);
  }

  /**
   * Convert long into it's 16 digit hex equivalent that includes leading 0.
   */
  private String longToHexString(long value) {
      char[] hexed = new char[16];
      // The low byte is formatted first into the last two characters, and positions move left as
      // the value shifts; 0x1F gives fifteen zeros followed by "1f".
      for (int i = 0; i < 8; i++) {
        String hex = toHex((byte)(value & 0x00000000000000FFL));
        value = value >> 8;
        hexed[14 - (i * 2)] = hex.charAt(0);
        hexed[15 - (i * 2)] = hex.charAt(1);
      }
      return new String(hexed);
  }

}
