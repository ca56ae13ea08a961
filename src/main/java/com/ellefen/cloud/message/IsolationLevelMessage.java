/*
 * Message with code 59 that carries one isolation level as a compact integer and adds it to the
 * log entry.
 */
package com.ellefen.cloud.message;

import com.ellefen.cloud.logging.LogEntry;

import java.io.IOException;

/**
 * Sets transaction isolation level
 */
public class IsolationLevelMessage extends MessageElement
{
	private int isolationLevel;


	public IsolationLevelMessage()
	{
		super(59);
	}


	/**
	 * @see com.ellefen.cloud.message.MessageElement#writeTo(com.ellefen.cloud.message.MessageOutput)
	 */
	public void writeTo(MessageOutput output)
			throws IOException
	{
		// The code goes before the payload, but readFrom reads only the payload, so the caller
		// must have consumed the code already.
		output.writeIntValue(code);
		output.writeCompactInt(isolationLevel);
	}


	/**
	 * @see com.ellefen.cloud.message.MessageElement#readFrom(com.ellefen.cloud.message.MessageInput)
	 */
	public void readFrom(MessageInput input)
			throws IOException
	{
		isolationLevel = input.readCompactInt();
	}


	public int getIsolationLevel()
	{
		return isolationLevel;
	}


	public void setIsolationLevel(int mode)
	{
		this.isolationLevel = mode;
	}


	public void writeLog(LogEntry trc)
	{
		// Base log fields go first, then the level under the key isolationLevel.
		super.writeLog(trc);

		trc.putNumber("isolationLevel", isolationLevel);
	}

}
