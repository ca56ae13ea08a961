/*
 * Holds a token's identity and lifetime in final fields. create draws a random id and sets the
 * expiration relative to now. extend keeps the id and the identity but builds a new object, with a
 * fresh expiration and a fresh created time. isExpired compares the clock with the expiration.
 * format renders both times as UTC JSON and adds the id only at verbose levels, and toString
 * relies on this to keep the id out of logs.
 */
package com.ellefen.cloudservice.servlets;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * An authorization token that CloudSql's /auth hands out: a random id for a user of a tenant,
 * valid until its expiration (epoch milliseconds). The created time is the server's time when
 * this token was made, extended or read, against which a client sets its own clock.
 */
public class AuthToken
{
	private final String id;
	private final long userId;
	private final long tenantId;
	private final String userName;
	private final String tenantName;
	/**
	 * Taken when the object is built, so extend and every other new instance move it to the
	 * current time.
	 */
	private final long created = System.currentTimeMillis();
	private final long expiration;

	public AuthToken(String id, long userId, long tenantId, String userName, String tenantName, long expiration)
	{
		this.id = id;
		this.userId = userId;
		this.tenantId = tenantId;
		this.userName = userName;
		this.tenantName = tenantName;
		this.expiration = expiration;
	}

	/**
	 * A new token with a random id, valid for the given time from now.
	 */
	public static AuthToken create(long userId, long tenantId, String userName, String tenantName, long duration, TimeUnit unit)
	{
		// For example, duration 30 with TimeUnit.MINUTES gives an expiration of now plus 1,800,000
		// ms.
		return new AuthToken(Environment.secureRandom.getRandomToken(24), userId, tenantId, userName, tenantName, System.currentTimeMillis() + unit.toMillis(duration));
	}

	/**
	 * The same token, valid for the given time from now.
	 */
	public AuthToken extend(long duration, TimeUnit unit)
	{
		// Returns a new object instead of changing this one, so holders of the old instance still
		// see the old expiration.
		return new AuthToken(id, userId, tenantId, userName, tenantName, System.currentTimeMillis() + unit.toMillis(duration));
	}

	public boolean isExpired()
	{
		// The token counts as expired at the exact expiration millisecond, not only after it.
		return System.currentTimeMillis() >= expiration;
	}

	/**
	 * The token as /auth answers it: {"key":"...","createdAt":"...","expiresAt":"..."}, the times
	 * in UTC as yyyy-MM-dd'T'HH:mm:ss'Z'. The key is given only at FINE or finer.
	 */
	public String format(Level level)
	{
		// A new SimpleDateFormat is made on each call because the class is not thread-safe;
		// seconds are printed and milliseconds are dropped.
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder sb = new StringBuilder("{");
		// Lower Level values are more verbose: FINE (500), FINER and FINEST include the key, while
		// INFO (800) and above leave it out.
		if (level.intValue() <= Level.FINE.intValue())
		{
			sb.append("\"key\":\"").append(id).append("\",");
		}
		sb.append("\"createdAt\":\"").append(utc.format(new Date(created))).append("\",\"expiresAt\":\"").append(utc.format(new Date(expiration)))
				.append("\"}");
		return sb.toString();
	}

	/**
	 * The token for the log, without its id.
	 */
	@Override
	public String toString()
	{
		// Formatting at INFO, which is above FINE, is what keeps the id out of this string.
		return "[userId=" + userId + "][tenantId=" + tenantId + "][userName=" + userName + "][tenantName=" + tenantName + "]" + format(Level.INFO);
	}

	public String getId() { return id; }
	public long getUserId() { return userId; }
	public long getTenantId() { return tenantId; }
	public String getUserName() { return userName; }
	public long getExpiration() { return expiration; }
}
