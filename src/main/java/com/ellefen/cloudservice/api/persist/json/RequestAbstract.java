/*
 * Holds the fields that every persist request shares: data source id, session id, execution id and
 * OData flag, which Jackson fills through the bean accessors. describe appends each field to a
 * ThreadLocalContext, and subclasses call it first and then add their own fields. The @JsonIgnore
 * marks keep describe and getNodeId out of Jackson's property handling.
 */
package com.ellefen.cloudservice.api.persist.json;

import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.fasterxml.jackson.annotation.JsonIgnore;

public abstract class RequestAbstract
{		
	private long dataSourceId;

	private String sessionId;
	
	private int executionId;
	
	private boolean isOData;

	
	public long getDataSourceId()
	{
		return dataSourceId;
	}
	
	public void setDataSourceId(long dataSourceId)
	{
		this.dataSourceId = dataSourceId;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}
	
	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	
	public int getExecutionId()
	{
		return executionId;
	}
	
	public void setExecutionId(int executionId)
	{
		this.executionId = executionId;
	}
	
	public boolean getIsOData()
	{
		return isOData;
	}
	
	public void setIsOData(boolean isOData)
	{
		this.isOData = isOData;
	}
	
	@JsonIgnore
	public void describe(ThreadLocalContext context)
	{
		context.appendField("dataSourceId", dataSourceId);
		context.appendField("sessionId", sessionId);
		context.appendField("executionId", executionId);
		context.appendField("isOData", isOData);
	}
	
	// ---------------------------------------------------------------------------------------------------------
	// Utils
	// ---------------------------------------------------------------------------------------------------------

	// The node id is carried in the upper 16 bits of the execution id
	@JsonIgnore
	public int getNodeId()
	{
		// The shift is arithmetic, so 0x00030005 gives node 3, and a negative execution id gives a
		// negative node id.
		return executionId >> 16;
	}
}
