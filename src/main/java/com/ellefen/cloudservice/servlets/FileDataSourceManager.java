/*
 * Reads data source entries from an XML stream into a list of attribute sets and looks a login's
 * data source up by the name attribute. parse must run before findDataSource can find anything;
 * each call appends, so parsing twice lists the entries twice.
 */
package com.ellefen.cloudservice.servlets;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.ellefen.cloud.message.LoginRequest;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Data source manager of type "file": the data sources are the elements below the root of an
 * XML file, each read as its attributes (id, name, url, user, password, disabled).
 */
public class FileDataSourceManager implements ContentStore
{
	final List<Properties> dataSources = new ArrayList<Properties>();

	public FileDataSourceManager(Environment environment)
	{
	}

	public void parse(InputStream in) throws XMLStreamException
	{
		XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(in);
		int depth = 0;
		while (reader.hasNext())
		{
			int event = reader.next();
			if (event == XMLStreamReader.START_ELEMENT)
			{
				depth++;
				// The root is depth 1, so only its direct children become entries; deeper elements
				// only move the depth.
				if (depth == 2)
				{
					Properties p = new Properties();
					for (int i = 0; i < reader.getAttributeCount(); i++)
					{
						p.setProperty(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
					}
					dataSources.add(p);
				}
			}
			else if (event == XMLStreamReader.END_ELEMENT)
			{
				depth--;
			}
		}
		reader.close();
	}

	@Override
	public ServiceSource findDataSource(LoginRequest login, ThreadLocalContext context, Environment environment)
	{
		for (Properties p : dataSources)
		{
			// The first entry whose name matches wins; no match gives null.
			if (p.getProperty("name", "").equals(login.getDataSource()))
			{
				ServiceSource source = new ServiceSource(environment);
				// A missing id becomes 0 and a missing disabled attribute false; a non-numeric id
				// throws NumberFormatException.
				source.setId(Long.parseLong(p.getProperty("id", "0")));
				source.setName(p.getProperty("name"));
				source.setUrl(p.getProperty("url"));
				source.setUsername(p.getProperty("user"));
				source.setPassword(p.getProperty("password"));
				source.setDisabled(Boolean.parseBoolean(p.getProperty("disabled")));
				return source;
			}
		}
		return null;
	}
}
