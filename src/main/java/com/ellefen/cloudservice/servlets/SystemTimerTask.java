/*
 * Owns a daemon Timer named SystemTimer, whose thread starts on construction and ends with stop,
 * and a read-through cache of ConnectorInfo by device id. getConnector fills the cache from the
 * access control list API on a miss. forgetConnector, and onMessage for each message the
 * dispatcher hands over, evict an entry so that the next lookup reads the database again.
 * getFailureTime builds on getConnector and turns an unknown id into warning 222207112.
 */
package com.ellefen.cloudservice.servlets;

import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import com.ellefen.cloudservice.servlets.messagequeue.MessageQueueListener;
import com.ellefen.cloudservice.servlets.messagequeue.json.ConnectorUpdatedMessage;
import com.ellefen.cloudservice.servlets.messagequeue.json.Message;

/**
 * The system timer outside local mode: a timer thread for periodic tasks, running from
 * construction until stop(), and the cache of registered connectors by device id.
 */
public class SystemTimerTask implements MessageQueueListener
{
	final Environment environment;
	/**
	 * A daemon timer, so its thread does not keep the JVM alive, and after cancel it accepts no
	 * new tasks.
	 */
	private final Timer timer = new Timer("SystemTimer", true);
	private final Map<String, ConnectorInfo> connectors = new ConcurrentHashMap<String, ConnectorInfo>();

	public SystemTimerTask(Environment environment)
	{
		this.environment = environment;
	}

	public void stop() throws ServiceException
	{
		timer.cancel();
		environment.logger.info("System Timer Thread has stopped");
	}

	/**
	 * The connector with this device id, read from the account database when it is not cached
	 * yet, or null for one not registered.
	 */
	public ConnectorInfo getConnector(String deviceId) throws ServiceException
	{
		ConnectorInfo c = connectors.get(deviceId);
		// Two threads that miss at the same time both read the database, and the later put
		// replaces the earlier entry.
		if (c == null)
		{
			c = environment.getAccessControlListAPI().readConnectorInfo(deviceId);
			// Unknown ids are not cached, so every lookup for one goes back to the database.
			if (c != null)
			{
				connectors.put(deviceId, c);
			}
		}
		return c;
	}

	/**
	 * Drops the connector from the cache, after the management API changed or removed it.
	 */
	public void forgetConnector(String deviceId)
	{
		connectors.remove(deviceId);
	}

	/**
	 * Time of the connector's last failure, -1 for none; an unknown connector raises 222207112.
	 */
	public long getFailureTime(String deviceId) throws ServiceException
	{
		ConnectorInfo c = getConnector(deviceId);
		if (c == null)
		{
			throw environment.getErrorManager().createWarning(222207112, new String[] { deviceId });
		}
		return c.failureTime;
	}

	/**
	 * A connector updated on another server (CONNECTOR_UPDATED) leaves the cache.
	 */
	@Override
	public void onMessage(Message message)
	{
		// The message must be a ConnectorUpdatedMessage, otherwise the cast throws
		// ClassCastException.
		forgetConnector(((ConnectorUpdatedMessage) message).getConnectorId());
	}
}
