package com.ellefen.cloudservice.servlets;

import java.util.Map;

import com.ellefen.cloudservice.servlets.messagequeue.MessageQueueListener;
import com.ellefen.cloudservice.servlets.messagequeue.json.Message;

/**
 * Settings of the cloud database. Outside local mode it listens for SYSTEM_LIMIT_CHANGED and then
 * reads the system limits again from the account database.
 */
public class CloudDbSettings implements MessageQueueListener
{
	/** How long stored results are kept: one hour. */
	static final long DEFAULT_RETENTION_MS = 3_600_000L;

	final Environment environment;
	private volatile Map<Integer, Long> limits;
	private long retentionPeriod = DEFAULT_RETENTION_MS;

	public CloudDbSettings(Environment environment)
	{
		this.environment = environment;
	}

	@Override
	public void onMessage(Message message) throws ServiceException
	{
		limits = SystemLimits.load(environment.systemContext("[CloudDbSettings.onMessage]"));
	}

	/**
	 * How long stored results are kept, in milliseconds.
	 */
	public long getRetentionPeriod()
	{
		return retentionPeriod;
	}
}
