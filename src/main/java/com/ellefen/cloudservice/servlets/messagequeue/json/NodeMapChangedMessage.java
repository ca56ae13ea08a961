/*
 * A Message of type NODE_MAP_CHANGED with no payload. The Message constructor sets version 1 and
 * stamps the current time.
 */
package com.ellefen.cloudservice.servlets.messagequeue.json;

import com.ellefen.cloudservice.servlets.messagequeue.MessageType;

public class NodeMapChangedMessage extends Message
{
	public NodeMapChangedMessage ()
	{
		super (MessageType.NODE_MAP_CHANGED);
	}
}
