/*
 * Passes requests through to the environment's message queue manager in three handlers, each of
 * which answers a ServiceException through failed. Listing topics and posting go straight to the
 * manager. Reading drains the topic, so a second GET right after returns an empty list unless new
 * messages have arrived.
 */
package com.ellefen.cloudservice.api.mgmt.message;

import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.api.admin.AdminApi;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.messagequeue.MessageQueueManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Management API for the message queue of the environment (routes 45, 46): GET /messages lists the
 * topics, GET /messages/topics/{topic} takes the messages waiting on the topic, in posting order,
 * and POST /messages/topics/{topic} posts the request body to it as it is. The answers have the
 * fields of the queue's replies (ListTopicsResponse, GetMessagesResponse, PostMessageResponse).
 */
public class MessageAPI extends AdminApi
{
	public MessageAPI (Environment pEnvironment)
	{
		super (pEnvironment);
	}

	/**
	 * Route 45: {"topics":[names]}.
	 */
	public void getMessages (ApiCall pCall) throws IOException
	{
		try
		{
			writeBody (pCall, Collections.singletonMap ("topics", environment.getMessageQueueManager ().listTopics ()));
		}
		catch (ServiceException ex)
		{
			failed (pCall, ex);
		}
	}

	/**
	 * Route 46, GET: {"messages":[texts]}; the messages leave the topic.
	 */
	public void getMessage (ApiCall pCall) throws IOException
	{
		// The manager is fetched outside the try, so only ServiceExceptions from popping or
		// writing reach failed.
		MessageQueueManager queue = environment.getMessageQueueManager ();
		List<String> messages = new ArrayList<String> ();
		try
		{
			String text;
			// Pops until the manager gives null, collecting every message present while draining,
			// in posting order; the topic comes from the query parameters.
			while ((text = queue.popMessage (pCall.queryParameters.get ("topic"))) != null)
			{
				messages.add (text);
			}
			writeBody (pCall, Collections.singletonMap ("messages", messages));
		}
		catch (ServiceException ex)
		{
			failed (pCall, ex);
		}
	}

	/**
	 * Route 46, POST: the body is the message; answers {"success":true} (201).
	 */
	public void postMessage (ApiCall pCall) throws IOException
	{
		String topic = pCall.queryParameters.get ("topic");
		// An empty body is rejected as a bad request naming message, before the queue is touched.
		if (pCall.requestBody.length () == 0)
		{
			handleBadRequest (pCall, 222207940, "message");
			return;
		}
		try
		{
			environment.getMessageQueueManager ().postMessage (topic, pCall.requestBody.toString (), null);
			writeBody (pCall, Collections.singletonMap ("success", true));
			pCall.operationName = "mgmt_api[message_api][post_message]";
			// The audit records only the topic, never the message text.
			pCall.auditLog.record ("topic", topic);
			pCall.complete ();
		}
		catch (ServiceException ex)
		{
			failed (pCall, ex);
		}
	}
}
