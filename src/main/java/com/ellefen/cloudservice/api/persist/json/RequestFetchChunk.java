/*
 * Fetches one chunk of a query's output, addressed by execution id, stream id and sequence number,
 * with a session timeout. getChunkToken turns these into a ContinuationToken, and describe appends
 * them to the context after the base fields.
 */
package com.ellefen.cloudservice.api.persist.json;

import com.ellefen.cloud.message.ContinuationToken;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class RequestFetchChunk extends RequestAbstract
{
	private int streamId;
	
	private int sequenceId;
	
	private int sessionTimeout;

	// ---------------------------------------------------------------------------------------------------------
	// Properties
	// ---------------------------------------------------------------------------------------------------------
	
	public int getSessionTimeout()
	{
		return sessionTimeout;
	}
	
	public void setSessionTimeout(int sessionTimeout)
	{
		this.sessionTimeout = sessionTimeout;
	}

	public int getSequenceId()
	{
		return sequenceId;
	}

	public void setSequenceId(int sequenceId)
	{
		this.sequenceId = sequenceId;
	}

	public int getStreamId()
	{
		return streamId;
	}

	public void setStreamId(int streamId)
	{
		this.streamId = streamId;
	}
	
	// ---------------------------------------------------------------------------------------------------------
	// Utils
	// ---------------------------------------------------------------------------------------------------------
	
	@JsonIgnore
	public ContinuationToken getChunkToken()
	{
		ContinuationToken result = new ContinuationToken();
		// The execution id comes from the base class, and the stream and sequence ids are copied
		// as given, with no range check.
		result.executionId = getExecutionId();
		result.streamId = streamId;
		result.sequenceId = sequenceId;
		
		return result;
	}
	
	@Override
	public void describe(ThreadLocalContext context)
	{
		// The base fields are appended first, then streamId, sequenceId and sessionTimeout in that
		// order.
		super.describe(context);
		context.appendField("streamId", streamId);
		context.appendField("sequenceId", sequenceId);
		context.appendField("sessionTimeout", sessionTimeout);
	}
}
