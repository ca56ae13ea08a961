/*
 * Builds a TCP v2 queue manager from the environment's queue host, port and timeout and its
 * on-premise flag. It adds no behavior of its own; everything else is inherited.
 */
package com.ellefen.cloudservice.servlets.messagequeue;

import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ServiceException;

/**
 * The manager for MessageQueueManagerHybrid: the notification server of the TCP v2 protocol,
 * reached with the MessageQueueManager element's host, port and timeout, over TLS when on-premise
 * access is enabled.
 */
public class HybridMessageQueueManager extends TcpV2MessageQueueManager
{
	public HybridMessageQueueManager (Environment pEnvironment) throws ServiceException
	{
		super (pEnvironment.mqHostname, pEnvironment.mqPort, pEnvironment.isOnPremiseEnabledFlag (),
		       pEnvironment.mqTimeout, pEnvironment.getErrorManager ());
	}
}
