package com.ellefen.util;

/**
 * Data provider that reads from an underlying data provider in packets
 * of a fixed size.
 * You get data by calling a getX method, where X is a type.
 */
public abstract class UtilDepacketizingDataProvider
    implements UtilDataProvider
{
    private static String footprint = "$Revision$";

    protected UtilDataProvider dataProvider;
    protected int numBytesReadFromCurrentPacket;
    protected boolean noMoreDataToRead;
    protected int packetSize;

    /**
     * Until receive() is called, every read fails with reason 1001, because noMoreDataToRead
     * starts as true.
     */
    public UtilDepacketizingDataProvider(UtilDataProvider dataProvider) {
        this.dataProvider = dataProvider;
        this.numBytesReadFromCurrentPacket = 0;
        this.packetSize = 1024;
        this.noMoreDataToRead = true;
    }

    /**
     * Sets the packet size; non-positive values are ignored.
     */
    public void setPacketSize(int packetSize) {
        if (packetSize > 0) {
            this.packetSize = packetSize;
        }
    }


    public int getPacketSize() {
        return packetSize;
    }

    // Called when beginning to read a new packet.
    protected void signalStartOfPacket() throws UtilException {

    }

    // Called when done reading a packet.
    protected void signalEndOfPacket() throws UtilException {
        // Resetting the count makes the next read call signalStartOfPacket again.
        numBytesReadFromCurrentPacket = 0;
    }

    /**
     * Gets the next BYTE (non-wide char format) from this input stream.
     */
    public byte getByte() throws UtilException
    {
        if (noMoreDataToRead) {
            throw new UtilException(1001);
        }

        try {
            if (numBytesReadFromCurrentPacket == 0) {
                signalStartOfPacket();
            }

            // Reached only if an override of signalEndOfPacket leaves the count at packetSize.
            if (numBytesReadFromCurrentPacket >= packetSize) {
                throw new UtilException(1001);
            }

            byte singleBB = dataProvider.getByte();

            numBytesReadFromCurrentPacket++;

            if (numBytesReadFromCurrentPacket == packetSize) {
                signalEndOfPacket();
            }

            return singleBB;

        } catch (UtilException e) {
            // Too much data, or underlying dataProvider is in error.
            signalEndOfPacket();

            throw e;
        }
    }

    /**
     * Gets the next string of BYTEs (non-wide char format) from this
     * input stream.
     */
    public int getArrayOfBytes(byte[] outputArray, int startingOffset, int lengthForThisOperation)
    throws UtilException
    {
        // A non-positive length returns 0 before the no-data check, so it never throws.
        if (lengthForThisOperation <= 0) {
            return 0;
        }

        if (noMoreDataToRead) {
            throw new UtilException(1001);
        }

        try {
            int remaining = lengthForThisOperation;
            int totalBytesRead = 0;

            // The loop ends early only if a subclass hook sets noMoreDataToRead. In that case
            // fewer bytes than requested are returned.
            while (remaining != 0 && noMoreDataToRead != true) {
                if (numBytesReadFromCurrentPacket == 0) {
                    signalStartOfPacket();
                }

                int numBytesToReadFromThisPacket;

                // Here is how we calculate the number of bytes to read from
                // the stream for this packet:
                //   (1) If the number of bytes remaining to read (which is what
                //       remaining is) <= to the actual number of bytes remaining
                //       in this packet (which is packetSize - numBytesReadFromCurrentPacket)
                //
                //       then:
                //            numBytesToReadFromThisPacket = remaining.
                //
                //   (2) Otherwise:
                //            numBytesToReadFromThisPacket = packetSize - numBytesReadFromCurrentPacket

                if (remaining <= packetSize - numBytesReadFromCurrentPacket) {
                    // Each request is capped at the packet boundary. With a packet size of 1024,
                    // 1000 bytes already read and 100 requested, this reads 24 bytes and then 76.
                    numBytesToReadFromThisPacket = remaining;
                } else {
                    numBytesToReadFromThisPacket = packetSize - numBytesReadFromCurrentPacket;
                }

                int numBytesReadFromUnderlyingDataProvider =
                    dataProvider.getArrayOfBytes(outputArray, startingOffset + totalBytesRead, numBytesToReadFromThisPacket);

                remaining -= numBytesReadFromUnderlyingDataProvider;
                numBytesReadFromCurrentPacket += numBytesReadFromUnderlyingDataProvider;
                totalBytesRead += numBytesReadFromUnderlyingDataProvider;

                if (numBytesReadFromCurrentPacket == packetSize) {
                    signalEndOfPacket();
                }
            }

            return totalBytesRead;
        } catch (UtilException e) {
            // Too much data, or underlying dataProvider is in error.
            signalEndOfPacket();

            throw e;
        }
    }

    /**
     * Discards input until noMoreDataToRead is set. Nothing in this class sets it, so a subclass
     * must.
     */
    public void empty() throws UtilException
    {
        if (!noMoreDataToRead) {
            byte[] buffer = new byte[1024]; // 1K buffer cuz we won't use it anyway

            while (!noMoreDataToRead) {
		getArrayOfBytes(buffer, 0, buffer.length);
            }
        }
    }

    public int getNumBytesReadFromCurrentPacket() {
        return numBytesReadFromCurrentPacket;
    }

    /**
     * Each receive starts a fresh packet and allows reads again.
     */
    public void receive() throws UtilException {
        dataProvider.receive();

        numBytesReadFromCurrentPacket = 0;
	noMoreDataToRead = false;
    }

    public boolean moreUnbufferedDataToReturn() {
        return dataProvider.moreUnbufferedDataToReturn();
    }

    public void reset() {
    }
}
