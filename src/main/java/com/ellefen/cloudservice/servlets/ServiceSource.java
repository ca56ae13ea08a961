package com.ellefen.cloudservice.servlets;

import java.util.Properties;

/**
 * A data source a session connects to: its connection properties (URL, user, password, server,
 * database, schema, catalog) and timeout.
 */
public class ServiceSource
{
	final Environment environment;
	private final Properties properties = new Properties();
	private long timeout;

	public ServiceSource(Environment environment)
	{
		this.environment = environment;
	}

	public Properties getProperties()
	{
		return properties;
	}

	private void set(String name, String value)
	{
		if (value == null)
		{
			properties.remove(name);
		}
		else
		{
			properties.setProperty(name, value);
		}
	}

	public void setUsername(String value) { set("User", value); }
	public void setPassword(String value) { set("Password", value); }
	public void setUrl(String value) { set("URL", value); }
	public void setServer(String value) { set("ServerName", value); }
	public void setDatabase(String value) { set("DatabaseName", value); }
	public void setSchema(String value) { set("Schema", value); }
	public void setCatalog(String value) { set("Catalog", value); }
	public void setDefaultCatalog(String value) { set("DefaultCatalog", value); }

	public void setTimeout(long timeout)
	{
		this.timeout = timeout;
	}

	public long getTimeout()
	{
		return timeout;
	}
}
