package com.ellefen.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 * This class provides static methods to convert data from one format to
 * another.
 */
public class UtilDataConversions
{
    private static String footprint = "$Revision$";

    public static byte[] CharsToBytes(String ce, char[] data)
        throws UnsupportedEncodingException
    {
        // The charset name is checked when the writer is built, so an unknown name throws before
        // any data is written.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        OutputStreamWriter osw = new OutputStreamWriter(baos, ce);
        BufferedWriter bw = new BufferedWriter(osw);

        try 
        {
            bw.write(data, 0, data.length);
            // The buffered writer holds chars until flushed. Without this, the returned array
            // would miss trailing bytes.
            bw.flush();
            return baos.toByteArray();
        } catch (IOException ioe)
        {
            throw new UnsupportedEncodingException(ioe.getMessage());
        }
    }


    /**
     * Decodes the whole array in chunks of up to 300 chars. An empty array gives "". Read failures
     * are rethrown as UnsupportedEncodingException.
     */
    public static String BytesToChars(String ce, byte[] data)
        throws UnsupportedEncodingException
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        InputStreamReader isr = new InputStreamReader(bais, ce);
        BufferedReader br = new BufferedReader(isr);
        int noMoreData = 0;
	StringBuilder buffer = new StringBuilder();
        int x;

        while (noMoreData != 1)
        {
            char[] chars = new char[300];
            try
            {
		x = br.read(chars, 0, chars.length);
            } catch (IOException ioe)
            {
                throw new UnsupportedEncodingException(ioe.getMessage());
            }
            if (x > 0)
            {
		buffer.append(chars, 0, x);
            } else
            {
                noMoreData = 1;
            }
        }
	return buffer.toString();
    }

    /**
     *
     * This method should be called to transform a byte array into a String.  Each byte
     * will be copied so that the first char is bytes[0], second char
     * is bytes[1], and so on.
     *
     * @param bytes Byte buffer to be converted
     * @param numBytes The length of the byte array.
     *
     */
    public static String ASCIIBytesToString(byte[] bytes, int numBytes)
    {
        char[] chars = new char[numBytes];

        for (int i=0; i<numBytes; i++)
        {
            chars[i] = (char)(bytes[i] & 0xff);
        }

        return new String(chars);
    }


    public static String UCS2BytesToString(byte[] bytes, int numBytes)
    {
        char[] chars = new char[numBytes/2];
        for (int i=0,c=0; i<numBytes; i+=2, c++)
        {
            // Big Endian
            chars[c]=(char)(((bytes[i]&0xff) <<8 )|(bytes[i+1]&0xff));
        }
        return new String(chars);
    }

    /**
       Converts the bytes in the byte array to a string of characters. Each
       byte is represented by two characters in hex format. Bytes are read 
       in order starting at the lowest index.
       
       @param bytes a raw byte array
       @param length the number of bytes to convert
       @return a string of characters representing the byte array
     */
    public static String bytesToString(byte[] bytes, int length) 
    {
        return bytesToString(bytes, 0, length);
    }

    public static String bytesToString(byte[] bytes, int offset, int length)
    {
        // Two uppercase hex digits per byte. For example, {0x0A, 0xFF} gives "0AFF".
        StringBuilder sb = new StringBuilder(length << 1);
        int endIndex = offset+length;

        for (int i = offset; i < endIndex; i++)
        {
            // The byte is sign-extended before the shift, so the mask is needed. For 0xFF, the
            // shift gives -1 and the mask gives 15.
            sb.append(HEXDIGITS[(bytes[i] >> 4) & 0x0f]);
            sb.append(HEXDIGITS[bytes[i] & 0x0f]);
        }

        return sb.toString();
    }

    public static final char HEXDIGITS[] = {
        '0', '1', '2', '3', '4', '5', '6', '7', 
        '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };
    
    /**
     * Uses lowercase digits, unlike HEXDIGITS. A value of (byte)0xFF gives "ff".
     */
    public static final String byteToHex(byte val) {
        char[] hexDigit = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
        };

        char[] buf={hexDigit[(val >> 4) & 0x0F],hexDigit[val & 0x0F]};
        return new String(buf);
    }

    /**
     * A null string returns null, not an empty stream.
     */
    public static final InputStream stringToASCIIInputStream (String data)
    {
        ByteArrayInputStream bais = null;

        if (data != null)
        {
            char[] charBuf = data.toCharArray();
            byte[] buf = new byte[charBuf.length];

            for (int i=0; i<charBuf.length; i++)
            {
                buf[i] = (byte) charBuf[i];
            }

            bais = new ByteArrayInputStream(buf);
        }
        return bais;
    }

    /**
     * This method should be called when transforming an ascii byte array into
     * a UCS2 string direct.
     * Each byte will be copied with zero hibyte.
     */
    public static char[] AsciiByteArrayToUCS2CharArray(byte[] src, int offsetBytes, int numItems)
    {
        char[] cha = new char[numItems];
        int off = offsetBytes;

        for ( int idx=0; idx<numItems; idx++ )
        {
            cha[idx] = (char)(src[off++] & 0xff);
        }
        return cha;
    }


    /**
     * This method should be called when transforming an ascii byte array into
     * a UCS2 string direct.
     * Each byte will be copied with zero hibyte.
     */
    public static void AsciiByteArrayToUCS2CharArray(byte[] src, int offsetBytes,
                                                     char[] dest, int offsetDest, int numItems)
    {
        int i = offsetBytes;
        int j = offsetDest;

        while ( numItems-- > 0 )
        {
                        dest[j++] =(char) (src[i++] & 0xFF);
        }
    }

    /**
     * This method transform a UCS2 to a Big Endian byte array
     */
    public static byte[] UCS2CharArrayToByteArray (char[] chars, int offsetBytes, int numItems)
    {
        byte[] ret = new byte[numItems*2];

        int j = 0;

        for (int i = offsetBytes; numItems-->0; i++)
        {
            ret[j++] = (byte)(chars[i]>>8);
            ret[j++]=(byte)chars[i];
        }
        return ret;
    }


    /**
     * This method transform a UCS2 to a Little Edian byte array
     */
    public static byte[] UCS2CharArrayToLittleEndianByteArray (char[] chars, int offsetBytes, int numItems)
    {
       byte[] ret = new byte[numItems*2];
        int j = 0;
        for (int i = offsetBytes; numItems-->0; i++)
        {
           ret[j++] = (byte)chars[i];
           ret[j++]=(byte)(chars[i]>>8);
        }
        return ret;
    }



    /**
     * This method should be called when transforming a UCS2 string into
     * an ascii byte array direct.
     * Each char will be copied with the lobyte copied as  ascii char.
     */
    public static void UCS2CharArrayToAsciiByteArray(char[] src, int offsetDest,byte[] dest, int offsetBytes, int numItems)
    {
        int i = offsetBytes;
        int j = offsetDest;

        while ( numItems-- > 0 )
        {
            dest[i++] = (byte) src[j++];
        }
    }



    /**
     *
     * This method should be called to transform a BigEndian UCS2 byte array into a char array.  Each word
     * will be copied so that the first char is composed by bytes[offset] and bytes[offset+1]
     * the second by bytes[offset+2] and bytes[offset+3] and so on.
     *
     * @param src Source byte array
     * @param offSrc Offset within the byte array where the data starts.
     * @param dest Destination char array
     * @param offDest Offset within the char arrar where the copy will begin.
     * @param chars Number of bytes to convert; half as many characters are written.
     *
     */
    public static void ByteArrayToUCS2CharArray(byte[] src, int offSrc, char[] dest, int offDest, int chars)
    {
       // The count is in bytes and is halved, so an odd trailing byte is ignored. For example, 5
       // bytes give 2 chars.
       chars/=2;
       while ( chars-- > 0 )
       {
           dest[offDest++] =(char) (((src[offSrc++]&0xff)<<8) | (src[offSrc++]&0xff));
       }
    }

    /**
     *
     * This method should be called to transform a little endian UCS2 byte array into a char array.  Each word
     * will be copied so that the first char is composed by bytes[offset] and bytes[offset+1]
     * the second by bytes[offset+2] and bytes[offset+3] and so on,
     * with the low byte first.
     *
     * @param src Source byte array
     * @param offSrc Offset within the byte array where the data starts.
     * @param dest Destination char array
     * @param offDest Offset within the char arrar where the copy will begin.
     * @param dataLen Length of the byte data. To convert into UCS2 chars the number of bytes
     *                is divided by 2.
     *
     */
    public static void LittleEndianByteArrayToUCS2CharArray(byte[] src, int offSrc, char[] dest, int offDest, int dataLen)
    {
       dataLen/=2;
       while ( dataLen-- > 0 )
       {
           dest[offDest++] =(char) (((src[offSrc+1]&0xff)<<8) | (src[offSrc]&0xff));
           offSrc+=2;
       }
    }

   /**
    * Utility to convert a byte value to its hex nibble value
    * @param b byte value To be convert to hex nibble
    *
    * @returns the ASCII code of the upper case hex digit for the low nibble
    */
   public static byte nibbleToHex(byte b)
   {
       // 0x30 is '0' and 0x41 is 'A', so a nibble of 11 gives 0x42 ('B'). The high nibble of b is
       // ignored.
       byte c = (byte)(b & 0x0f);
       byte ret = (byte)0x30;

       if (c < 10)
         ret += c;
       else
         ret = (byte)((c - 10) + 0x41);
       return ret;

   }

   /**
    * Utility to convert a byte array of bytes to a corresponding byte array
    * of corresponding nibble values.
    *
    * So the incoming byte array 0x0a1b would produce the ASCII characters "0A1B"
    *
    * @param bin Incoming source byte array
    * @param hex  Incoming / Resultant byte array containing hex equivalent values
    */
    public static void bArray2Nibbles(byte[] bin, byte[] hex)
    {
        // hex must hold at least 2 * bin.length bytes.
        byte b;

        for (int i=0; i < bin.length; i++)
        {
            // Masking before the shift keeps a negative byte from carrying sign bits into the
            // nibble.
            b = (byte)((bin[i] & 0xf0) >> 4); //high nibble
            hex[i *2] = nibbleToHex(b);
            b = (byte)(bin[i] & 0x0f);  //low nibble
            hex[i *2 + 1] = nibbleToHex(b);
        }
   }

      /**
    * Utility to convert a byte value to its lower case hex nibble value
    * @param b byte value To be convert to hex nibble
    *
    * @returns the ASCII code of the lower case hex digit for the low nibble
    */
   public static byte nibbleToLowerCaseHex(byte b)
   {
           byte c = (byte)(b & 0x0f);
           byte ret = (byte)0x30;

           if (c < 10)
                   ret += c;
           else
                   ret = (byte)((c - 10) + 0x61);
           return ret;

   }

   /**
    * Utility to convert a byte array of bytes to a corresponding byte array
    * of corresponding nibble values.
    *
    * So the incoming byte array 0x0a1b would produce the ASCII characters "0a1b"
    *
    * @param bin Incoming source byte array
    * @param hex  Incoming / Resultant byte array containing hex equivalent values
    */
   public static void bArray2LowerCaseNibbles(byte[] bin, byte[] hex)
   {
      // hex must hold at least 2 * bin.length bytes.
      byte b;
      for (int i=0; i < bin.length; i++) {

          b = (byte)((bin[i] & 0xf0) >> 4); //high nibble
          hex[i *2] = nibbleToLowerCaseHex(b);
          b = (byte)(bin[i] & 0x0f);  //low nibble
          hex[i *2 + 1] = nibbleToLowerCaseHex(b);

      }


   }   

   public static byte[] toBinArray(String hexstring){
	    // Each digit is parsed on its own, so "1f" gives 0x1F. An odd trailing digit is ignored. A
	    // non-hex digit throws NumberFormatException.
	    byte[] values = new byte[hexstring.length()/2];
	    int c;
	    byte lowerByte;
	    byte higherByte;
	    for ( c = 0; c < hexstring.length()/2; c++){
	      higherByte = (Byte.parseByte(hexstring.substring(2*c, 2*c +1),16));
	      lowerByte =  (Byte.parseByte(hexstring.substring(2*c+1, 2*c +2),16));
	      values[c] = (byte) (higherByte << 4 | lowerByte);
	    }
	    return values;
	  }

}
