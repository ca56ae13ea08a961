/*
 * A Message of type ROLE_CHANGED carrying a role id that is set after construction and is 0 until
 * then.
 */
package com.ellefen.cloudservice.servlets.messagequeue.json;

import com.ellefen.cloudservice.servlets.messagequeue.MessageType;

public class RoleChangedMessage extends Message
{
	private long roleId;

	public RoleChangedMessage ()
	{
		super (MessageType.ROLE_CHANGED);
	}

	public long getRoleId ()
	{
		return roleId;
	}

	public void setRoleId (long pRoleId)
	{
		roleId = pRoleId;
	}
}
