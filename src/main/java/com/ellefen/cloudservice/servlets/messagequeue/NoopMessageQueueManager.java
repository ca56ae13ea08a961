/*
 * Fills the MessageQueueManager contract with no queue at all: posts are logged at FINE and
 * discarded, reads return empty results or null, and topic operations do nothing. The constructor
 * keeps neither argument, so instances hold no state.
 */
package com.ellefen.cloudservice.servlets.messagequeue;

import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ErrorManager;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.servlets.messagequeue.json.Message;

import java.util.Collections;
import java.util.List;

/**
 * The manager for MessageQueueManagerNone, the default: there is no queue. Posted messages are
 * dropped (logged at FINE), reads find nothing and topic changes do nothing.
 */
public class NoopMessageQueueManager implements MessageQueueManager
{
	public NoopMessageQueueManager (Environment pEnvironment, ErrorManager pErrorManager)
	{
	}

	@Override
	public void postMessage (String pTopic, String pMessage, String pKey) throws ServiceException
	{
		ThreadLocalContext ctx = Environment.getThreadLocalContext ();

		// Logs only when the thread's context has a runtime and FINE is on; otherwise the drop is
		// silent.
		if ((ctx.runtime != null) && ctx.isFine ())
		{
			ctx.beginMessage ("Message dropped, no message queue");
			ctx.appendField ("topic", pTopic);
			ctx.appendField ("key", pKey);
			ctx.logFine ();
		}
	}

	@Override
	public void postMessage (String pTopic, Message pMessage, String pKey) throws ServiceException
	{
		// Only the type becomes a string; the message is never serialized, so posting cannot fail
		// on its content.
		postMessage (pTopic, String.valueOf (pMessage.getType ()), pKey);
	}

	@Override
	public List<Message> getMessages (String pTopic) throws ServiceException
	{
		// An immutable empty list, which the dispatcher treats as nothing to read before it
		// sleeps.
		return Collections.emptyList ();
	}

	@Override
	public List<String> listTopics () throws ServiceException
	{
		return Collections.emptyList ();
	}

	@Override
	public String popMessage (String pTopic) throws ServiceException
	{
		return null;
	}

	@Override
	public void createTopic (String pTopic, String pNodeId) throws ServiceException
	{
	}

	@Override
	public void deleteTopic (String pTopic) throws ServiceException
	{
	}
}
