/*
 * Asks for a chunk by execution id and sequence number, with a session timeout. getChunkToken
 * packs the ids into a ContinuationToken, and describe logs this request's fields after the base
 * fields.
 */
package com.ellefen.cloudservice.api.persist.json;

import com.ellefen.cloud.message.ContinuationToken;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class RequestAssureChunk extends RequestAbstract
{
	private int sequenceId;
	
	private int sessionTimeout;
	
	// ---------------------------------------------------------------------------------------------------------
	// Properties
	// ---------------------------------------------------------------------------------------------------------
	
	public int getSequenceId()
	{
		return sequenceId;
	}
	
	public void setSequenceId(int sequenceId)
	{
		this.sequenceId = sequenceId;
	}

	public int getSessionTimeout()
	{
		return sessionTimeout;
	}
	
	public void setSessionTimeout(int sessionTimeout)
	{
		this.sessionTimeout = sessionTimeout;
	}

	// ---------------------------------------------------------------------------------------------------------
	// Utils
	// ---------------------------------------------------------------------------------------------------------

	@JsonIgnore
	public ContinuationToken getChunkToken()
	{
		ContinuationToken result = new ContinuationToken();
		result.executionId = getExecutionId();
		// No stream id is carried here, so the token always names stream 0.
		result.streamId = 0;
		result.sequenceId = sequenceId;
		
		return result;
	}

	@Override
	public void describe(ThreadLocalContext context)
	{
		// The base fields go first, so they appear before sequenceId and sessionTimeout in the
		// context.
		super.describe(context);
		context.appendField("sequenceId", sequenceId);
		context.appendField("sessionTimeout", sessionTimeout);
	}
}
