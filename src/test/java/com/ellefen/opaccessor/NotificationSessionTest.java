package com.ellefen.opaccessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.opaccessor.ConnectionQueue.ConnectedSocket;
import com.ellefen.opaccessor.shared.OnPremiseEncryption;
import com.ellefen.stubs.NotificationServerStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The connector's notification session on loopback. A small HTTP handler here gives the token and
 * the registration key in place of the cloud service's /auth and /devices routes.
 * Needs OP_USER and OP_PASSWORD, which the pom gives the tests.
 */
class NotificationSessionTest {

	private static final Logger logger = Logger.getLogger("test.notification");
	/**
	 * These bytes are sent Base64-encoded as "registrationKey". The contact check below finds the
	 * last one at offset 12 of what the client sends.
	 */
	private static final byte[] REGISTRATION_KEY = { 11, 22, 33, 44, 55, 66, 77, 88 };

	@TempDir
	Path dir;
	private HttpServer cloud;
	private final Properties props = new Properties();

	@BeforeEach
	void startCloudRoutes() throws Exception {
		cloud = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		cloud.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The format carries no zone and no fraction of a second. createdAt is now and
			// expiresAt is 3600000 ms, one hour, later.
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			long now = System.currentTimeMillis();
			// Only the path suffix decides the answer, so every path not ending in /auth gets the
			// registration key.
			String body = path.endsWith("/auth")
					? "{\"key\":\"token\",\"createdAt\":\"" + f.format(new Date(now)) + "\",\"expiresAt\":\"" + f.format(new Date(now + 3600000)) + "\"}"
					: "{\"registrationKey\":\"" + Base64.getEncoder().encodeToString(REGISTRATION_KEY) + "\"}";
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		cloud.start();

		props.setProperty("RestServer", "localhost");
		props.setProperty("RestPortHttp", String.valueOf(cloud.getAddress().getPort()));
		props.setProperty("ConnectionType", "0");
		props.setProperty("NotificationConnection", "2");
		props.setProperty("TcpServer", "localhost");
		props.setProperty("TcpPort", "0");
		props.setProperty("OnPremiseServer", "localhost");
		props.setProperty("OnPremisePort", "0");
		props.setProperty("AuthKey", "auth-key");
		// One second between failed connects keeps retries inside the test's time limits.
		props.setProperty("ConnectFailedSleepSecs", "1");
	}

	@AfterEach
	void stop() {
		// stopService is static, so it ends whatever service the test started. Resetting the key
		// keeps later tests from inheriting AuthKey.
		NotificationClient.stopService();
		cloud.stop(0);
		OnPremiseEncryption.init(null);
	}

	private OnPremiseProperties writeProperties() throws Exception {
		Path file = dir.resolve("OnPremise.properties");
		try (FileWriter w = new FileWriter(file.toFile())) {
			props.store(w, null);
		}
		OnPremiseProperties onPremise = new OnPremiseProperties(file.toString(), dir.resolve("versioninfo.json").toString(), logger);
		// The key comes from the loaded file, so init must follow loading.
		OnPremiseEncryption.init(onPremise.getProperty("AuthKey"));
		return onPremise;
	}

	@Test
	@Timeout(30)
	void sessionWithStandInHandsOutTunnelSocket() throws Exception {
		try (NotificationServerStandIn standIn = new NotificationServerStandIn(props)) {
			standIn.start();
			OnPremiseProperties onPremise = writeProperties();
			ConnectionQueue queue = new ConnectionQueue(logger, onPremise);
			// The queue runs on its own thread and receives the sockets that the notification
			// client hands it.
			Thread queueThread = new Thread(queue);
			queueThread.start();
			NotificationClient.startService(onPremise, logger, queue);

			// takeConnectedSocket blocks until a tunnel exists. @Timeout(30) bounds that wait.
			ConnectedSocket socket = queue.takeConnectedSocket();
			assertNotNull(socket.getRoutingKey());
			// the stand-in's end of the tunnel echoes
			socket.getSocketChannel().write(ByteBuffer.wrap("ping".getBytes(StandardCharsets.UTF_8)));
			ByteBuffer echo = ByteBuffer.allocate(4);
			// A channel read may return fewer bytes than asked for, so the loop reads until all
			// four are in.
			while (echo.hasRemaining()) {
				socket.getSocketChannel().read(echo);
			}
			assertEquals("ping", new String(echo.array(), StandardCharsets.UTF_8));
			socket.getSocketChannel().close();
			queue.shutdown();
		}
	}

	@Test
	void unknownContactReplyEndsTheAttempts() throws Exception {
		// The client is built directly, with no session, only to call handleContactReply.
		NotificationClient client = new NotificationClient(writeProperties(), logger);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Code 9 maps to UNEXECPTED and code 6 to RECONNECT. Neither makes the client write
		// anything to the stream.
		assertEquals(NotificationClient.ContactResult.UNEXECPTED, client.handleContactReply(9, out));
		assertEquals(NotificationClient.ContactResult.RECONNECT, client.handleContactReply(6, out));
		assertEquals(0, out.size());
	}

	@Test
	@Timeout(30)
	void silentServerGetsHeartbeatThenSessionEnds() throws Exception {
		// This server accepts the connection but never speaks first.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			props.setProperty("TcpPort", String.valueOf(silent.getLocalPort()));
			props.setProperty("KeepAwakeIntervalTcp", "1");
			// One-second intervals make the heartbeat and the time-out happen well within the
			// 30-second limit.
			props.setProperty("ConnectTimeoutSecsTcp", "1");
			OnPremiseProperties onPremise = writeProperties();
			NotificationClient.startService(onPremise, logger, new ConnectionQueue(logger, onPremise));

			try (Socket s = silent.accept()) {
				InputStream in = s.getInputStream();
				// The client's contact message is 13 bytes. The test checks only its first byte
				// against 0x56 and its last against the key's final byte.
				byte[] contact = in.readNBytes(13);
				assertEquals(0x56, contact[0]);
				assertEquals(REGISTRATION_KEY[7], contact[12]);
				// The test sends a single 4, which the client answers in kind.
				s.getOutputStream().write(4);
				assertEquals(4, in.read()); // the echo of our heartbeat
				long start = System.nanoTime();
				assertEquals(4, in.read()); // the connector's own heartbeat after its read time-out
				// Although both intervals are 1 second, the test requires at least five seconds
				// before the connector's own heartbeat.
				assertTrue(TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - start) >= 5);
				assertEquals(-1, in.read()); // out of retries, the connector closes the session
			}
		}
	}
}
