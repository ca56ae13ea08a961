/*
 * Publishes each message by opening a new socket to the configured host and port, writing one
 * MessageJSON, parsing one ResponseJSON from the reply and closing the connection. The constructor
 * rejects a null host or a port of zero or below with error 222206091. Both post forms build the
 * MessageJSON the same way and send a null key as an empty one. Every read or topic operation
 * throws error 222206084 naming the topic. A reply that does not report success becomes warning
 * 222206086 carrying the server's message.
 */
package com.ellefen.cloudservice.servlets.messagequeue;

import com.ellefen.cloudservice.servlets.ErrorManager;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.messagequeue.json.Message;
import com.ellefen.cloudservice.servlets.messagequeue.json.MessageJSON;
import com.ellefen.cloudservice.servlets.messagequeue.json.ResponseJSON;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

/**
 * The manager for MessageQueueManagerTCP, the first notification server protocol: a MessageJSON
 * written on a new connection, answered by a ResponseJSON. That protocol only publishes, so
 * Environment runs no dispatcher for this type and the reading and topic operations fail.
 */
public class TcpMessageQueueManager implements MessageQueueManager
{
	private final String hostname;
	private final int port;
	/**
	 * Used as both the connect timeout and the read timeout, in milliseconds; 0 waits without
	 * limit.
	 */
	private final int timeout;
	private final ErrorManager errorManager;

	public TcpMessageQueueManager (String pHostname, int pPort, int pTimeout, ErrorManager pErrorManager) throws ServiceException
	{
		if ((pHostname == null) || (pPort <= 0))
		{
			throw pErrorManager.createError (222206091, new IllegalArgumentException ("hostname/port"));
		}
		hostname = pHostname;
		port = pPort;
		timeout = pTimeout;
		errorManager = pErrorManager;
	}

	@Override
	public void postMessage (String pTopic, String pMessage, String pKey) throws ServiceException
	{
		// MessageJSON needs a key; the broadcasts (Environment.postMessage) have none
		send (new MessageJSON (pTopic, (pKey == null) ? "" : pKey, pMessage, null, errorManager));
	}

	@Override
	public void postMessage (String pTopic, Message pMessage, String pKey) throws ServiceException
	{
		send (new MessageJSON (pTopic, (pKey == null) ? "" : pKey, pMessage, null, errorManager));
	}

	@Override
	public List<Message> getMessages (String pTopic) throws ServiceException
	{
		throw unsupported (pTopic);
	}

	@Override
	public List<String> listTopics () throws ServiceException
	{
		throw unsupported (null);
	}

	@Override
	public String popMessage (String pTopic) throws ServiceException
	{
		throw unsupported (pTopic);
	}

	@Override
	public void createTopic (String pTopic, String pNodeId) throws ServiceException
	{
		throw unsupported (pTopic);
	}

	@Override
	public void deleteTopic (String pTopic) throws ServiceException
	{
		throw unsupported (pTopic);
	}

	private ServiceException unsupported (String pTopic)
	{
		// Only builds the error; each caller throws it.
		return errorManager.createError (222206084, pTopic, new UnsupportedOperationException ("not supported by MessageQueueManagerTCP"));
	}

	private void send (MessageJSON pMessage) throws ServiceException
	{
		ResponseJSON reply;

		try (Socket socket = new Socket ())
		{
			socket.connect (new InetSocketAddress (hostname, port), timeout);
			// Set after connect, so a server that accepts the connection but never answers makes
			// the parse fail after timeout milliseconds instead of blocking.
			socket.setSoTimeout (timeout);
			pMessage.write (socket.getOutputStream ());

			JsonParser parser = new JsonFactory ().createParser (socket.getInputStream ());
			reply = ResponseJSON.parse (parser, errorManager);
		}
		catch (IOException ex)
		{
			// Failures to connect, write or read all map to 222206084 with the topic, and a read
			// timeout is one of them.
			throw errorManager.createError (222206084, pMessage.getTopic (), ex);
		}

		// Checked after the socket is closed, since the reply has been fully parsed by then.
		if (!reply.isSuccess ())
		{
			throw errorManager.createWarning (222206086, reply.getMessage ());
		}
	}
}
