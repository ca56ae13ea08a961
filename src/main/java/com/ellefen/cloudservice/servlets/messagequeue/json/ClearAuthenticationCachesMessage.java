/*
 * A Message of type CLEAR_AUTHENTICATION_CACHES with no fields of its own. Jackson builds it
 * through the annotated no-argument constructor.
 */
package com.ellefen.cloudservice.servlets.messagequeue.json;

import com.ellefen.cloudservice.servlets.messagequeue.MessageType;
import com.fasterxml.jackson.annotation.JsonCreator;

public class ClearAuthenticationCachesMessage extends Message
{
	@JsonCreator
	public ClearAuthenticationCachesMessage ()
	{
		super (MessageType.CLEAR_AUTHENTICATION_CACHES);
	}
}
