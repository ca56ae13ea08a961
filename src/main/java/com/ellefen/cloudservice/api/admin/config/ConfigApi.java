/*
 * Reads and updates configuration option rows in the account database through the AdminApi
 * helpers. An update is first checked in full, then written in one transaction, then announced.
 * One SystemConfigOptionChangedMessage per option is posted only after the commit. The answer is
 * read back from the database so it shows the stored values.
 */
package com.ellefen.cloudservice.api.admin.config;

import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.api.admin.AdminApi;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.QueryType;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.messagequeue.json.SystemConfigOptionChangedMessage;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Admin API for the system configuration options of the account database's SystemConfigOption
 * table, the ones SystemConfigOptionsManager loads: GET /system/configuration lists them, a PUT
 * of the same form sets the values of the options it names by id (all of them or none). Each
 * option changed is broadcast as SystemConfigOptionChanged. Each handler writes its own error
 * response and returns false; success is signalled through complete().
 */
public class ConfigApi extends AdminApi
{
	private static final String get_configuration = "admin_api[config_api][get_configuration]";
	private static final String update_configuration = "admin_api[config_api][update_configuration]";

	/** The size of the Value column. */
	private static final int VALUE_MAXLENGTH = 1024;

	/**
	 * An option; a null value is an option that is not set.
	 */
	@JsonIgnoreProperties (ignoreUnknown = true)
	public static class OptionJson
	{
		// Boxed so that a missing id in a PUT body can be told apart from 0.
		public Integer id;
		// Filled when reading; the name in a PUT body is not written.
		public String name;
		public String value;
	}

	@JsonIgnoreProperties (ignoreUnknown = true)
	public static class ConfigurationJson
	{
		public List<OptionJson> configuration;
	}

	public ConfigApi (Environment pEnvironment)
	{
		super (pEnvironment);
	}

	/**
	 * GET /system/configuration: {"configuration":[{"id","name","value"}]}.
	 */
	public boolean getConfiguration (ApiCall pCall, String[] pParts) throws ServiceException, IOException
	{
		pCall.operationName = environment.resolveName (get_configuration);
		writeBody (pCall, Collections.singletonMap ("configuration", readOptions ()));
		pCall.complete ();
		return false;
	}

	/**
	 * PUT /system/configuration: {"configuration":[{"id","value"}]}; answers the options as GET.
	 */
	public boolean updateConfiguration (ApiCall pCall, String[] pParts) throws ServiceException, IOException
	{
		pCall.operationName = environment.resolveName (update_configuration);
		ConfigurationJson change = readBody (pCall, ConfigurationJson.class);
		if (change == null)
		{
			return false;
		}
		if (change.configuration == null)
		{
			handleBadRequest (pCall, 222207940, "configuration");
			return false;
		}
		// All options are checked before the transaction starts, so a bad later option changes
		// nothing.
		for (OptionJson option : change.configuration)
		{
			if (option.id == null)
			{
				handleBadRequest (pCall, 222207940, "id");
				return false;
			}
			// A value of 1025 characters answers 400 before any row is written; a null value is
			// not length-checked.
			if (option.value != null && option.value.length () > VALUE_MAXLENGTH)
			{
				handleBadRequest (pCall, 222207927, "value", option.value);
				return false;
			}
		}
		// the id of the first option that does not exist, which undoes the others
		Integer missing = runInTransaction ("Update configuration", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.UPDATE_CONFIG_OPTION.ordinal ());
			for (OptionJson option : change.configuration)
			{
				// A null value is bound as SQL null, which leaves the option not set.
				ps.setString (1, option.value);
				ps.setInt (2, option.id);
				if (ps.executeUpdate () == 0)
				{
					// Example: ids 3 and 99 where 99 has no row. 3 is updated, 99 updates 0 rows,
					// the rollback undoes 3 and 99 is returned; the wrapper's commit then has
					// nothing left to commit, and the handler answers 404.
					conn.getConnection ().rollback ();
					return option.id;
				}
			}
			return null;
		});
		if (missing != null)
		{
			return notFound (pCall, 222208184, missing);
		}
		// Reached only after a commit; an option named twice in the body is also posted and
		// audited twice.
		for (OptionJson option : change.configuration)
		{
			SystemConfigOptionChangedMessage message = new SystemConfigOptionChangedMessage ();
			message.setConfigId (option.id);
			environment.postMessage (message);
			pCall.auditLog.record ("configId", option.id);
		}
		// Answers with every option as stored, not just the changed ones.
		writeBody (pCall, Collections.singletonMap ("configuration", readOptions ()));
		pCall.complete ();
		return false;
	}

	private List<OptionJson> readOptions () throws ServiceException
	{
		return run ("Get configuration", (conn, context) -> {
			List<OptionJson> options = new ArrayList<OptionJson> ();
			// Columns read: 1 id, 2 name, 3 value; the query must give them in this order.
			try (ResultSet rs = conn.prepareStatement (QueryType.GET_CONFIG_OPTIONS.ordinal ()).executeQuery ())
			{
				while (rs.next ())
				{
					OptionJson option = new OptionJson ();
					option.id = rs.getInt (1);
					option.name = rs.getString (2);
					option.value = rs.getString (3);
					options.add (option);
				}
			}
			return options;
		});
	}
}
