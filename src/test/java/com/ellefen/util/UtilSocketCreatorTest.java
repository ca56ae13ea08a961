/*
 * Tests plain sockets from UtilSocketCreator against a loopback echo server started once for the
 * class. roundTrip writes text and reads back exactly as many bytes, so each check proves the
 * connection carries data both ways; the TLS tests reuse it. The tests cover options given as
 * properties, the fallback of buffer sizes, the parallel connect of MULTISUBNETFAILOVER, a refused
 * port, an HTTP CONNECT proxy that opens or refuses the tunnel, and a traced socket that writes a
 * dump file.
 */
package com.ellefen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ellefen.jdbcsnoop.SnoopSocket;

class UtilSocketCreatorTest {

	static ServerSocket echo;

	@BeforeAll
	static void start() throws IOException {
		echo = LoopbackServers.echo(LoopbackServers.listen());
	}

	@AfterAll
	static void stop() throws IOException {
		echo.close();
	}

	static String roundTrip(Socket s, String text) throws IOException {
		s.getOutputStream().write(text.getBytes(StandardCharsets.US_ASCII));
		s.getOutputStream().flush();
		// readNBytes waits for text.length() bytes or end of stream; bytes equal chars because
		// each ASCII char is one byte.
		return new String(s.getInputStream().readNBytes(text.length()), StandardCharsets.US_ASCII);
	}

	@Test
	void plainSocketHasTheOptionsApplied() throws Exception {
		Properties p = new Properties();
		p.setProperty("CREATESOCKETTIMEOUT", "5000");
		p.setProperty("SOCKETSENDBUFFERSIZE", "8192");
		p.setProperty("SOCKETRECEIVEBUFFERSIZE", "8192");
		p.setProperty("KEEPALIVE", "true");
		p.setProperty("TCPSOCKETLINGER", "3");
		try (Socket s = UtilSocketCreator.getSocket("localhost", echo.getLocalPort(), p)) {
			assertTrue(s.getKeepAlive());
			assertEquals(3, s.getSoLinger());
			// TCP_NODELAY is on although no property asked for it.
			assertTrue(s.getTcpNoDelay());
			// The OS may double the size it was given.
			assertTrue(s.getSendBufferSize() <= 16384, "send buffer " + s.getSendBufferSize());
			assertTrue(s.getReceiveBufferSize() <= 16384, "receive buffer " + s.getReceiveBufferSize());
			assertEquals("ping", roundTrip(s, "ping"));
		}
	}

	@Test
	void bufferSizeFallsBackToTheDefaultExceptForMinusOne() throws Exception {
		try (Socket os = new Socket(); Socket zero = new Socket(); Socket negative = new Socket(); Socket minusOne = new Socket()) {
			Properties p = new Properties();
			p.setProperty(UtilSocketCreator.SOCKET_SEND_BUFFER_SIZE, "0");
			UtilSocketCreator.applySocketBufferSizeOptions(zero, p, 0, 4096);
			p.setProperty(UtilSocketCreator.SOCKET_SEND_BUFFER_SIZE, "-5");
			UtilSocketCreator.applySocketBufferSizeOptions(negative, p, 0, 4096);
			p.setProperty(UtilSocketCreator.SOCKET_SEND_BUFFER_SIZE, "-1");
			UtilSocketCreator.applySocketBufferSizeOptions(minusOne, p, 0, 4096);
			// 0 and -5 both take the fallback passed in, 4096, which the OS may double to 8192,
			// while -1 leaves the OS default of a plain new socket.
			assertTrue(zero.getSendBufferSize() <= 8192 && zero.getSendBufferSize() != os.getSendBufferSize());
			assertEquals(zero.getSendBufferSize(), negative.getSendBufferSize());
			assertEquals(os.getSendBufferSize(), minusOne.getSendBufferSize());
		}
	}

	@Test
	void multiSubnetFailoverConnectsInParallel() throws Exception {
		Properties p = new Properties();
		p.setProperty("MULTISUBNETFAILOVER", "true");
		// Given in seconds; 7 shows up as 7000 ms below.
		p.setProperty("LOGINTIMEOUT", "7");
		try (Socket s = UtilSocketCreator.getSocket("localhost", echo.getLocalPort(), p)) {
			// That path sets the login timeout as the read timeout.
			assertEquals(7000, s.getSoTimeout());
			assertEquals("ping", roundTrip(s, "ping"));
		}
	}

	@Test
	void refusedConnectionIsReason1020() throws Exception {
		int port;
		// Binding and closing at once yields a port with nothing listening, so the connect is
		// refused.
		try (ServerSocket closed = LoopbackServers.listen()) {
			port = closed.getLocalPort();
		}
		UtilException e = assertThrows(UtilException.class,
				() -> UtilSocketCreator.getSocket("localhost", port, new Properties()));
		assertEquals(1020, e.getReason());
	}

	@Test
	void connectProxyOpensTheTunnelOrRefusesIt() throws Exception {
		try (ServerSocket open = LoopbackServers.listen(); ServerSocket refusing = LoopbackServers.listen()) {
			List<String> requests = LoopbackServers.connectProxy(open, 200);
			LoopbackServers.connectProxy(refusing, 403);
			Properties p = new Properties();
			p.setProperty("PROXYHOST", "127.0.0.1");
			p.setProperty("PROXYPORT", String.valueOf(open.getLocalPort()));
			try (Socket s = UtilSocketCreator.getSocket("localhost", echo.getLocalPort(), p)) {
				// The socket's peer is the proxy, not the echo server, since the echo traffic runs
				// through the tunnel.
				assertEquals(open.getLocalPort(), s.getPort());
				assertEquals("ping", roundTrip(s, "ping"));
			}
			assertEquals("CONNECT localhost:" + echo.getLocalPort() + " HTTP/1.1", requests.get(0));

			p.setProperty("PROXYPORT", String.valueOf(refusing.getLocalPort()));
			UtilException e = assertThrows(UtilException.class,
					() -> UtilSocketCreator.getSocket("localhost", echo.getLocalPort(), p));
			// A refused tunnel gives the same reason as a refused connection, and the message
			// carries the proxy's 403 status.
			assertEquals(1020, e.getReason());
			assertTrue(e.getMessage().contains("403"), e.getMessage());
		}
	}

	@Test
	void tracedSocketWritesItsDump(@TempDir Path dir) throws Exception {
		Properties p = new Properties();
		p.setProperty(SnoopSocket.DDTDBG_PROTOCOL_TRACEENABLE, "true");
		// The dump goes to dir with prefix "trc"; the file read below is trc_0.txt.
		p.setProperty(SnoopSocket.DDTDBG_PROTOCOL_TRACELOCATION, dir.toString() + File.separator);
		p.setProperty(SnoopSocket.DDTDBG_PROTOCOL_TRACEPREFIX, "trc");
		try (Socket s = UtilSocketCreator.getSocket("localhost", echo.getLocalPort(), p)) {
			assertInstanceOf(SnoopSocket.class, s);
			assertEquals("ping", roundTrip(s, "ping"));
		}
		// SnoopSocketTest checks the dump's layout.
		String dump = Files.readString(dir.resolve("trc_0.txt"));
		// 4 bytes each way, the length of "ping".
		assertTrue(dump.contains("Bytes Sent : 4") && dump.contains("Bytes Received : 4"), dump);
	}
}
