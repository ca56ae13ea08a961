package com.ellefen.cloudservice.servlets.messagequeue;

import static org.junit.jupiter.api.Assertions.*;

import com.ellefen.cloudservice.ServerTest;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.messagequeue.json.Message;
import com.ellefen.cloudservice.servlets.messagequeue.json.StringMessage;
import com.ellefen.stubs.NotificationServerStandIn;
import java.net.InetAddress;
import java.net.Socket;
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

/**
 * The application started in account-database mode with the hybrid message queue manager, whose
 * notification server is the stand-in; the test's own TcpV2MessageQueueManager is another server
 * reading the same broadcast topic.
 */
class NotificationServerQueueTest extends ServerTest {

	/**
	 * The rewritten configuration and the test's own managers both use this name, so they read the
	 * same topic.
	 */
	static final String TOPIC = "das-broadcast";

	static NotificationServerStandIn standIn;
	static int queuePort;

	@BeforeAll
	static void start() throws Exception {
		Properties props = new Properties();
		standIn = new NotificationServerStandIn(props);
		standIn.start();
		queuePort = Integer.parseInt(props.getProperty("TcpPort"));
		Path environment = root.resolve("accountdb/config/environment.xml");
		// replace needs the exact element text. If the shipped file differs, nothing is replaced
		// and the application keeps its local queue manager.
		Files.writeString(environment, Files.readString(environment).replace("<MessageQueueManager type=\"MessageQueueManagerLocal\"/>",
				"<MessageQueueManager type=\"MessageQueueManagerHybrid\" hostname=\"127.0.0.1\" port=\"" + queuePort
						+ "\" timeout=\"5000\" dasBroadcastTopic=\"" + TOPIC + "\"/>"));
	}

	@AfterAll
	static void stop() throws Exception {
		standIn.close();
	}

	@Test
	void aLimitChangeReachesEveryServerReadingTheBroadcastTopic() throws Exception {
		TcpV2MessageQueueManager otherServer = new TcpV2MessageQueueManager("127.0.0.1", queuePort, false, 5000, null);
		// the started server reads the topic from its first poll on, this one from now on
		for (int i = 0; i < 100 && !otherServer.listTopics().contains(TOPIC); i++) {
			Thread.sleep(100);
		}
		// This first read drains anything already queued, so the later get(0) can only be the
		// broadcast caused by the PUT below.
		assertTrue(otherServer.getMessages(TOPIC).isEmpty());

		HttpResponse<String> put = send("PUT", "/api/admin/limits/3", "{\"value\":120}", "Authorization", basic("admin:admin"), "Content-Type", "application/json");
		assertEquals(200, put.statusCode(), put.body());

		// get(0) throws IndexOutOfBoundsException if the broadcast did not reach this reader.
		assertEquals(MessageType.SYSTEM_LIMIT_CHANGED, otherServer.getMessages(TOPIC).get(0).getType());
		assertEquals(120, sessionTimeout(120));
	}

	@Test
	void aReadThroughTheManagementApiGivesTheBodyAsPostedAndTakesNoBroadcast() throws Exception {
		String admin = basic("admin:admin");
		assertEquals(201, send("POST", "/api/mgmt/messages/topics/api-test", "{\"a\":[1]}", "Authorization", admin).statusCode());
		assertEquals(201, send("POST", "/api/mgmt/messages/topics/api-test", "some text", "Authorization", admin).statusCode());
		// Both bodies come back as JSON strings exactly as posted: the JSON body is escaped text,
		// not parsed into an object.
		assertAnswer(200, "{\"messages\":[\"{\\\"a\\\":[1]}\",\"some text\"]}", send("GET", "/api/mgmt/messages/topics/api-test", null, "Authorization", admin));

		send("GET", "/api/mgmt/messages/topics/" + TOPIC, null, "Authorization", admin); // a user reads the broadcast topic from now on
		send("PUT", "/api/admin/limits/3", "{\"value\":90}", "Authorization", admin, "Content-Type", "application/json");
		// The second read of the broadcast topic shows the limit change posted after the first
		// read.
		assertAnswer(200, "SYSTEM_LIMIT_CHANGED", send("GET", "/api/mgmt/messages/topics/" + TOPIC, null, "Authorization", admin));
		assertEquals(90, sessionTimeout(90));
	}

	@Test
	void theDispatcherLeavesOutAMessageItCannotReadAndHandsOnTheRest() throws Exception {
		// This is the application's shared environment. The finally block releases it whatever the
		// outcome.
		Environment environment = Environment.getInstance();
		try {
			MessageQueueManager queue = environment.getMessageQueueManager();
			queue.getMessages("dispatcher-test"); // the server reads this topic from now on
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), queuePort)) {
				socket.getOutputStream().write("{\"operation\":\"POST_MESSAGE\",\"topic\":\"dispatcher-test\",\"contents\":{\"@class\":\".NoSuchMessage\"}}"
						.getBytes(StandardCharsets.UTF_8));
				assertTrue(new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"success\":true"));
			}
			// A readable message is queued behind the unreadable one.
			queue.postMessage("dispatcher-test", "after it", null);

			BlockingQueue<Message> received = new LinkedBlockingQueue<>();
			MessageQueueDispatcher dispatcher = new MessageQueueDispatcher("dispatcher-test", environment);
			// MessageType.ALL makes every message type reach the listener, which queues it for the
			// test.
			dispatcher.addListener(MessageType.ALL, received::add);
			Thread thread = new Thread(dispatcher);
			thread.start();
			// poll waits up to ten seconds and gives null on time-out. The first message handed on
			// must be the readable one, so the dispatcher skipped the bad message instead of
			// stopping.
			Message first = received.poll(10, TimeUnit.SECONDS);
			dispatcher.close();
			thread.interrupt();
			assertEquals("after it", ((StringMessage) first).getMessage());
		} finally {
			Environment.release();
		}
	}
}
