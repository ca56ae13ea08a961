/*
 * A Message of type OAUTH_CLIENT_APP_CHANGED carrying an application id, which is 0 until it is
 * set.
 */
package com.ellefen.cloudservice.servlets.messagequeue.json;

import com.ellefen.cloudservice.servlets.messagequeue.MessageType;

public class OAuthClientAppChangeMsg extends Message
{
	private long applicationId;
	
	/**
	 * Builds the message, which stamps the current time, and then sets the id in one call.
	 */
	public static OAuthClientAppChangeMsg createInstance (long pId)
	{
		OAuthClientAppChangeMsg msg;
		
		msg = new OAuthClientAppChangeMsg ();
		msg.setApplicationId (pId);
		return msg;
	}
	
	public OAuthClientAppChangeMsg ()
	{
		super (MessageType.OAUTH_CLIENT_APP_CHANGED);
	}

	public long getApplicationId ()
	{
		return applicationId;
	}

	public void setApplicationId (long applicationId)
	{
		this.applicationId = applicationId;
	}
}
