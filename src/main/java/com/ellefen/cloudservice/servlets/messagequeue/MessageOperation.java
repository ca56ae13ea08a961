/*
 * Names the six operations a request can ask of the notification server, one for each queue
 * manager method.
 */
package com.ellefen.cloudservice.servlets.messagequeue;

/**
 * What a TCPRequest asks the notification server to do; one constant for each
 * MessageQueueManager operation.
 */
public enum MessageOperation
{
	POST_MESSAGE,
	GET_MESSAGES,
	POP_MESSAGE,
	LIST_TOPICS,
	CREATE_TOPIC,
	DELETE_TOPIC
}
