/*
 * A Message of type SYSTEM_CONFIG_OPTION_CHANGED carrying an int config id, which is set after
 * construction and is 0 until then.
 */
package com.ellefen.cloudservice.servlets.messagequeue.json;

import com.ellefen.cloudservice.servlets.messagequeue.MessageType;

public class SystemConfigOptionChangedMessage extends Message
{
	private int configId;
	
	public SystemConfigOptionChangedMessage ()
	{
		super (MessageType.SYSTEM_CONFIG_OPTION_CHANGED);
	}

	public int getConfigId ()
	{
		return configId;
	}

	public void setConfigId (int pConfigId)
	{
		configId = pConfigId;
	}
}
