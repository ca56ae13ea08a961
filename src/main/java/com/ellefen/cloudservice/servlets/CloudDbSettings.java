/*
 * Reacts to message-queue messages by reloading the system limits through a system context and
 * pushing them into the meter settings, then logs the new map at CONFIG. It also answers a fixed
 * retention period.
 */
package com.ellefen.cloudservice.servlets;

import java.util.Map;
import java.util.logging.Level;

import com.ellefen.cloudservice.servlets.messagequeue.MessageQueueListener;
import com.ellefen.cloudservice.servlets.messagequeue.json.Message;

/**
 * Settings of the cloud database: how long stored results are kept. Outside local mode it
 * listens for SYSTEM_LIMIT_CHANGED and then reads the system limits again from the account
 * database, hands them to the meter settings and logs them.
 */
public class CloudDbSettings implements MessageQueueListener
{
	/** How long stored results are kept: one hour. */
	static final long DEFAULT_RETENTION_MS = 3_600_000L;

	final Environment environment;

	public CloudDbSettings(Environment environment)
	{
		this.environment = environment;
	}

	@Override
	public void onMessage(Message message) throws ServiceException
	{
		// The message content is not read; any message delivered here triggers a full reload of
		// the limits.
		Map<Integer, Long> limits = SystemLimits.load(environment.systemContext("[CloudDbSettings.onMessage]"));
		environment.getMeterSettings().applyLimits(limits);
		if (environment.logger.isLoggable(Level.CONFIG))
		{
			environment.logger.config("System limits changed: " + limits);
		}
	}

	/**
	 * How long stored results are kept, in milliseconds.
	 */
	public long getRetentionPeriod()
	{
		// Always one hour, since nothing here reads a setting for it.
		return DEFAULT_RETENTION_MS;
	}
}
