package com.ellefen.cloudservice.api.mgmt.datasources;

import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.servlets.messagequeue.json.DataSourceChangedMessage;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Management API for the data source configurations. Environment builds it lazily and, outside
 * local mode, preloads the data store profiles through it; its routes come with a later issue.
 */
public class DataSourceConfigAPI
{
	static final String PROFILE_FILE = "profile.xml";

	public DataSourceConfigAPI (Environment pEnvironment)
	{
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
	 * Writes the data sources the user may see, as JSON.
	 */
	public void fetchDataSources (String pFilter, Writer pWriter, long pUserId, String pDataSourceName, String pSessionInfo,
	                              Map<String, Object> pPredefinedOptions, HttpServletRequest pRequest)
	{
		throw new UnsupportedOperationException ("data source listing comes with the data source configuration API");
	}
}
