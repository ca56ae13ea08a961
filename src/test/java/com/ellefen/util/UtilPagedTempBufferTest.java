package com.ellefen.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import org.junit.jupiter.api.Test;

class UtilPagedTempBufferTest {

    @Test
    void spillsPastItsBlocksAndReadsBack() throws Exception {
        // Two blocks of 1 KB in memory; 5 KB of data pushes blocks out to the temp file.
        UtilPagedTempBuffer buffer = new UtilPagedTempBuffer(2, 1);
        byte[] data = new byte[5 * 1024 + 7];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 31);
        assertEquals(data.length, buffer.write(0, data));
        buffer.writeInt(data.length, 0x01020304);
        assertEquals(data.length + 4, buffer.getSize());

        assertArrayEquals(data, buffer.read(0, data.length));
        assertEquals(0x01020304, buffer.readInt(data.length));
        try (InputStream in = buffer.getInputStream()) {
            assertArrayEquals(data, in.readNBytes(data.length));
        }

        assertEquals(2, buffer.read(data.length + 2, 8).length);
        UtilException e = assertThrows(UtilException.class, () -> buffer.read(buffer.getSize()));
        assertEquals(1016, e.getReason());
        buffer.truncate();
        assertEquals(0, buffer.getSize());
    }

    @Test
    void reasonTextsComeFromTheBundle() {
        UtilException e = new UtilException(1021, "nohost", true);
        assertEquals(1021, e.getReason());
        assertEquals("Unknown host: nohost", e.getMessage());
        assertEquals("The socket was closed.", e.createIOException().getMessage());
        assertTrue(new UtilException(9999).getMessage().endsWith("key: 9999"));
    }
}
