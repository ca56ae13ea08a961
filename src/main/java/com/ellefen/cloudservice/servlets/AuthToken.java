package com.ellefen.cloudservice.servlets;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * An authorization token that CloudSql's /auth hands out: a random id for a user of a tenant,
 * valid until its expiration (epoch milliseconds).
 */
public class AuthToken
{
	private static final SecureRandom RANDOM = new SecureRandom();

	private final String id;
	private final long userId;
	private final long tenantId;
	private final String userName;
	private final String tenantName;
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
		byte[] bytes = new byte[24];
		RANDOM.nextBytes(bytes);
		String id = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
		return new AuthToken(id, userId, tenantId, userName, tenantName, System.currentTimeMillis() + unit.toMillis(duration));
	}

	/**
	 * The same token, valid for the given time from now.
	 */
	public AuthToken extend(long duration, TimeUnit unit)
	{
		return new AuthToken(id, userId, tenantId, userName, tenantName, System.currentTimeMillis() + unit.toMillis(duration));
	}

	public boolean isExpired()
	{
		return System.currentTimeMillis() >= expiration;
	}

	/**
	 * The token as text; the id is shown only at FINE or finer.
	 */
	public String format(Level level)
	{
		StringBuilder sb = new StringBuilder();
		if (level.intValue() <= Level.FINE.intValue())
		{
			sb.append("[id=").append(id).append(']');
		}
		sb.append("[userId=").append(userId).append("][tenantId=").append(tenantId).append("][userName=").append(userName)
				.append("][tenantName=").append(tenantName).append("][expiration=").append(expiration).append(']');
		return sb.toString();
	}

	@Override
	public String toString()
	{
		return format(Level.INFO);
	}

	public String getId() { return id; }
	public long getUserId() { return userId; }
	public long getTenantId() { return tenantId; }
	public String getUserName() { return userName; }
	public long getExpiration() { return expiration; }
}
