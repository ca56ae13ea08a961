/*
 * Collects bytes in a growable array at a movable insert position, then on send passes every held
 * byte to the wrapped consumer in one call, tells it to send, and empties itself. A write
 * overwrites from the current position and raises the held length only when it goes past it, so
 * setPosition allows earlier bytes to be rewritten. When debug output is enabled, each send also
 * writes a hex dump of the held bytes to a file.
 */
package com.ellefen.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class UtilBufferedDataConsumer implements UtilDataConsumer  {
    private static String footprint = "$Revision$";

    private byte[] buffer;
    /**
     * The insert position is where the next write lands; numBytesPlacedInBuffer is the high-water
     * mark, and it is the count that send passes on.
     */
    private int currentBufferInsertPosition;
    private int numBytesPlacedInBuffer;
    private int bufferSizeIncrement;
    private boolean printDebugInfo;
    private PrintWriter debugOutputStream;

    private UtilDataConsumer dataConsumerObject;

    /**
     * Passing this to setPosition moves the position to the end of the held bytes.
     */
    public static final int END_OF_BUFFER = Integer.MAX_VALUE;

    public UtilBufferedDataConsumer(UtilDataConsumer dataConsumerObject) {
        this.dataConsumerObject = dataConsumerObject;

        currentBufferInsertPosition = 0;
        numBytesPlacedInBuffer = 0;
        bufferSizeIncrement = 4096;
        printDebugInfo = false;
    }

    public int getPosition() {
        return currentBufferInsertPosition;
    }

    public void setPosition(int currentBufferInsertPosition)
    {
        // Positions are clamped to 0..numBytesPlacedInBuffer, so a write can never leave a gap of
        // unwritten bytes.
        if (currentBufferInsertPosition < 0) {
            this.currentBufferInsertPosition = 0;
        }
        else if (currentBufferInsertPosition > numBytesPlacedInBuffer || 
                 currentBufferInsertPosition == END_OF_BUFFER )
        {
            this.currentBufferInsertPosition = numBytesPlacedInBuffer;
        }
        else 
        {
            this.currentBufferInsertPosition = currentBufferInsertPosition;
        }
    }

    public void enableDebugInfo() throws IOException {
        if (debugOutputStream == null) {
            // The file is opened only on the first enable and reused afterwards; disabling does
            // not close it.
            File file = new File("c:\\UtilBufferedDataConsumer.out");
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            debugOutputStream = new PrintWriter(fileOutputStream);
        }
        printDebugInfo = true;
    }

    public void disableDebugInfo() {
        printDebugInfo = false;
    }

    public void clearBuffer() {
        currentBufferInsertPosition = 0;
        numBytesPlacedInBuffer = 0;
    }

    public void setBufferIncrementSize(int bufferSizeIncrement) {
        this.bufferSizeIncrement = bufferSizeIncrement;
    }

    private void assureBufferSpace(int numRequiredBytesInBuffer) {
        int currentBufferSize;
        byte[] currentBuffer;
        int bufferSize;

        currentBuffer = buffer;
        currentBufferSize = (currentBuffer == null)?0:currentBuffer.length;
    
        // The position never exceeds the array size, so adding the request rounded up to the
        // increment is enough. From size 0 with increment 4096, a 10-byte request gives 4096, and
        // the increment then doubles to 8192 for the next growth.
        if (currentBufferInsertPosition + numRequiredBytesInBuffer > currentBufferSize) {
            bufferSize = currentBufferSize + (numRequiredBytesInBuffer/bufferSizeIncrement)*bufferSizeIncrement +
                              ((numRequiredBytesInBuffer % bufferSizeIncrement == 0)?0:bufferSizeIncrement);
            buffer = new byte[bufferSize];
            bufferSizeIncrement = bufferSizeIncrement * 2;
            // Only the held bytes are copied; the rest of the new array starts as zero.
            if ((currentBuffer != null) && (numBytesPlacedInBuffer != 0)) {
                System.arraycopy(currentBuffer, 0, buffer, 0, numBytesPlacedInBuffer);
            }
        }
    }

    // 'UtilDataConsumer' implementation follows
    public void putByte (byte data) throws UtilException {
        assureBufferSpace(1);
        buffer[currentBufferInsertPosition++] = data;
        // A write after moving the position back overwrites bytes without shrinking the held
        // length.
        if (currentBufferInsertPosition >= numBytesPlacedInBuffer) {
            numBytesPlacedInBuffer = currentBufferInsertPosition;
        }
    }

    public void putArrayOfBytes (byte[] data,int offset, int length) throws UtilException{
        // Zero or negative lengths write nothing and allocate nothing.
        if (length <= 0) {
            return;
        }

        assureBufferSpace(length);
        System.arraycopy(data, offset, buffer, currentBufferInsertPosition, length);
        currentBufferInsertPosition += length;

        if (currentBufferInsertPosition > numBytesPlacedInBuffer) {
            numBytesPlacedInBuffer = currentBufferInsertPosition;
        }
    }

    public void send() throws UtilException{
        if (printDebugInfo) {
            debugOutputStream.print("\n\n*************** Writing ");
            debugOutputStream.print(numBytesPlacedInBuffer);
            debugOutputStream.print(" bytes ***************");
            for(int i=0; i<numBytesPlacedInBuffer; i++) {
                if (i%8 == 0) {
                    debugOutputStream.print("\n");
                }
                debugOutputStream.print(byteToHex(buffer[i]) + " ");
            }
            debugOutputStream.print("\n***********************************************************");
            debugOutputStream.flush();
        }

        // The whole held range goes out regardless of the current position; afterwards both
        // counters reset, but the array is kept for the next round.
        dataConsumerObject.putArrayOfBytes(buffer, 0, numBytesPlacedInBuffer);
        dataConsumerObject.send();

        currentBufferInsertPosition = numBytesPlacedInBuffer = 0;
    }

    public static final String byteToHex(byte b) {
        // Returns hex String representation of byte b
        char hexDigit[] = {
            '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
        };
        // b is sign-extended, so the high nibble is masked after the shift; (byte)0xA5 gives "a5".
        char array[] = { hexDigit[(b >> 4) & 0x0f], hexDigit[b & 0x0f] };
        return new String(array);
    }
}
