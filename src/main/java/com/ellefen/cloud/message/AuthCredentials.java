/*
 * A plain mutable holder for a sign-in's user name and password and for the ids, names, domain and
 * time zone that select a data source. Every field starts at null or zero and changes only through
 * its setter, which checks nothing.
 */
package com.ellefen.cloud.message;

/**
 * A user name and password that a sign-in brings outside the wire protocol (the OAuth server's
 * login form and password grant). The OData v2 resources name with it the data source they load:
 * by user and data source name, or by data source id, with the user's tenant and time zone.
 */
public class AuthCredentials
{
	private String username;
	private String password;

	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }

	/**
	 * The ids stay zero until set, so the class cannot tell a zero id from one that was never
	 * given.
	 */
	private long dataSourceId;
	private long userId;
	private String domain;
	private String timeZone;
	private String dataSourceName;

	public long getDataSourceId() { return dataSourceId; }
	public void setDataSourceId(long dataSourceId) { this.dataSourceId = dataSourceId; }
	public long getUserId() { return userId; }
	public void setUserId(long userId) { this.userId = userId; }
	public void setDomain(String domain) { this.domain = domain; }
	public String getTimeZone() { return timeZone; }
	public void setTimeZone(String timeZone) { this.timeZone = timeZone; }
	public String getDataSourceName() { return dataSourceName; }
	public void setDataSourceName(String dataSourceName) { this.dataSourceName = dataSourceName; }
}
