/*
 * Message with code 60 that carries a protocol version as a compact integer and also writes it to
 * the log.
 */
package com.ellefen.cloud.message;

import com.ellefen.cloud.logging.LogEntry;

import java.io.IOException;

/**
 * Message carrying a protocol version
 */
public class VersionRequest extends MessageElement
{
	/**
	 * Package-private, so classes in this package can read and set it directly.
	 */
	int version;


	public VersionRequest()
	{
		super(60);
	}


	public VersionRequest(int version)
	{
		super(60);

		this.version = version;
	}


	/**
	 * @see com.ellefen.cloud.message.MessageElement#writeTo(com.ellefen.cloud.message.MessageOutput)
	 */
	public void writeTo(MessageOutput output)
			throws IOException
	{
		output.writeIntValue(code);
		output.writeCompactInt(version);
	}

	public void readFrom(MessageInput input)
			throws IOException
	{
		// Expects the message code to be consumed already, since writeTo puts it before the
		// version.
		version = input.readCompactInt();
	}
	
	public void writeLog(LogEntry log)
	{
		super.writeLog(log);

		log.putNumber("version", version);
	}

}
