package com.ellefen.cloudservice.servlets.messagequeue;

import static org.junit.jupiter.api.Assertions.*;

import com.ellefen.cloudservice.AccountDatabase;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.messagequeue.json.Message;
import com.ellefen.cloudservice.servlets.messagequeue.json.StringMessage;
import com.ellefen.cloudservice.spring.SpringBootstrapApplication;
import com.ellefen.stubs.NotificationServerStandIn;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.annotation.DirtiesContext;

/**
 * The application started in account-database mode with the hybrid message queue manager, whose
 * notification server is the stand-in; the test's own TcpV2MessageQueueManager is another server
 * reading the same broadcast topic.
 */
@SpringBootTest(classes = SpringBootstrapApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@DirtiesContext
class NotificationServerQueueTest {

	static final String TOPIC = "das-broadcast";

	@TempDir
	static Path root;

	static AccountDatabase db;
	static NotificationServerStandIn standIn;
	static int queuePort;

	@LocalServerPort
	int port;

	@BeforeAll
	static void start() throws Exception {
		Properties props = new Properties();
		standIn = new NotificationServerStandIn(props);
		standIn.start();
		queuePort = Integer.parseInt(props.getProperty("TcpPort"));
		db = new AccountDatabase(root);
		Path environment = root.resolve("accountdb/config/environment.xml");
		Files.writeString(environment, Files.readString(environment).replace("<MessageQueueManager type=\"MessageQueueManagerLocal\"/>",
				"<MessageQueueManager type=\"MessageQueueManagerHybrid\" hostname=\"127.0.0.1\" port=\"" + queuePort
						+ "\" timeout=\"5000\" dasBroadcastTopic=\"" + TOPIC + "\"/>"));
		db.useAsCatalinaHome();
	}

	@AfterAll
	static void stop() throws Exception {
		System.clearProperty("catalina.home");
		System.clearProperty("catalina.base");
		db.close();
		standIn.close();
	}

	@Test
	void aLimitChangeReachesEveryServerReadingTheBroadcastTopic() throws Exception {
		TcpV2MessageQueueManager otherServer = new TcpV2MessageQueueManager("127.0.0.1", queuePort, false, 5000, null);
		// the started server reads the topic from its first poll on, this one from now on
		for (int i = 0; i < 100 && !otherServer.listTopics().contains(TOPIC); i++) {
			Thread.sleep(100);
		}
		assertTrue(otherServer.getMessages(TOPIC).isEmpty());

		HttpResponse<String> put = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/admin/limits/3"))
				.header("Authorization", "Basic YWRtaW46YWRtaW4=").header("Content-Type", "application/json")
				.PUT(HttpRequest.BodyPublishers.ofString("{\"value\":120}")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, put.statusCode(), put.body());

		assertEquals(MessageType.SYSTEM_LIMIT_CHANGED, otherServer.getMessages(TOPIC).get(0).getType());
		Environment environment = Environment.getInstance();
		try {
			int timeout = 0;
			for (int i = 0; i < 100 && (timeout = environment.getMeterSettings().getSessionTimeout()) != 120; i++) {
				Thread.sleep(100);
			}
			assertEquals(120, timeout);
		} finally {
			Environment.release();
		}
	}

	@Test
	void theDispatcherLeavesOutAMessageItCannotReadAndHandsOnTheRest() throws Exception {
		Environment environment = Environment.getInstance();
		try {
			MessageQueueManager queue = environment.getMessageQueueManager();
			queue.getMessages("dispatcher-test"); // the server reads this topic from now on
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), queuePort)) {
				socket.getOutputStream().write("{\"operation\":\"POST_MESSAGE\",\"topic\":\"dispatcher-test\",\"contents\":{\"@class\":\".NoSuchMessage\"}}"
						.getBytes(StandardCharsets.UTF_8));
				assertTrue(new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"success\":true"));
			}
			queue.postMessage("dispatcher-test", "after it", null);

			BlockingQueue<Message> received = new LinkedBlockingQueue<>();
			MessageQueueDispatcher dispatcher = new MessageQueueDispatcher("dispatcher-test", environment);
			dispatcher.addListener(MessageType.ALL, received::add);
			Thread thread = new Thread(dispatcher);
			thread.start();
			Message first = received.poll(10, TimeUnit.SECONDS);
			dispatcher.close();
			thread.interrupt();
			assertEquals("after it", ((StringMessage) first).getMessage());
		} finally {
			Environment.release();
		}
	}
}
