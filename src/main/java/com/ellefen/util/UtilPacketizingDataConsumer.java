/*
 * Splits a byte stream into packets of packetSize bytes and forwards every byte to a wrapped
 * consumer, calling overridable start and end hooks at packet boundaries. Full packets are counted
 * until numPacketsToBuffer is reached, then the wrapped consumer's send runs. The public send
 * closes the open packet and resets all counters. The wrapped consumer is cast to
 * UtilBufferedDataConsumer whenever the packet size is set, so it must be one.
 */
package com.ellefen.util;

public abstract class UtilPacketizingDataConsumer implements UtilDataConsumer {

  static private String footprint = "$Revision$";

  protected UtilDataConsumer dataConsumerObject;
  protected int numBytesInCurrentPacket;
  protected int numPacketsCreatedSinceSend;
  protected int packetSize; 
  private int numPacketsBuffered;
  private static final int MAX_BYTES_TO_BUFFER_BEFORE_SEND = 20000;
  private int numPacketsToBuffer;
  
  public UtilPacketizingDataConsumer (UtilDataConsumer passedDataConsumerObject, int passedPacketSize) {
      dataConsumerObject = passedDataConsumerObject;
      setPacketSize (passedPacketSize);
      numBytesInCurrentPacket = 0;
      numPacketsCreatedSinceSend = 0;
      numPacketsBuffered = 0;
  }

 
  /**
   * Differs from the other constructor only in how many packets are buffered, as decided in the
   * two-argument setPacketSize.
   */
  public UtilPacketizingDataConsumer (UtilDataConsumer passedDataConsumerObject, int passedPacketSize, boolean isPreparedStatement) {
      dataConsumerObject = passedDataConsumerObject;
      setPacketSize (passedPacketSize, isPreparedStatement);
      numBytesInCurrentPacket = 0;
      numPacketsCreatedSinceSend = 0;
      numPacketsBuffered = 0;
  }

  public  void setPacketSize(int passedPacketSize) {
      if (passedPacketSize>0)
          packetSize = passedPacketSize;
      
      // Example: packetSize 512 gives 20000/512 = 39 packets and a buffer increment of 19968
      // bytes; 20000 or more gives one packet.
      if (MAX_BYTES_TO_BUFFER_BEFORE_SEND > packetSize) {
          numPacketsToBuffer = MAX_BYTES_TO_BUFFER_BEFORE_SEND/packetSize;
      } else {
          numPacketsToBuffer = 1;
      }
      
      ((UtilBufferedDataConsumer)dataConsumerObject).setBufferIncrementSize (packetSize * numPacketsToBuffer);
  }
  
  public void setPacketSize(int passedPacketSize, boolean isPreparedStatement) {
      if (passedPacketSize>0)
          packetSize = passedPacketSize;
      
      // Only prepared statements buffer several packets; otherwise every full packet triggers a
      // send.
      if ((isPreparedStatement) && (MAX_BYTES_TO_BUFFER_BEFORE_SEND > packetSize)) {
          numPacketsToBuffer = MAX_BYTES_TO_BUFFER_BEFORE_SEND/packetSize;
      } else {
          numPacketsToBuffer = 1;
      }
      
      ((UtilBufferedDataConsumer)dataConsumerObject).setBufferIncrementSize (packetSize * numPacketsToBuffer);

  }

 public int getPacketSize() {
     return packetSize;
 }

 protected void signalStartOfPacket() throws UtilException {
 }

 
 protected void signalEndOfPacket(boolean lastPacket) throws UtilException {
 }
 
 private void checkForStartOfPacket () throws UtilException {
     // Hooks fire lazily when the next byte arrives, so a packet that fills exactly is closed here
     // only if more data follows; otherwise send closes it as the last packet.
     if (numBytesInCurrentPacket == 0) {
         //Start of packet
         signalStartOfPacket();
     } else if (numBytesInCurrentPacket == packetSize) {
         //End of packet
         signalEndOfPacket(false);
         // With numPacketsToBuffer 39, the first 38 full packets are only counted and the 39th
         // sends them all.
         if (numPacketsBuffered < (numPacketsToBuffer-1)) {
             numPacketsBuffered++;
         } else {
             dataConsumerObject.send();
             numPacketsBuffered = 0;
         }
         numPacketsCreatedSinceSend++;
         numBytesInCurrentPacket = 0;
         signalStartOfPacket();
     }
 }
 
 
  public void putByte(byte data) throws UtilException {
      checkForStartOfPacket();
     
      dataConsumerObject.putByte (data);
      numBytesInCurrentPacket++;
  }
  public void putArrayOfBytes (byte[] data, int offset, int length) throws UtilException {
      // Nothing to write for a non-positive length.
      if( length <= 0 ) return;
      int bytesToWriteToPacket = 0;
      int bytesRemainingToWrite = length;
      while (bytesRemainingToWrite != 0) {
          checkForStartOfPacket();
          // Example: packetSize 512, 500 bytes already in the packet, writing 30, so 12 bytes go
          // now and the next pass closes the packet and writes 18.
          if (bytesRemainingToWrite <= (packetSize-numBytesInCurrentPacket)) {
              bytesToWriteToPacket = bytesRemainingToWrite;
          } else {
              bytesToWriteToPacket = (packetSize-numBytesInCurrentPacket);
          }
          // The source offset moves forward by the bytes already written on earlier passes.
          dataConsumerObject.putArrayOfBytes (data, offset + (length-bytesRemainingToWrite), bytesToWriteToPacket);
          bytesRemainingToWrite = bytesRemainingToWrite - bytesToWriteToPacket;
          numBytesInCurrentPacket += bytesToWriteToPacket;
      }
  }
  
  public int getPosition() throws UtilException {
           return dataConsumerObject.getPosition();
  }
  
  public void setPosition(int newPosition) throws UtilException {
          dataConsumerObject.setPosition(newPosition);
  }

  
  public void send() throws UtilException {
      // The end hook runs with lastPacket true only when the open packet holds bytes.
      if (numBytesInCurrentPacket > 0) {
          signalEndOfPacket(true);
      }
      dataConsumerObject.send();
      numPacketsCreatedSinceSend = 0;
      numBytesInCurrentPacket = 0;
      numPacketsBuffered = 0;
  }
  
  /**
   * This write and writeInt16 go straight to the wrapped consumer and do not change
   * numBytesInCurrentPacket.
   */
  protected void writeInt8(int val) throws UtilException {
      dataConsumerObject.putByte ((byte)val);
  }
  
  protected void writeInt16(int val)  throws UtilException {
      // High byte first (big-endian).
      dataConsumerObject.putByte ((byte)((val >> 8) & 0xff));
      dataConsumerObject.putByte ((byte)((val >> 0) & 0xff));
  }

}
