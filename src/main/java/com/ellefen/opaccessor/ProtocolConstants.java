/*
 * Integer type codes from 0 to 7 and two byte sequences, all public static constants with no
 * behavior.
 */
package com.ellefen.opaccessor;

public class ProtocolConstants {
    public static final int TYPE_0 = 0;
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    public static final int PACKET_HEARTBEAT = 4;
    public static final int PACKET_DISCONNECT = 5;
    public static final int PACKET_RECONNECT = 6;
    public static final int PACKET_EXTENDED = 7;

    public static final byte[] MAGIC =
    {
      0x56,(byte)0x4B,0x1E,0x09     // VK^0x1E^0x09
    };

    /**
     * Begins with the same four bytes as MAGIC and appends one more byte.
     */
    public static final byte[] MAGIC_WITH_VERSION =
    {
      0x56,(byte)0x4B,0x1E,0x09,0x01// VK^0x1E^0x09^0x01
    };
}
