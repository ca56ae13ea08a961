/*
 * Reacts to every queue message by logging it at CONFIG level and having the environment's
 * WhitelistManager load its lists again under a system context; the message content is only
 * logged, and each message triggers a full reload.
 */
package com.ellefen.cloudservice.servlets;

import java.util.logging.Level;

import com.ellefen.cloudservice.servlets.messagequeue.MessageQueueListener;
import com.ellefen.cloudservice.servlets.messagequeue.json.Message;

/**
 * Data source authentication settings. Outside local mode it listens for WHITELIST_CHANGED and
 * reads the IP white lists of the WhitelistManager again.
 */
public class DsAuthManager implements MessageQueueListener
{
	final Environment environment;

	public DsAuthManager(Environment environment)
	{
		this.environment = environment;
	}

	@Override
	public void onMessage(Message message) throws ServiceException
	{
		if (environment.logger.isLoggable(Level.CONFIG))
		{
			environment.logger.config("White list changed: " + message);
		}
		environment.getWhitelistManager().load(environment.systemContext("[DsAuthManager.onMessage]"));
	}
}
