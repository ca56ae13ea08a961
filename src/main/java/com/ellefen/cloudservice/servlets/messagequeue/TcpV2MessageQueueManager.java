/*
 * Sends message queue operations to a notification server over TCP, one request per new
 * connection. Every public method goes through send, which opens the socket (TLS with hostname
 * checking when useSsl is set), writes the request as UTF-8 JSON, parses one reply of the expected
 * response class and turns any failure into a ServiceException. Reads identify themselves by a
 * reader id carried as the message body: getMessages sends nodeId, popMessage sends popReaderId,
 * and createTopic sends the caller's node id. No field changes after construction, so the methods
 * need no particular call order.
 */
package com.ellefen.cloudservice.servlets.messagequeue;

import com.ellefen.cloudservice.servlets.ErrorManager;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.messagequeue.json.GetMessagesResponse;
import com.ellefen.cloudservice.servlets.messagequeue.json.ListTopicsResponse;
import com.ellefen.cloudservice.servlets.messagequeue.json.Message;
import com.ellefen.cloudservice.servlets.messagequeue.json.PostMessageResponse;
import com.ellefen.cloudservice.servlets.messagequeue.json.Response;
import com.ellefen.cloudservice.servlets.messagequeue.json.StringMessage;
import com.ellefen.cloudservice.servlets.messagequeue.json.TCPRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The manager for MessageQueueManagerTCP2: each operation is one TCPRequest ("@class" JSON) sent
 * to the notification server on a new connection, over TLS when asked, and answered by one
 * Response of the operation's kind. The reads name this manager's node, as createTopic does, so
 * that the server gives each node every message of a topic; popMessage (the management API's
 * read) is a reader of its own, so that it takes none of the node's broadcasts.
 */
public class TcpV2MessageQueueManager implements MessageQueueManager
{
	private final String hostname;
	private final int port;
	private final boolean useSsl;
	private final int timeout;
	private final ErrorManager errorManager;
	/**
	 * Random for each instance, so a new manager always sends a different id from any earlier one.
	 */
	private final String nodeId = UUID.randomUUID ().toString ();
	/**
	 * Kept apart from nodeId so that popMessage and getMessages reach the server as two different
	 * readers.
	 */
	private final String popReaderId = UUID.randomUUID ().toString ();

	/**
	 * The timeout is in milliseconds and bounds both the connect and every read in send; zero
	 * means no limit for either, as with any java.net.Socket.
	 */
	public TcpV2MessageQueueManager (String pHostname, int pPort, boolean pUseSsl, int pTimeout, ErrorManager pErrorManager) throws ServiceException
	{
		// A null hostname or a port of zero or below is refused before any field is set.
		if ((pHostname == null) || (pPort <= 0))
		{
			throw pErrorManager.createError (222206091, new IllegalArgumentException ("hostname/port"));
		}
		hostname = pHostname;
		port = pPort;
		useSsl = pUseSsl;
		timeout = pTimeout;
		errorManager = pErrorManager;
	}

	@Override
	public void postMessage (String pTopic, String pMessage, String pKey) throws ServiceException
	{
		// The text and its key are wrapped in a StringMessage, which is the form popMessage
		// unwraps again.
		postMessage (pTopic, new StringMessage (pMessage, pKey), pKey);
	}

	@Override
	public void postMessage (String pTopic, Message pMessage, String pKey) throws ServiceException
	{
		send (MessageOperation.POST_MESSAGE, pTopic, pMessage, PostMessageResponse.class);
	}

	@Override
	public List<Message> getMessages (String pTopic) throws ServiceException
	{
		// The contents carry only the reader id, with no key; the messages come back as JSON texts
		// that are parsed one by one.
		GetMessagesResponse response = send (MessageOperation.GET_MESSAGES, pTopic, new StringMessage (nodeId, null), GetMessagesResponse.class);
		List<Message> messages = new ArrayList<> ();

		// A reply without a message list gives an empty list, never null.
		if (response.getMessages () != null)
		{
			for (String text : response.getMessages ())
			{
				try
				{
					messages.add (Message.parse (text));
				}
				catch (IOException ex)
				{
					// the others of the batch are already taken from the server: an unreadable
					// message is logged and left out
					LocalMessageQueueManager.logUnreadable (pTopic, text, ex);
				}
			}
		}
		return messages;
	}

	@Override
	public List<String> listTopics () throws ServiceException
	{
		ListTopicsResponse response = send (MessageOperation.LIST_TOPICS, null, null, ListTopicsResponse.class);

		// A reply with no topic list gives an empty list rather than null.
		return (response.getTopics () != null) ? response.getTopics () : new ArrayList<> ();
	}

	@Override
	public String popMessage (String pTopic) throws ServiceException
	{
		// Same reply shape as getMessages, sent under popReaderId; only the first text is used.
		GetMessagesResponse response = send (MessageOperation.POP_MESSAGE, pTopic, new StringMessage (popReaderId, null), GetMessagesResponse.class);
		List<String> messages = response.getMessages ();

		// A missing list and an empty list are both reported as null, meaning nothing was popped.
		if ((messages == null) || messages.isEmpty ())
		{
			return null;
		}
		try
		{
			// a text posted with postMessage (String, ...) travels as a StringMessage: its body is the message
			Message message = Message.parse (messages.get (0));
			// Any other Message kind is returned as its raw JSON text, without unwrapping.
			return (message instanceof StringMessage) ? ((StringMessage) message).getMessage () : messages.get (0);
		}
		catch (IOException ex)
		{
			// A text that does not parse as a Message is returned exactly as received.
			return messages.get (0);
		}
	}

	@Override
	public void createTopic (String pTopic, String pNodeId) throws ServiceException
	{
		send (MessageOperation.CREATE_TOPIC, pTopic, new StringMessage (pNodeId, null), PostMessageResponse.class);
	}

	@Override
	public void deleteTopic (String pTopic) throws ServiceException
	{
		send (MessageOperation.DELETE_TOPIC, pTopic, null, PostMessageResponse.class);
	}

	/**
	 * Sends one request and reads its reply; a reply without success becomes a warning that
	 * carries the server's error message.
	 */
	private <R extends Response> R send (MessageOperation pOperation, String pTopic, Message pContents, Class<R> pReplyClass) throws ServiceException
	{
		R reply;

		// A fresh, unconnected socket for each call; try-with-resources closes it after the reply
		// is parsed or on any failure, so no connection outlives a call.
		try (Socket socket = useSsl ? SSLSocketFactory.getDefault ().createSocket () : new Socket ())
		{
			if (socket instanceof SSLSocket)
			{
				SSLParameters params = ((SSLSocket) socket).getSSLParameters ();
				// HTTPS endpoint identification makes the TLS handshake check the server
				// certificate against hostname; without it any certificate that the trust store
				// accepts would be taken.
				params.setEndpointIdentificationAlgorithm ("HTTPS");
				((SSLSocket) socket).setSSLParameters (params);
			}
			// Connect and read share one timeout; a read that waits longer ends in
			// SocketTimeoutException, which is an IOException and so becomes the error below.
			socket.connect (new InetSocketAddress (hostname, port), timeout);
			socket.setSoTimeout (timeout);

			OutputStream out = socket.getOutputStream ();
			// The whole request is written as one UTF-8 JSON document and flushed before the reply
			// is awaited.
			out.write (new TCPRequest<Message> (pOperation, pTopic, pContents).toJSONString ().getBytes (StandardCharsets.UTF_8));
			out.flush ();

			reply = Response.parse (socket.getInputStream (), pReplyClass);
		}
		catch (IOException ex)
		{
			// Connect, write, read and parse failures all become the same error carrying the
			// topic, which is null for listTopics.
			throw errorManager.createError (222206084, pTopic, ex);
		}

		// Checked after the socket is closed: a failure reported by the server becomes a warning
		// with the server's text, not an I/O error.
		if (!reply.getSuccess ())
		{
			throw errorManager.createWarning (222206086, reply.getErrorMessage ());
		}
		return reply;
	}
}
