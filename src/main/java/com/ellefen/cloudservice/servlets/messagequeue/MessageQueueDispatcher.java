/*
 * Polls one topic through the environment's current MessageQueueManager and passes each message to
 * the listeners registered for its MessageType. run loops until close or an interrupt: after a
 * non-empty batch it polls again at once, otherwise it sleeps for the poll interval. Listeners
 * live in an EnumMap guarded by the dispatcher's monitor. dispatch copies the matching lists under
 * that lock and calls them outside it, so a listener can be added while messages are flowing.
 */
package com.ellefen.cloudservice.servlets.messagequeue;

import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.servlets.messagequeue.json.Message;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the broadcast topic through the environment's MessageQueueManager and hands each message
 * to the listeners added for its type and for MessageType.ALL. Environment runs it on its own
 * thread for the queue types that deliver messages; close ends the loop.
 */
public class MessageQueueDispatcher implements Runnable
{
	private static final String SOURCE_METHOD = "[message dispatcher]";
	private static final long DEFAULT_POLL_INTERVAL_MS = 1000;

	private final String topic;
	private final Environment environment;
	/**
	 * EnumMap is not thread-safe, which is why addListener and the lookup in dispatch both hold
	 * this object's lock.
	 */
	private final Map<MessageType, List<MessageQueueListener>> listeners = new EnumMap<> (MessageType.class);
	private volatile boolean closed;

	public MessageQueueDispatcher (String pTopic, Environment pEnvironment)
	{
		topic = pTopic;
		environment = pEnvironment;
	}

	public synchronized void addListener (MessageType pType, MessageQueueListener pListener)
	{
		listeners.computeIfAbsent (pType, t -> new ArrayList<> ()).add (pListener);
	}

	public void close ()
	{
		closed = true;
	}

	@Override
	public void run ()
	{
		// Read once per run. Example: a pollIntervalMs of 0 or below sleeps 1000 ms between empty
		// polls, while 250 sleeps 250 ms.
		long interval = (environment.pollIntervalMs > 0) ? environment.pollIntervalMs : DEFAULT_POLL_INTERVAL_MS;

		while (!closed && !Thread.currentThread ().isInterrupted ())
		{
			ThreadLocalContext ctx = environment.getInitializedMessagingThreadLocalContext (SOURCE_METHOD);
			List<Message> messages = null;

			try
			{
				messages = environment.getMessageQueueManager ().getMessages (topic);
			}
			catch (ServiceException | RuntimeException ex)
			{
				if (ctx.isWarning ())
				{
					ctx.beginMessage ("Unable to read messages");
					ctx.appendField ("topic", topic);
					ctx.logWarningException (ex);
				}
			}

			if ((messages != null) && !messages.isEmpty ())
			{
				for (Message message : messages)
				{
					dispatch (ctx, message);
				}
				// Skips the sleep so that a backlog drains without waiting.
				continue;
			}

			try
			{
				Thread.sleep (interval);
			}
			catch (InterruptedException ex)
			{
				// Restores the interrupt flag so that the loop condition sees it and run ends.
				Thread.currentThread ().interrupt ();
			}
		}
	}

	// a message another server node sent straight to this one (PersistServlet's message
	// route), with the topic it names, goes to this server's listeners as one read from the topic
	public void send (ThreadLocalContext pContext, String pTopic, Message pMessage)
	{
		// Runs on the caller's thread and logs through the caller's context, not the dispatcher's.
		dispatch (pContext, pMessage);
	}

	/**
	 * Hands one message to the listeners of its type, then to those of MessageType.ALL. A failing
	 * listener is logged and does not keep the message from the others.
	 */
	private void dispatch (ThreadLocalContext pContext, Message pMessage)
	{
		List<MessageQueueListener> targets = new ArrayList<> ();

		synchronized (this)
		{
			// A listener added under both its own type and ALL is called twice.
			List<MessageQueueListener> typed = listeners.get (pMessage.getType ());
			if (typed != null)
			{
				targets.addAll (typed);
			}
			List<MessageQueueListener> all = listeners.get (MessageType.ALL);
			if (all != null)
			{
				targets.addAll (all);
			}
		}

		// Type listeners are called first, in the order they were added, then the ALL listeners.
		for (MessageQueueListener listener : targets)
		{
			try
			{
				listener.onMessage (pMessage);
			}
			catch (ServiceException | RuntimeException ex)
			{
				if (pContext.isWarning ())
				{
					pContext.beginMessage ("Message listener failed");
					pContext.appendField ("type", String.valueOf (pMessage.getType ()));
					pContext.appendField ("listener", listener.getClass ().getName ());
					pContext.logWarningException (ex);
				}
			}
		}
	}
}
