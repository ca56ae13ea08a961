package com.ellefen.cloudservice.servlets.messagequeue;

import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.messagequeue.json.Message;

import java.util.List;

/**
 * Operations on named topics; every method reports failure as ServiceException, never through a
 * return value.
 */
public interface MessageQueueManager
{
	public void postMessage (String pTopic, String pMessage, String pKey) throws ServiceException;

	public void postMessage (String pTopic, Message pMessage, String pKey) throws ServiceException;

	public List<Message> getMessages (String pTopic) throws ServiceException;

	public List<String> listTopics () throws ServiceException;

	/**
	 * Returns the message text as it was posted (a Message's JSON), unlike getMessages, which
	 * returns parsed Message objects.
	 */
	public String popMessage (String pTopic) throws ServiceException;

	public void createTopic(String pTopic, String pNodeId) throws ServiceException;

	public void deleteTopic(String pTopic) throws ServiceException;
}
