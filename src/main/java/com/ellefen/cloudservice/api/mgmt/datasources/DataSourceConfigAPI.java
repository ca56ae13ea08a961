package com.ellefen.cloudservice.api.mgmt.datasources;

import com.ellefen.cloudservice.servlets.DbOperation;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.QueryType;
import com.ellefen.cloudservice.servlets.RequestSession;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.servlets.messagequeue.json.DataSourceChangedMessage;
import com.ellefen.cloudservice.util.JsonErrorWriter;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Management API for the data source configurations. Environment builds it lazily and, outside
 * local mode, preloads the data store profiles through it; the admin API lists a user's data
 * sources through it. Its own routes come with a later issue.
 */
public class DataSourceConfigAPI
{
	static final String PROFILE_FILE = "profile.xml";

	private final Environment environment;

	public DataSourceConfigAPI (Environment pEnvironment)
	{
		environment = pEnvironment;
	}

	/**
	 * Adds the profiles of the data stores described in pDir to pProfiles, by data store id: each
	 * profile.xml below pDir (datastores/&lt;driver&gt;/&lt;data store&gt;/profile.xml, as ExtractDatastores
	 * writes them) whose root element carries the attributes id and name. A missing folder adds
	 * nothing; a profile that cannot be read, or whose id is no number, is an error.
	 */
	public static void preloadDataStores (ThreadLocalContext pContext, TreeMap<Integer, DataSourceProfile> pProfiles, String pDir)
		throws ServiceException
	{
		File[] files = new File (pDir).listFiles ();
		if (files == null)
		{
			return;
		}
		Arrays.sort (files);
		for (File file : files)
		{
			if (file.isDirectory ())
			{
				preloadDataStores (pContext, pProfiles, file.getPath ());
			}
			else if (file.getName ().equals (PROFILE_FILE))
			{
				String id = null;
				try (InputStream in = new FileInputStream (file))
				{
					XMLStreamReader reader = XMLInputFactory.newInstance ().createXMLStreamReader (in);
					reader.nextTag ();
					id = reader.getAttributeValue (null, "id");
					DataSourceProfile profile = new DataSourceProfile (reader.getAttributeValue (null, "name"));
					pProfiles.put (Integer.valueOf (id), profile);
					reader.close ();
					pContext.beginMessage ("Data store profile");
					pContext.appendField ("id", id);
					pContext.appendField ("name", profile.getName ());
					pContext.appendField ("file", file.getPath ());
					pContext.logInfo ();
				}
				catch (IOException | XMLStreamException | NumberFormatException ex)
				{
					throw pContext.createError (222206011, "data store profile " + file + " (id " + id + ")", ex);
				}
			}
		}
	}

	/**
	 * Tells every server, through the broadcast topic, that the data source changed.
	 */
	public static void broadcastDataSourceChange (ThreadLocalContext pContext, long pDataSourceId) throws ServiceException
	{
		pContext.environment.postMessage (new DataSourceChangedMessage (pDataSourceId));
	}

	/**
	 * Writes the user's data sources (all of them, or the one of this name) as JSON:
	 * {"dataSources":[{"id","name","description","dataStoreId","disabled"}]}. When the account
	 * database cannot be read, the answer is a 500 with the error.
	 */
	public void fetchDataSources (HttpServletResponse pResponse, Writer pWriter, long pUserId, String pDataSourceName, String pSessionInfo,
	                              Map<String, Object> pPredefinedOptions, HttpServletRequest pRequest)
	{
		RequestSession session = environment.systemContext;
		ObjectMapper mapper = environment.mapperPool.acquire (session);
		try
		{
			List<Map<String, Object>> list = new DbOperation<List<Map<String, Object>>> ((conn, context) -> {
				PreparedStatement ps = conn.prepareStatement (QueryType.GET_USER_DATASOURCES.ordinal ());
				ps.setLong (1, pUserId);
				ps.setString (2, pDataSourceName);
				ps.setString (3, pDataSourceName);
				List<Map<String, Object>> rows = new ArrayList<Map<String, Object>> ();
				try (ResultSet rs = ps.executeQuery ())
				{
					while (rs.next ())
					{
						Map<String, Object> row = new LinkedHashMap<String, Object> ();
						row.put ("id", rs.getLong (1));
						row.put ("name", rs.getString (2));
						row.put ("description", rs.getString (3));
						row.put ("dataStoreId", rs.getInt (4));
						row.put ("disabled", rs.getBoolean (5));
						rows.add (row);
					}
				}
				return rows;
			}, environment.getMeterSettings ().getDbRetryCount (), "Get data sources of user").run (environment.getConnectionManager ());
			pWriter.write (mapper.writeValueAsString (Collections.singletonMap ("dataSources", list)));
		}
		catch (ServiceException | IOException ex)
		{
			pResponse.setStatus (HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			try
			{
				JsonErrorWriter.write (pWriter, 222206707, environment.getErrorManager ().createError (222206707, ex).getMessage ());
			}
			catch (IOException gone)
			{
				// the client is gone; the status is all that is left
			}
		}
		finally
		{
			environment.mapperPool.release (mapper, session);
		}
	}
}
