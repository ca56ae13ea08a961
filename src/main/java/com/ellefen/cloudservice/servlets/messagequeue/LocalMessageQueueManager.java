/*
 * Keeps topics in memory as a map from topic name to a concurrent deque of JSON strings. Posting
 * appends at the tail and creates the topic on first use. popMessage and getMessages take from the
 * head, so messages leave in posting order and each one goes to the first reader only. Message
 * objects are serialized with toJSONString when posted and parsed again with Message.parse when
 * read, so a reader gets a new object rather than the one posted.
 */
package com.ellefen.cloudservice.servlets.messagequeue;

import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.servlets.messagequeue.json.Message;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * The manager for MessageQueueManagerLocal: topics are queues in this process, so one server hears
 * its own messages. Messages are kept in their JSON ("@class") form, as on a real queue; posting
 * to a topic creates it. A null topic, the broadcast topic when environment.xml names none, is a
 * topic like any other.
 */
public class LocalMessageQueueManager implements MessageQueueManager
{
	private final Environment environment;
	/**
	 * HashMap accepts the null topic as a key. The synchronized wrapper makes computeIfAbsent and
	 * putIfAbsent atomic, but iterating over the keys still needs the map's lock.
	 */
	private final Map<String, Deque<String>> topics = Collections.synchronizedMap (new HashMap<> ());

	public LocalMessageQueueManager (Environment pEnvironment)
	{
		environment = pEnvironment;
	}

	@Override
	public void postMessage (String pTopic, String pMessage, String pKey) throws ServiceException
	{
		topics.computeIfAbsent (pTopic, t -> new ConcurrentLinkedDeque<> ()).add (pMessage);
	}

	@Override
	public void postMessage (String pTopic, Message pMessage, String pKey) throws ServiceException
	{
		try
		{
			postMessage (pTopic, pMessage.toJSONString (), pKey);
		}
		catch (JsonProcessingException ex)
		{
			// A message that cannot be serialized becomes warning 222206102, and nothing is
			// queued.
			throw environment.getErrorManager ().createWarning (222206102, ex.toString ());
		}
	}

	/**
	 * Takes every message waiting on the topic, in posting order.
	 */
	@Override
	public List<Message> getMessages (String pTopic) throws ServiceException
	{
		List<Message> messages = new ArrayList<> ();
		String text;

		// Drains until the queue is empty, including messages posted during the loop; an unknown
		// topic gives an empty list.
		while ((text = popMessage (pTopic)) != null)
		{
			try
			{
				messages.add (Message.parse (text));
			}
			catch (IOException ex)
			{
				// The unreadable message has already been taken off the queue, so it is lost after
				// logging while the loop goes on.
				logUnreadable (pTopic, text, ex);
			}
		}
		return messages;
	}

	/**
	 * A message of a batch that does not parse (not a message's JSON, or of a class this server
	 * does not have) is logged as a warning; the batch's other messages are still handed on.
	 */
	static void logUnreadable (String pTopic, String pText, IOException pException)
	{
		ThreadLocalContext ctx = Environment.getThreadLocalContext ();

		// Nothing is built unless warnings are logged on this thread's context.
		if (ctx.isWarning ())
		{
			ctx.beginMessage ("Unreadable message left out");
			ctx.appendField ("topic", pTopic);
			ctx.appendField ("message", pText);
			ctx.logWarningException (pException);
		}
	}

	@Override
	public List<String> listTopics () throws ServiceException
	{
		synchronized (topics)
		{
			// Copied under the map's lock, because iterating over the key set of a synchronized
			// map is not guarded by it.
			return new ArrayList<> (topics.keySet ());
		}
	}

	@Override
	public String popMessage (String pTopic) throws ServiceException
	{
		Deque<String> queue = topics.get (pTopic);

		return (queue == null) ? null : queue.poll ();
	}

	@Override
	public void createTopic (String pTopic, String pNodeId) throws ServiceException
	{
		// An existing topic keeps its queue and any waiting messages.
		topics.putIfAbsent (pTopic, new ConcurrentLinkedDeque<> ());
	}

	@Override
	public void deleteTopic (String pTopic) throws ServiceException
	{
		// Waiting messages are dropped, and a later post recreates the topic empty.
		topics.remove (pTopic);
	}
}
