/*
 * Logs each message it receives as one INFO record with its class, type, sender, key and
 * timestamp, through the calling thread's context. Nothing is built when INFO is off.
 */
package com.ellefen.cloudservice.servlets.messagequeue;

import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.servlets.messagequeue.json.Message;

/**
 * Writes one INFO line for each message dispatched; Environment adds it under MessageType.ALL
 * when the MessageQueueManager element sets enableLoggingListener.
 */
public class MessageLoggingListener implements MessageQueueListener
{
	@Override
	public void onMessage (Message pMessage)
	{
		ThreadLocalContext ctx = Environment.getThreadLocalContext ();

		if (ctx.isInfo ())
		{
			ctx.beginMessage ("Message received");
			ctx.appendField ("class", pMessage.getClass ().getSimpleName ());
			// valueOf prints a null type as "null" instead of failing.
			ctx.appendField ("type", String.valueOf (pMessage.getType ()));
			ctx.appendField ("sender", pMessage.getSender ());
			ctx.appendField ("key", pMessage.getKey ());
			ctx.appendField ("timestamp", pMessage.getTimestamp ());
			ctx.logInfo ();
		}
	}
}
