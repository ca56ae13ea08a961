/*
 * Exercises the paged temp buffer with 1 KB blocks and room for only one or two of them in memory,
 * so that larger data spills blocks to a temp file and reads must bring them back. The tests cover
 * positional byte and int writes and reads, stream access, reads at and past the end, the refusal
 * of an OutputStream write that would not fit when spilling is off, and an overwrite from an
 * InputStream of a block already on disk. The last test checks the reason texts of UtilException.
 */
package com.ellefen.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class UtilPagedTempBufferTest {

    @Test
    void spillsPastItsBlocksAndReadsBack() throws Exception {
        // Two blocks of 1 KB in memory; 5 KB of data pushes blocks out to the temp file.
        UtilPagedTempBuffer buffer = new UtilPagedTempBuffer(2, 1);
        // 5 KB + 7 bytes fills five whole blocks and leaves 7 bytes in a sixth, so the last block
        // is only partly used.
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

        // Asking for 8 bytes at size - 2 returns only the 2 bytes that are left.
        assertEquals(2, buffer.read(data.length + 2, 8).length);
        // A read at getSize(), one past the last byte, fails with reason 1016.
        UtilException e = assertThrows(UtilException.class, () -> buffer.read(buffer.getSize()));
        assertEquals(1016, e.getReason());
        buffer.truncate();
        assertEquals(0, buffer.getSize());
    }

    @Test
    void outputStreamRefusesAWriteThatOnlyPartlyFits() throws Exception {
        // Two blocks of 1 KB and no temp file: 2048 bytes in all.
        UtilPagedTempBuffer buffer = new UtilPagedTempBuffer(2, 1);
        buffer.setOverflowToDisk(false);
        OutputStream out = buffer.getOutputStream();
        // 1500 of the 2048 bytes fit; the next 1000 would need 2500, so the whole write is refused
        // rather than split.
        out.write(new byte[1500]);
        assertThrows(IOException.class, () -> out.write(new byte[1000]));
    }

    @Test
    void streamOverwriteOfASpilledBlockKeepsItsOwnData() throws Exception {
        // One block of 1 KB in memory, so block 0 goes to the temp file when block 1 is written.
        UtilPagedTempBuffer buffer = new UtilPagedTempBuffer(1, 1);
        byte[] a = new byte[1024];
        byte[] b = new byte[1024];
        byte[] c = new byte[10];
        Arrays.fill(a, (byte) 'A');
        Arrays.fill(b, (byte) 'B');
        Arrays.fill(c, (byte) 'C');
        buffer.write(0, a);
        buffer.write(1024, b);
        // The stream holds only 10 of the 1024 bytes asked for, and the result is the count
        // actually written.
        assertEquals(10, buffer.write(0, new ByteArrayInputStream(c), 1024));
        // Byte 500 must still be 'A': rewriting the spilled block 0 from the stream keeps its old
        // bytes past the first 10, and block 1 keeps its own.
        assertEquals('C', buffer.read(9));
        assertEquals('A', buffer.read(500));
        assertEquals('B', buffer.read(1500));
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
