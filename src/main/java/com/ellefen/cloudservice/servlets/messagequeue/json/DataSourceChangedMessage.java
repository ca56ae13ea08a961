/*
 * A Message of type DATA_SOURCE_CHANGED carrying a data source id. Jackson supplies the id through
 * the dataSourceId creator property.
 */
package com.ellefen.cloudservice.servlets.messagequeue.json;

import com.ellefen.cloudservice.servlets.messagequeue.MessageType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class DataSourceChangedMessage extends Message
{
	private long dataSourceId;

	@JsonCreator
	public DataSourceChangedMessage (@JsonProperty ("dataSourceId") long pDataSourceId)
	{
		// Sets version 1, leaves sender and key null, and stamps the current time.
		super (MessageType.DATA_SOURCE_CHANGED);
		dataSourceId = pDataSourceId;
	}

	public long getDataSourceId ()
	{
		return dataSourceId;
	}
}
