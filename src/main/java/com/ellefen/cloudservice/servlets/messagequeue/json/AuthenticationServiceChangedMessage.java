/*
 * Carries an authentication service id in a Message of type AUTHENTICATION_SERVICE_CHANGED.
 * Callers build it empty and then call the setter, so the id stays 0 until it is set.
 */
package com.ellefen.cloudservice.servlets.messagequeue.json;

import com.ellefen.cloudservice.servlets.messagequeue.MessageType;

public class AuthenticationServiceChangedMessage extends Message
{
	private long authenticationServiceId;
	
	/**
	 * The Message constructor sets version 1 and leaves sender and key null. It stamps the current
	 * time from the thread-local context.
	 */
	public AuthenticationServiceChangedMessage ()
	{
		super (MessageType.AUTHENTICATION_SERVICE_CHANGED);
	}

	public long getAuthenticationServiceId ()
	{
		return authenticationServiceId;
	}

	public void setAuthenticationServiceId (long pId)
	{
		authenticationServiceId = pId;
	}
}
