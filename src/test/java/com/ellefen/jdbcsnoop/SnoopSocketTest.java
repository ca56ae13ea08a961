/*
 * Checks that SnoopSocket, wrapped around a real socket, passes bytes through unchanged in both
 * directions and writes a trace of each direction to a dump file. An echo thread on a loopback
 * server reads three bytes and returns them reversed, so the sent and received lines differ and
 * each can be found in the dump. The four properties switch tracing on and choose where the dump
 * goes and how its lines look.
 */
package com.ellefen.jdbcsnoop;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnoopSocketTest {

    @TempDir
    Path dir;

    @Test
    void tracesBothDirectionsToItsDumpFile() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread echo = new Thread(() -> {
                try (Socket s = server.accept()) {
                    // readNBytes(3) blocks until all three bytes arrive, so the reply goes out
                    // only after the client's whole write.
                    byte[] b = s.getInputStream().readNBytes(3);
                    s.getOutputStream().write(new byte[] { b[2], b[1], b[0] });
                } catch (Exception ignored) {
                }
            });
            echo.start();

            Properties props = new Properties();
            props.setProperty(SnoopSocket.DDTDBG_PROTOCOL_TRACEENABLE, "true");
            // The location is the temporary directory with a trailing slash. The dump then appears
            // as trc_0.txt inside it.
            props.setProperty(SnoopSocket.DDTDBG_PROTOCOL_TRACELOCATION, dir.toString() + "/");
            props.setProperty(SnoopSocket.DDTDBG_PROTOCOL_TRACEPREFIX, "trc");
            // With time stamps off, the dump starts with the fixed text "Send :", which the check
            // below relies on.
            props.setProperty(SnoopSocket.DDTDBG_PROTOCOL_TRACESHOWTIME, "false");
            assertTrue(SnoopSocket.isSnoopEnabled(props));

            SnoopSocket socket = new SnoopSocket(new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort()), props);
            OutputStream out = socket.getOutputStream();
            out.write(new byte[] { 0x41, 0x42, 0x43 });
            out.flush();
            InputStream in = socket.getInputStream();
            assertArrayEquals(new byte[] { 0x43, 0x42, 0x41 }, in.readNBytes(3));
            // Closing first, and joining the echo thread, means the dump is complete before it is
            // read.
            socket.close();
            echo.join();

            // The first dump for prefix "trc" is numbered 0, and snoopFileName holds its absolute
            // path.
            String dump = Files.readString(dir.resolve("trc_0.txt"));
            assertEquals(socket.snoopFileName, dir.resolve("trc_0.txt").toAbsolutePath().toString());
            assertTrue(dump.startsWith("Send :"), dump);
            // Bytes are traced as space-separated hex pairs, so 0x41 0x42 0x43 appear as "41 42
            // 43".
            assertTrue(dump.contains("41 42 43"), dump);
            assertTrue(dump.contains("Bytes Sent : 3"), dump);
            assertTrue(dump.contains("Receive :"), dump);
            assertTrue(dump.contains("43 42 41"), dump);
            assertTrue(dump.contains("Bytes Received : 3"), dump);
        }
    }
}
