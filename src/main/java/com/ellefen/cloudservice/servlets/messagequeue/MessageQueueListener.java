/*
 * The dispatcher calls this for each message of the types the listener was added under, and logs
 * any ServiceException thrown here.
 */
package com.ellefen.cloudservice.servlets.messagequeue;

import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.messagequeue.json.Message;

/**
 * Receives the messages that the MessageQueueDispatcher reads, for the types it was added under.
 */
public interface MessageQueueListener
{
	public void onMessage (Message pMessage) throws ServiceException;
}
