/*
 * Holds one database's connection settings as public fields; the no-argument constructor leaves
 * driver and URL null, minConnections 0, maxConnections 5 and retryLimit 3 until they are
 * assigned.
 */
package com.ellefen.cloudservice.servlets;

/**
 * Connection settings of one database element of environment.xml: driver class, URL, pool sizes
 * and how often a failing connect is retried.
 */
public class DbSettings
{
	public Environment owner;
	public String driverClass;
	public String url;
	public int minConnections;
	public int maxConnections = 5;
	public int retryLimit = 3;

	public DbSettings()
	{
	}

	public DbSettings(Environment owner, String driverClass, String url, int minConnections, int maxConnections, int retryLimit)
	{
		this.owner = owner;
		this.driverClass = driverClass;
		this.url = url;
		this.minConnections = minConnections;
		this.maxConnections = maxConnections;
		this.retryLimit = retryLimit;
	}
}
