package com.ellefen.util;

/**
 * Writes one byte per char, with no lookup and no replacement char.
 */
public class UtilASCIIEncoder extends UtilEncoder
{
    // Method Name: encode
    // Parameters: 
    //   a_input_data:      Input data to be encoded
    //   a_start_offset:    Start offset into input_data
    //   a_input_data_len:  Length of data to be converted
    //   a_reply_buf:       place to put the output
    //   a_dest_offset:     start offset into reply buffer
    //   a_reply_buf_len:   length of reply buffer
    // Description: encodes a char array into a byte array  
    //              The rules for ASCII for translating character to bytes are:
    //              Leave data bytes alone, and truncate all other bytes. 
    //
    public int encode (char[] a_input_data,   int a_start_offset,  int a_input_data_len, 
                       byte[] a_reply_buf,    int a_dest_offset, int a_reply_buf_len, boolean a_end) 
                   throws UtilException 
    {     
        int d = 0;
        int decode_len;
        // Set number of chars to encode
        decode_len = (a_input_data_len <= a_reply_buf_len) ? a_input_data_len : a_reply_buf_len;
                
        // The count is the smaller of the input length and the reply buffer length. The counts
        // tell the caller how many chars were consumed.
        for (d=0; d < decode_len; d++)
        {
            a_reply_buf[a_dest_offset + d] = (byte) a_input_data[a_start_offset + d];
        }
        
        m_charCount = d;
        m_byteCount = d;
        return (m_charCount);
    }
    
    public void reset() {}
    
    public boolean hasState() { return false; }
}
