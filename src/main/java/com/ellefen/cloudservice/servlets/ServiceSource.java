/*
 * Holds a data source's id, name, disabled flag and a Properties bag of connection settings, plus
 * OData owner, group members, privacy and a versioned model. Every connection setter goes through
 * set, which removes the key on null so a cleared value does not linger. describe logs only name,
 * id, URL and user, leaving Password out. closeConnection compares this source with the context
 * runtime's member source by id and closes that connection only on a match.
 */
package com.ellefen.cloudservice.servlets;

import com.ellefen.cloudservice.odata.model.ModelMember;

import java.util.Properties;

/**
 * A data source a session connects to: its id and name and its connection properties (URL, user,
 * password, server, database, schema, catalog, tenant, timeout).
 */
public class ServiceSource
{
	/**
	 * Keys are the fixed strings the setters below use; getProperties returns this same object, so
	 * a caller's changes show here.
	 */
	private final Properties properties = new Properties();
	private long id;
	private String name;
	private boolean disabled;

	public ServiceSource(Environment environment)
	{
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

	public void setTenantName(String value) { set("TenantName", value); }
	public void setDefaultSchema(String value) { set("DefaultSchema", value); }
	public void setClientId(String value) { set("ClientId", value); }
	public void setAccessGuids(String value) { set("AccessGuids", value); }

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public boolean isDisabled() { return disabled; }
	public void setDisabled(boolean disabled) { this.disabled = disabled; }

	/**
	 * Appends the data source to the log message; the password is never shown.
	 */
	public void describe(ThreadLocalContext context)
	{
		context.appendField("dataSource", name);
		context.appendField("dataSourceId", id);
		context.appendField("url", properties.getProperty("URL"));
		context.appendField("user", properties.getProperty("User"));
	}

	/**
	 * Stored as a decimal string, so a timeout of 30 becomes "30", since Properties holds strings.
	 */
	public void setTimeout(long timeout)
	{
		set("Timeout", Long.toString(timeout));
	}

	// OData v2: the owner (a user id), the members of a group, the privacy level of
	// its log, the kind of service that loaded it and the model stored for it, as the OData
	// version that serves it reads it (ModelVersions)
	private long ownerId;
	private ModelMember[] members;
	/**
	 * Starts at ALLOWNONE and is package-private, so SessionManager copies it straight into a new
	 * v2 session.
	 */
	PrivacyLevel privacy = PrivacyLevel.ALLOWNONE;
	private String sourceType;
	private int modelVersion;
	private Object model;

	public long getOwnerId() { return ownerId; }
	public void setOwnerId(long ownerId) { this.ownerId = ownerId; }

	/**
	 * A group of data sources, whose members are the data sources a session connects to.
	 */
	public boolean isMultiSource() { return members != null; }
	public ModelMember[] getMembers() { return members; }
	public void setMembers(ModelMember[] members) { this.members = members; }
	public void setSourceType(String sourceType) { this.sourceType = sourceType; }
	public int getModelVersion() { return modelVersion; }
	public Object getModel() { return model; }

	/**
	 * Version and model are set together so getModelVersion always describes the model that
	 * getModel returns.
	 */
	public void setModel(int version, Object model)
	{
		this.modelVersion = version;
		this.model = model;
	}

	/**
	 * The same data source (its id).
	 */
	public boolean sameAs(ServiceSource other)
	{
		// Compares ids only, so two instances with id 5 match even if their names differ; null
		// gives false.
		return other != null && other.id == id;
	}

	/**
	 * Closes the connection that the context's session holds to this data source.
	 */
	public void closeConnection(ThreadLocalContext context)
	{
		// Both checks are needed: without a runtime there is no connection, and a runtime on
		// another source keeps its own.
		if (context.runtime != null && sameAs(context.runtime.getMemberDataSource()))
		{
			context.runtime.closeConnection(context);
		}
	}
}
