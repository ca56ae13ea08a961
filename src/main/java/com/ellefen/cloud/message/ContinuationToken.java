/*
 * A mutable triple of public ints. write emits the continuation code followed by the three values.
 * The static read expects that code to be already consumed and reads the three values back in the
 * same order. copy gives an independent token, so either one can change without affecting the
 * other. describe and toString show the same three values for logs.
 */
package com.ellefen.cloud.message;

import com.ellefen.cloud.logging.LogMessageBuilder;

import java.io.IOException;

/**
 * Names the next chunk of a result: the execution, the stream within it and the chunk's
 * sequence number. The client sends it back to /continue to fetch that chunk.
 */
public class ContinuationToken
{
	public int executionId;
	public int streamId;
	public int sequenceId;

	public int getExecutionId()
	{
		return executionId;
	}

	public ContinuationToken copy()
	{
		ContinuationToken copy = new ContinuationToken();
		copy.executionId = executionId;
		copy.streamId = streamId;
		copy.sequenceId = sequenceId;
		return copy;
	}

	/**
	 * Layout: the continuation code, then execution, stream and sequence as compact ints.
	 */
	public void write(MessageOutput output) throws IOException
	{
		output.writeIntValue(MessageElement.CONTINUATION);
		output.writeCompactInt(executionId);
		output.writeCompactInt(streamId);
		output.writeCompactInt(sequenceId);
	}

	/**
	 * Reads what write writes after the continuation code.
	 */
	public static ContinuationToken read(MessageInput input) throws IOException
	{
		ContinuationToken token = new ContinuationToken();
		// The order must match write: execution, then stream, then sequence.
		token.executionId = input.readCompactInt();
		token.streamId = input.readCompactInt();
		token.sequenceId = input.readCompactInt();
		return token;
	}

	public void describe(LogMessageBuilder log)
	{
		log.appendField("execId", executionId);
		log.appendField("streamId", streamId);
		log.appendField("seqId", sequenceId);
	}

	@Override
	public String toString()
	{
		return "[execId=" + executionId + "][streamId=" + streamId + "][seqId=" + sequenceId + "]";
	}
}
