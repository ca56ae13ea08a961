package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketException;

/**
 * Data Provider for a socket connection.
 */
public class UtilSocketDataProvider implements UtilDataProvider {

  /**
   * The placeholder is kept as a string constant, and nothing else in this class reads it.
   */
  private static String footprint = "$Revision$";

  /**
   * The socket that sourced the data returned by this data provider.
   */
  private Socket sourceSocket;
  
  /**
   * The number of bytes returned by the last read from the socket.
   */
  int numBytesReturned = 1024;
  
  /**
   * The InputStream for the sourceSocket.
   */
  private InputStream socketInputStream = null;
  
  /**
   * The number of milliseconds to wait when reading from the socket.
   */
  private int timeoutPeriodForReads;
  
  /**
   * Create a data provider given a socket.
   * The socket by default blocks forever on read.  
   * @param sourceSocket
   */
  public UtilSocketDataProvider(Socket sourceSocket) {
    this.sourceSocket = sourceSocket;
    // A value of 0 means no timeout: reads block until data arrives or the stream ends.
    timeoutPeriodForReads = 0;
  }
 
  /**
   * Get the socket InputStream.
   */
  private InputStream getSocketInputStream() throws IOException{
    // this is deferred until we first try and read from the socket.
    if(socketInputStream == null) {
      // The stream is fetched on the first read and then cached, so later reads reuse the same
      // InputStream.
      socketInputStream = sourceSocket.getInputStream();
    }
    return socketInputStream;
  }
  
  /**
   * Set a new timeout value - the number of millisecond to wait when reading
   * from the socket.
   * A value of 0 wait forever.
   * @param timeoutPeriod
   */
  public void setTimeoutValue (int timeoutPeriod) {
    timeoutPeriodForReads = timeoutPeriod;
    try {
      sourceSocket.setSoTimeout(timeoutPeriod);
    }
    catch (SocketException e) {
      // the socket keeps its previous timeout
    }
  }
  
  /**
   * Get the currently set timeout value - the number of milli-seconds 
   * to wait when reading from the socket.  0 - means block forever.
   * @return
   */
  public int getTimeoutValue () {
    return timeoutPeriodForReads;
  }

  /**
   * Gets a single byte from the socket.
   * 
   * @return The next byte in the socket.
   * @exception UtilException
   *            if the stream has ended, a read timed out or an I/O error occurred. 
   */
  public byte getByte() throws UtilException {
    int value;
    try {
      value = getSocketInputStream().read();
      // End of stream is reported with code 1018, the same code as an I/O failure, but with the
      // 1002 reason text.
      if ( value == -1 )
        throw new UtilException(1018, UtilException.getLocalizedReason(1002,""));
    }
    catch (InterruptedIOException ioe)
    {
      // This catch must stay ahead of the IOException catch, because InterruptedIOException (which
      // includes socket read timeouts) is a subclass of IOException. A timed-out read reports 1029
      // rather than 1018.
      throw new UtilException(1029);
    }
    catch (IOException e) {
      throw new UtilException(1018, e.getMessage());
    }
    // The 0..255 result from read() is narrowed to a signed byte, so 200 comes back as -56.
    return (byte)value;
  }

  /**
   * Get a array of bytes from this data provider's input stream. 
   * Fill a portion of the given array with data read from the socket.
   * 
   * @param data array of bytes to be filled in
   * @param aoffset starting position in data array
   * @param length maximum number of bytes to add to data array
   * 
   * @return Number of bytes read into the data array.
   * 
   * @exception UtilException 
   */
  public int getArrayOfBytes(byte[] data, int aoffset, int length) throws UtilException {
    // A length of zero or less returns 0 without touching the socket and leaves numBytesReturned
    // unchanged.
    if (length <= 0)
      return 0;
    
    try
    {
      // The count of bytes returned by this read is kept in numBytesReturned.
      numBytesReturned = getSocketInputStream().read(data, aoffset, length);
      if ( numBytesReturned == -1 )
        throw new UtilException(1018, UtilException.getLocalizedReason(1002,""));
      return numBytesReturned;
    }
    catch (InterruptedIOException ioe)
    {
      throw new UtilException(1029);
    }
    catch (IOException e) {
      throw new UtilException(1018, e.getMessage());
    }
  }
  
  /**
   * Discards data waiting on the socket, reading it in chunks for as long as
   * the socket reports data available.
   */
  public void empty () throws UtilException {
    boolean moreDataToProcess = true;
    byte[] sbuffer = new byte[1024];
    
    try
    {
      // Draining reads only the bytes the socket reports as available, in chunks of up to 1024
      // bytes.
      if ( sourceSocket.getInputStream().available() > 0 ){
        // no bytes reported available means the data has been drained
        int available;
        while (moreDataToProcess && (available = getSocketInputStream().available()) > 0) {
          try {
            getArrayOfBytes(sbuffer, 0, Math.min(sbuffer.length, available));   
          }
          catch( UtilException utex ){
            // Reason 1001 ends draining quietly. Any other reason is rethrown and then discarded
            // by the outer catch, so empty() never throws from here.
            if (utex.getReason() == 1001) {
              moreDataToProcess = false;
            }
            else{
              throw utex; 
            }
          }
        } // while more data to process 
      }
    }
    catch (Exception e) {
      // errors while draining the socket are ignored
    }
    
  } // empty 
  
  /**
   * Not supported in this implementation; because we are a socket, we can 
   * block till we have some data.
   */
  public void receive() throws UtilException {
    // not supported
  }

  /**
   * Informs Processors that they should not continue processing till more data 
   * has been recvd
   */
  public boolean moreUnbufferedDataToReturn() {
    // Always true: data is read from the socket on demand rather than held in a buffer here.
    return true;
  }

  /**
   * Resets data providers internal state
   */
  public void reset() {
  }

}
