/*
 * Holds the configured limit values and a map of system limits that overrides most of them when
 * they are read. parseLimits fills the fields from the element's attributes, applyLimits swaps in
 * the map, and each getter except getTimeoutSeconds asks the map first and falls back to the
 * configured field.
 */
package com.ellefen.cloudservice.servlets;

import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * The Limits element of environment.xml: session timeout, idle time and check interval of the
 * meter, the query timeout added to driver URLs (a negative timeout adds none), each an
 * attribute in seconds, and how often a failing account database operation is retried. Outside
 * local mode the system limits with the ids below take the place of these values (the query
 * timeout goes into the account database URL before the limits can be read, so it has none).
 */
public class MeterSettings
{
	static final String SESSION_TIMEOUT_ATTRIBUTE = "sessionTimeout";
	static final String IDLE_ATTRIBUTE = "idleSeconds";
	static final String CHECK_ATTRIBUTE = "checkSeconds";
	static final String TIMEOUT_ATTRIBUTE = "timeoutSeconds";
	static final String DB_RETRY_ATTRIBUTE = "dbRetryCount";

	/**
	 * Keys of the system limits map: an entry 3 -> 1800 makes getSessionTimeout return 1800
	 * whatever sessionTimeout holds.
	 */
	public static final int SESSION_TIMEOUT_LIMIT = 3;
	public static final int IDLE_LIMIT = 4;
	public static final int CHECK_LIMIT = 5;
	public static final int DB_RETRY_LIMIT = 6;

	private final Logger logger;
	/**
	 * Volatile and replaced whole, so a getter on another thread sees either the old map or the
	 * new one. It starts empty, so every getter returns the configured value until applyLimits
	 * runs.
	 */
	private volatile Map<Integer, Long> limits = Collections.emptyMap();
	/**
	 * Initial values: 3600 s session timeout, 300 s idle, 60 s check, -1 for no query timeout and
	 * 3 retries. parseLimits passes each one to readInt along with its attribute name.
	 */
	private int sessionTimeout = 3600;
	private int idleSeconds = 300;
	private int checkSeconds = 60;
	private int timeoutSeconds = -1;
	private int dbRetryCount = 3;

	public MeterSettings(Logger logger)
	{
		this.logger = logger;
	}

	public void parseLimits(XMLStreamReader reader) throws XMLStreamException
	{
		sessionTimeout = BaseEnvironment.readInt(reader, SESSION_TIMEOUT_ATTRIBUTE, sessionTimeout);
		idleSeconds = BaseEnvironment.readInt(reader, IDLE_ATTRIBUTE, idleSeconds);
		checkSeconds = BaseEnvironment.readInt(reader, CHECK_ATTRIBUTE, checkSeconds);
		timeoutSeconds = BaseEnvironment.readInt(reader, TIMEOUT_ATTRIBUTE, timeoutSeconds);
		dbRetryCount = BaseEnvironment.readInt(reader, DB_RETRY_ATTRIBUTE, dbRetryCount);
		// The attributes are read while the reader sits on the start element; skipElement then
		// moves past the element, so parsing resumes after it.
		BaseEnvironment.skipElement(reader);
	}

	/**
	 * The system limits as SystemLimits.load gives them, at the start and after each change.
	 */
	public void applyLimits(Map<Integer, Long> systemLimits)
	{
		// The map is kept as given, not copied.
		limits = systemLimits;
	}

	private int limit(int id, int value)
	{
		Long limit = limits.get(id);
		// A missing id keeps the configured value; a present one replaces it, whatever the
		// configured value was.
		return (limit == null) ? value : limit.intValue();
	}

	public void logSettings()
	{
		// Prints the configured fields, not the values after the system limits apply.
		if (logger.isLoggable(Level.INFO))
		{
			logger.info("Limits: sessionTimeout=" + sessionTimeout + " idleSeconds=" + idleSeconds + " checkSeconds="
					+ checkSeconds + " timeoutSeconds=" + timeoutSeconds + " dbRetryCount=" + dbRetryCount);
		}
	}

	public int getSessionTimeout()
	{
		return limit(SESSION_TIMEOUT_LIMIT, sessionTimeout);
	}

	public int getIdleSeconds()
	{
		return limit(IDLE_LIMIT, idleSeconds);
	}

	public int getCheckSeconds()
	{
		return limit(CHECK_LIMIT, checkSeconds);
	}

	public int getTimeoutSeconds()
	{
		// Never consults the limits map, so the configured value, -1 by default, is always the
		// result.
		return timeoutSeconds;
	}

	/**
	 * How often a failing account database operation is tried again.
	 */
	public int getDbRetryCount()
	{
		return limit(DB_RETRY_LIMIT, dbRetryCount);
	}

	public Logger getLogger()
	{
		return logger;
	}
}
