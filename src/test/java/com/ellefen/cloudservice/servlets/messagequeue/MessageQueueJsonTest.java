/*
 * Checks that queue messages survive a JSON round trip and that two queue managers deliver them.
 * The first two tests write each message, and a TCPRequest wrapping one, with toJSONString and
 * read it back through Message.parse or TCPRequest.parseTCP, then compare class and values. The
 * local-queue test posts to an in-memory manager and drains a topic. The last test acts as a
 * notification server on a loopback socket: it captures the request that TcpV2MessageQueueManager
 * sends and answers it with a reply holding one serialized message.
 */
package com.ellefen.cloudservice.servlets.messagequeue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.cloudservice.servlets.messagequeue.json.ConnectorUpdatedMessage;
import com.ellefen.cloudservice.servlets.messagequeue.json.DataSourceChangedMessage;
import com.ellefen.cloudservice.servlets.messagequeue.json.Message;
import com.ellefen.cloudservice.servlets.messagequeue.json.OAuthClientAppChangeMsg;
import com.ellefen.cloudservice.servlets.messagequeue.json.StringMessage;
import com.ellefen.cloudservice.servlets.messagequeue.json.TCPRequest;
import com.ellefen.cloudservice.servlets.messagequeue.json.TestMessage;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/**
 * Queue messages travel as JSON whose "@class" property names the message class; reading that
 * text back must give the same class with the same values.
 */
class MessageQueueJsonTest
{
	@Test
	void messagesComeBackAsTheirOwnClassWithTheirValues () throws Exception
	{
		// Each entry needs Jackson to rebuild the object in a different way, as the trailing notes
		// say. Entries 0 and 2 are read again after the loop to check fields that the loop itself
		// does not compare.
		Message[] messages = {
			new StringMessage ("hello", "k1"),                    // creator with key
			new ConnectorUpdatedMessage ("node-2", "conn-7"),     // creator with sender
			OAuthClientAppChangeMsg.createInstance (42),          // no-arg constructor and setter
			new TestMessage (5L, "s1", 9),                        // creator with primitives
			new Message (MessageType.WHITELIST_CHANGED)           // the base class itself
		};

		for (Message message : messages)
		{
			String json = message.toJSONString ();
			// The "@class" value is the simple class name with a leading dot, for example
			// ".StringMessage" for messages[0]. The JSON is passed as the failure message so a
			// mismatch shows the whole text.
			assertTrue (json.contains ("\"@class\":\"." + message.getClass ().getSimpleName () + "\""), json);

			Message back = Message.parse (json);
			// assertSame on the Class objects requires the exact subclass back, not just some
			// Message.
			assertSame (message.getClass (), back.getClass ());
			assertEquals (message.getType (), back.getType ());
			assertEquals (message.getTimestamp (), back.getTimestamp ());
			// Writing the parsed object again and comparing the text catches any field that is
			// lost or changed in the round trip, beyond type and timestamp.
			assertEquals (json, back.toJSONString ());
		}
		assertEquals ("k1", ((StringMessage) Message.parse (messages[0].toJSONString ())).getKey ());
		assertEquals (42, ((OAuthClientAppChangeMsg) Message.parse (messages[2].toJSONString ())).getApplicationId ());
	}

	@Test
	void tcpRequestCarriesOperationTopicAndMessage () throws Exception
	{
		// The contents are typed as the base Message but hold a DataSourceChangedMessage. parseTCP
		// must therefore recover the subclass from the contents' own "@class".
		TCPRequest<Message> request = new TCPRequest<> (MessageOperation.POST_MESSAGE, "das-broadcast", new DataSourceChangedMessage (7));

		TCPRequest<? extends Message> back = TCPRequest.parseTCP (request.toJSONString (), new ObjectMapper ());

		assertEquals (MessageOperation.POST_MESSAGE, back.getOperation ());
		assertEquals ("das-broadcast", back.getTopic ());
		// If the subclass were lost, this cast would throw ClassCastException.
		assertEquals (7, ((DataSourceChangedMessage) back.getContents ()).getDataSourceId ());
	}

	@Test
	void localQueueHandsBackPostedMessagesInOrderOnce () throws Exception
	{
		LocalMessageQueueManager queue = new LocalMessageQueueManager (null);

		queue.postMessage ("t", new StringMessage ("first", null), null);
		queue.postMessage ("t", new DataSourceChangedMessage (3), null);

		// getMessages returns everything queued on the topic, in posting order, as the index
		// checks show.
		List<Message> received = queue.getMessages ("t");
		assertEquals (2, received.size ());
		assertEquals ("first", ((StringMessage) received.get (0)).getMessage ());
		assertEquals (3, ((DataSourceChangedMessage) received.get (1)).getDataSourceId ());
		// A second read of the same topic is empty, so getMessages removes what it returns and
		// each message is delivered once.
		assertTrue (queue.getMessages ("t").isEmpty ());
		// popMessage on a topic that never had a post gives null rather than throwing.
		assertNull (queue.popMessage ("other"));
	}

	@Test
	void notificationServerRepliesAreReadBackAsMessages () throws Exception
	{
		ObjectMapper mapper = new ObjectMapper ();
		String queued = new StringMessage ("from the server", "k9").toJSONString ();

		// Port 0 lets the system pick a free port. A backlog of 1 is enough for the single
		// connection the manager opens.
		try (ServerSocket server = new ServerSocket (0, 1, InetAddress.getLoopbackAddress ()))
		{
			// The accept runs on a pool thread because getMessages below blocks until the reply
			// arrives. The future returns the request JSON so the main thread can check it
			// afterwards.
			CompletableFuture<JsonNode> request = CompletableFuture.supplyAsync (() -> {
				try (Socket socket = server.accept ())
				{
					JsonParser parser = mapper.getFactory ().createParser (socket.getInputStream ());
					// Without this, readTree would close the socket's input stream, and closing a
					// socket's stream closes the socket before the reply can be written.
					parser.disable (JsonParser.Feature.AUTO_CLOSE_SOURCE);
					JsonNode read = mapper.readTree (parser);
					OutputStream out = socket.getOutputStream ();
					// writeValueAsString on a String gives a quoted, escaped JSON string. The
					// "messages" array therefore holds the serialized message as text, and the
					// manager must parse each element a second time.
					out.write (("{\"success\":true,\"messages\":[" + mapper.writeValueAsString (queued) + "]}").getBytes (StandardCharsets.UTF_8));
					out.flush ();
					return read;
				}
				catch (Exception ex)
				{
					// Wrapping the exception lets the lambda throw a checked failure.
					// request.get() then rethrows it as an ExecutionException in the test thread.
					throw new IllegalStateException (ex);
				}
			});

			TcpV2MessageQueueManager queue = new TcpV2MessageQueueManager ("127.0.0.1", server.getLocalPort (), false, 5000, null);
			List<Message> received = queue.getMessages ("das-broadcast");

			// request.get() waits for the pool thread, which finishes only after writing the
			// reply, so these checks see the request exactly as it was read.
			assertEquals ("GET_MESSAGES", request.get ().get ("operation").asText ());
			assertEquals ("das-broadcast", request.get ().get ("topic").asText ());
			assertEquals (1, received.size ());
			assertEquals ("from the server", ((StringMessage) received.get (0)).getMessage ());
		}
	}
}
