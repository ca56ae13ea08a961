/*
 * Adapts a java.nio Charset to the transliterator contract. The constructor resolves the encoding
 * name, first against the running VM and then through ICU's charset provider with prefixed
 * variants, and records the encoder's maximum bytes per character and the byte length of "0". The
 * array and string methods convert in one step through String.getBytes and the String charset
 * constructor. The stream methods move data in chunks of streamChunkSize through the inherited
 * bytesCache and charsCache, which setCacheSize sizes first. decodeAsUCS2ByteStream wraps a stream
 * so that its decoded chars come out as two-byte pairs, and createDecoder and createEncoder pass
 * the same charset to the incremental coder classes.
 */
package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.Arrays;

/**
* This subclass of UtilTransliterator is to provide support of VM
* implementations based on Charset and CharsetEncoder as defined by the
* java.nio.charset package.
* 
*/

public class UtilTransliteratorUsingVM extends UtilTransliterator {
  private static String footprint="$Revision$";
  
  /**
   * Resolved once in the constructor; a null result there ends in an exception, so every
   * conversion below can rely on it.
   */
  private Charset charset;

  /**
   * Tried in this order after a leading "cp" is stripped, so "CP1047" is tried as "cp1047", then
   * "ibm-1047", then "windows-1047".
   */
  final private static String[] CHARSET_PREFIXES = {"cp", "ibm-", "windows-"};

  /**
   * maxBytesPerChar is the encoder's float figure truncated to int, and minBytesPerChar is
   * measured by encoding the single character "0". For UTF-8 the two values are 3 and 1, and for a
   * single-byte charset both are 1.
   */
  int maxBytesPerChar;
  int minBytesPerChar;
          
  /**
    * UtilTransliteratorUsingVM constructor - performs VM specific initialization
    *
    * @param encoding The name of the encoding
    * @exception UtilException If the encoding is not supported or if an error occurs
    */
  public UtilTransliteratorUsingVM(String encoding) throws UtilException {
    // A name the VM already knows is used as is; only otherwise is the ICU fallback tried.
    if (Charset.isSupported(encoding)) {
      charset = Charset.forName(encoding);
    } else {
      CharsetProvider cp = null;
      try {
        // Attempt to instantiate the CharsetProviderICU class - 
        // if successful, try to use it
        Class icuProviderClass = Class.forName("com.ibm.icu.charset.CharsetProviderICU");
        cp = (CharsetProvider)icuProviderClass.newInstance();
        String tempEncoding = encoding;
        // The "cp" prefix is stripped only from names longer than two chars, in either case, so a
        // bare "cp" is kept and tried as "cpcp", "ibm-cp" and "windows-cp".
        if (encoding.length() > 2) {
          char first = encoding.charAt(0);
          char second = encoding.charAt(1);
          if ((first == 'c' || first == 'C') && (second == 'p' || second == 'P')) {
            tempEncoding = encoding.substring(2);
          }
        }
        // Each candidate is checked against the VM first and then against the ICU provider; the
        // first non-null charset ends the loop.
        for (String prefix : CHARSET_PREFIXES) {
          String tempString = prefix + tempEncoding;
          if (Charset.isSupported(tempString)) {
            charset = Charset.forName(tempString);
          } else {
            charset = cp.charsetForName(tempString);
          }
          
          if (charset != null) {
            break;
          }
        }
      } catch (Exception e) { 
        // Ignored; an unresolved charset is reported by the check below.
      }
        
      // Still null when the ICU class is absent, when it cannot be instantiated, or when no
      // prefixed name resolves.
      if (charset == null) {
        throw new UtilException(1007, encoding);
      }
    }

    maxBytesPerChar = (int)(charset.newEncoder().maxBytesPerChar());
    minBytesPerChar = "0".getBytes(charset).length;
    setDefaultCacheSize();
  }

  public boolean isFixedBytesPerChar() {
    return maxBytesPerChar == minBytesPerChar;
  }

  public int getMaxBytesPerChar() {
    return maxBytesPerChar;
  }

  /**
   * Always 1 for every charset; it is not derived from the decoder.
   */
  public int getMaxCharsPerByte() {
    return 1;
  }

  /**
   * The whole string is encoded into a temporary array before copying, so dest needs room for the
   * full encoded length from offset on, or arraycopy throws IndexOutOfBoundsException. The return
   * value is the number of bytes written.
   */
  public int encode(String s, byte[] dest, int offset) throws UtilException {
    byte[] larray = s.getBytes(charset);
    System.arraycopy (larray, 0, dest, offset, larray.length);
    return larray.length;
  }

  public byte[] encode(String s) throws UtilException {
    return s.getBytes(charset);
  }

  public int encode(char[] src, int srcOffset, int srcLen, byte[] dest, int destOffset) throws UtilException {
    byte[] larray = new String(src, srcOffset, srcLen).getBytes(charset);
    System.arraycopy (larray, 0, dest, destOffset, larray.length);
    return larray.length;
  }

  public byte[] encode(char[] s, int offset, int len) throws UtilException {
    return new String (s, offset, len).getBytes(charset);
  }

  /**
   * lenResult needs at least one element; slot 0 receives the byte count, which equals the length
   * of the returned array.
   */
  public byte[] encode(String s, int[] lenResult) throws UtilException {
    byte[] larray = encode(s);
    lenResult[0] = larray.length;
    
    return larray;
  }

  /**
   * Reads exactly len bytes and treats each one as a char from 0 to 255 before re-encoding it, so
   * under UTF-8 the byte 0xE9 becomes two output bytes. If the stream ends before len bytes have
   * been read, the method throws 1002.
   */
  public void encode(InputStream src, int len, OutputStream os) throws UtilException {
    setCacheSize(streamChunkSize);
    try {
      OutputStreamWriter w = new OutputStreamWriter(os, charset);
      while (len > 0) {
        int toRead = Math.min(len, streamChunkSize);
        int read = src.read(bytesCache, 0, toRead);
        if (read == -1) {
          throw new UtilException(1002);
        }

        // Widen each byte to a char unchanged (ISO-8859-1 style) before
        // writing it through the charset encoder.
        for (int i = 0; i < read; i++) {
          // The & 0xff mask keeps the value unsigned, so the byte -23 becomes char 233 instead of
          // a negative value.
          charsCache[i] = (char)(bytesCache[i] & 0xff);
        }
        w.write(charsCache, 0, read);
        len -= read;
      }
      // Flushing pushes the encoder's buffered bytes to os; the writer is not closed, so the
      // caller's stream stays open.
      w.flush();
    } catch (IOException ioe) {
      throw UtilException.createTransliterationFailedException(ioe.getMessage());
    }
  }

  /**
   * Works like the byte version, but len counts chars. A short read from the Reader just makes the
   * loop run again until len is used up.
   */
  public void encode(Reader src, int len, OutputStream os) throws UtilException {
    setCacheSize(streamChunkSize);
    try {
      OutputStreamWriter w = new OutputStreamWriter(os, charset);
      while (len > 0) {
        int toRead = (int)Math.min(len, streamChunkSize);
        int read = src.read(charsCache, 0, toRead);
        if (read == -1) {
          throw new UtilException(1002);
        }

        w.write(charsCache, 0, read);
        len -= read;
      }
      w.flush();
    } catch (IOException ioe) {
      throw UtilException.createTransliterationFailedException(ioe.getMessage());
    }
  }

  /**
   * A zero length returns before value is read at all.
   */
  public String decode(byte[] value, int offset, int len) throws UtilException {
    if (len == 0) {
      return EMPTY_STRING;
    }
    return new String(value, offset, len, charset);
  }

  /**
   * Decodes the whole range, then copies only as many chars as fit in result from rOffset on and
   * drops the rest. For example, 10 decoded chars with result length 8 and rOffset 3 copy 5, and 5
   * is returned.
   */
  public int decode(byte[] value, int offset, int len, char[] result, int rOffset) throws UtilException {
    if (len == 0) {
      return 0;
    }
    String s = new String(value, offset, len, charset);
    int resultLen = s.length();

    if (resultLen > result.length - rOffset) {
      resultLen = result.length - rOffset;
    }
    s.getChars(0, resultLen, result, rOffset);
    
    return resultLen;
  }

  /**
   * The result is always fixed_length chars long. "AB" with fixed_length 5 becomes "AB" plus three
   * spaces, while 7 decoded chars with fixed_length 5 keep only the first 5.
   */
  public String decode(byte[] value, int  offset, int len, int fixed_length) throws UtilException {
    String s = new String(value, offset, len, charset);
    int readRegionSize = s.length();
    
    // The cache is sized to the larger of the two lengths, so both the copy and the padding fit.
    setCacheSize(Math.max(readRegionSize, fixed_length));
    s.getChars(0, readRegionSize, charsCache, 0);

    if(fixed_length > readRegionSize)
        Arrays.fill(charsCache, readRegionSize, fixed_length, ' ');

    // The entire fixed_length is returned, including any padding spaces.
    return new String(charsCache, 0, fixed_length);
  }

  /**
   * Decoding happens lazily as the caller reads, and the returned reader reads from is.
   */
  public Reader decodeAsReader(InputStream is) throws UtilException {
    return new InputStreamReader(is, charset);
  }

  /**
   * Staging fields that the returned stream's field initializer reads while the synchronized
   * method still holds the lock.
   */
  private InputStream _in;
  private int _streamLen;

  public synchronized InputStream decodeAsUCS2ByteStream(InputStream is,
      int len) throws UtilException {
    _in = is;
    _streamLen = len;

    return new InputStream () {
      private InputStream in = _in;

      // Holds up to 8192 decoded chars. convertedCharsPos is the next char to emit and
      // numConvertedChars is the count of valid chars, so chars left over from one read call are
      // emitted by the next.
      char convertedChars[] = new char[8192];
      int convertedCharsPos = 0;
      int numConvertedChars = 0;
      Reader convertedCharReader = new InputStreamReader(in, charset);

      // Only the array form of read is supported; this single-byte form always throws.
      public int read() throws IOException {
        throw new IOException("Single byte reads are not supported by this"+
                              " InputStream derivative");
      }

      private void generatedConvertedChars() throws IOException {
      }

      public int read(byte[] b, int off, int len) throws IOException { 
        // Len is required to be even size to handle the single to multi byte 
        // translation
        len = len & (~0x1);
        // len is rounded down to an even number, so a request for 7 bytes yields at most 6 and a
        // request for 1 returns 0; a char is never split across calls.
        if(len == 0)
          return 0;
        int idx = 0; // idx points to the byte location within b

        while(idx < len)
        {
          // Emits as many buffered chars as the remaining space allows. With 3 chars left and 4
          // bytes of room, 2 chars are written and 1 waits for the next call.
          if(numConvertedChars > 0 && convertedCharsPos < numConvertedChars)
          {
            // We have left over chars
            int charsToConvert = ((len-idx)/2 <
                                  numConvertedChars - convertedCharsPos)?
                                 (len-idx)/2 : (numConvertedChars -
                                                convertedCharsPos);
            for(int k=0; k<charsToConvert; k++)
            {
              // High byte first, so 'A' (0x0041) is written as 0x00 and then 0x41.
              b[off+idx++] = (byte)(convertedChars[convertedCharsPos] >> 8);
              b[off+idx++] = (byte)convertedChars[convertedCharsPos];
              convertedCharsPos++;
            }
          }
          else // no left over chars
          {
            // Refills the buffer only after every buffered char has been emitted.
            numConvertedChars = convertedCharReader.read(convertedChars, 0, 
                                             convertedChars.length);

            // Returns -1 at end of input only if nothing was written in this call; otherwise it
            // returns the partial byte count.
            if(numConvertedChars == -1)
            {
              if(idx == 0)
                return -1;
              else
                return idx;
            }

            convertedCharsPos = 0;
          }
        }  // end of while(idx < len)

        return idx;
      }

      // Closes the wrapped input stream directly rather than the reader.
      public void close() throws IOException {
        in.close();
      }
    };
  }

  /**
   * Both incremental coders receive the same resolved charset.
   */
  protected UtilDecoder createDecoder() throws UtilException {
      return new UtilVMDecoder(charset);
  }
    
  protected UtilEncoder createEncoder() throws UtilException {
      return new UtilVMEncoder(charset);
  }

}
