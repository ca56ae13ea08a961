/*
 * Decodes bytes to chars one for one: a byte below 0x80 becomes the char of the same value, a byte
 * with the high bit set becomes '?', and no state is kept between calls.
 */
package com.ellefen.util;

public class UtilASCIIDecoder extends UtilDecoder
{   
    public int decode( byte[] a_input_data, int a_start_offset, int a_input_data_len, char[] a_reply_buf, int a_dest_offset, int a_reply_buf_len, boolean a_end )
                            throws UtilException 
    {
        int d, decode_len;
                
        // Only the smaller of the two lengths is decoded, so 10 bytes into a 6-char buffer give 6.
        decode_len = (a_input_data_len <= a_reply_buf_len) ? a_input_data_len : a_reply_buf_len;
        
        for (d=0; d < decode_len; d++)
        {
            if ((a_input_data[a_start_offset + d] & 0x80) == 0x80)
                a_reply_buf[a_dest_offset + d] = '?';
            else
                a_reply_buf[a_dest_offset + d] = (char) a_input_data[a_start_offset + d];
        }
        m_charCount = d;
        m_byteCount = d;

        return (m_charCount);        
    }
    
    public void reset() {}
    
    public boolean hasState() { return false; }
}
