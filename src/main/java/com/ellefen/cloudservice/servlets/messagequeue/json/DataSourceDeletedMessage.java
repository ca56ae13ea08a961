/*
 * A Message of type DATA_SOURCE_DELETED carrying the id of the removed data source. Jackson
 * supplies it through the dataSourceId creator property.
 */
package com.ellefen.cloudservice.servlets.messagequeue.json;

import com.ellefen.cloudservice.servlets.messagequeue.MessageType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class DataSourceDeletedMessage extends Message
{
	private long dataSourceId;

	@JsonCreator
	public DataSourceDeletedMessage (@JsonProperty ("dataSourceId") long pDataSourceId)
	{
		// Sets version 1, leaves sender and key null, and stamps the current time.
		super (MessageType.DATA_SOURCE_DELETED);
		dataSourceId = pDataSourceId;
	}

	public long getDataSourceId ()
	{
		return dataSourceId;
	}
}
