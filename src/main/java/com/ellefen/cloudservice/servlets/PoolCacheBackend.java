package com.ellefen.cloudservice.servlets;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Usage cache of MeterManager type="jdbcpool". Its element's children are skipped; usage is
 * summed in memory like the file cache.
 */
public class PoolCacheBackend extends FileCacheBackend
{
	public PoolCacheBackend(XMLStreamReader reader, Environment environment) throws XMLStreamException
	{
		super(null);
		BaseEnvironment.skipElement(reader);
	}
}
