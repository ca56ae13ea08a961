/*
 * Adds three stream records of 6, 4 and 6 bytes to a CircularJitRecordQueue constructed with (2,
 * 10). The three adds must finish within one second, and all three must count as added.
 */
package com.ellefen.util.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

class CircularJitRecordQueueTest {

    private static void addStream(CircularJitRecordQueue queue, int length) {
        byte[] bytes = new byte[length];
        LogRecord record = new LogRecord(Level.FINE, "");
        // The parameters carry the input direction, the byte array, offset 0 and the full length;
        // the same array is also handed to addRecord.
        record.setParameters(new Object[] { JitQueueRecord.JitStreamRecord.IO_INPUT, bytes, 0, length, null });
        queue.addRecord(new JitQueueRecord.JitStreamRecord(record), bytes);
    }

    @Test
    void wrapsOverStreamRecordsWithoutHanging() {
        CircularJitRecordQueue queue = new CircularJitRecordQueue(2, 10);
        // The adds run on another thread that is aborted after one second, so a hang fails the
        // test instead of stalling the build.
        assertTimeoutPreemptively(Duration.ofSeconds(1), () -> {
            addStream(queue, 6);
            addStream(queue, 4);
            addStream(queue, 6);
        });
        assertEquals(3, queue.getTotalRecordsAdded());
    }
}
