package com.ellefen.cloud.message;

import com.ellefen.cloud.logging.LogEntry;

import java.io.IOException;

/**
 * Message containing just a session token
 */
public class SessionTokenMessage extends MessageElement
{
	private String sessionToken;


	public SessionTokenMessage()
	{
		// Message code 1. writeSessionToken writes the same literal, so the two must change
		// together.
		super(1);
	}


	/**
	 * @see com.ellefen.cloud.message.MessageElement#writeTo(com.ellefen.cloud.message.MessageOutput)
	 */
	public void writeTo(MessageOutput output)
			throws IOException
	{
		output.writeIntValue(code);
		output.writeString(sessionToken);
	}


	/**
	 * @see com.ellefen.cloud.message.MessageElement#readFrom(com.ellefen.cloud.message.MessageInput)
	 */
	public void readFrom(MessageInput input)
			throws IOException
	{
		sessionToken = input.readString();
	}


	/**
	 * @see com.ellefen.cloud.message.MessageElement#writeLog(com.ellefen.cloud.logging.LogEntry)
	 */
	public void writeLog(LogEntry trc)
	{
		super.writeLog(trc);
		// Logs only whether a token is present, never the token itself.
		trc.putString("sessionToken", (sessionToken != null ? "<specified>" : "<null>")); //$NON-NLS-1$ //$NON-NLS-2$
	}


	/**
	 * @return Returns the sessionToken.
	 */
	public String getSessionToken()
	{
		return sessionToken;
	}


	/**
	 * @param sessionToken The sessionToken to set.
	 */
	public void setSessionToken(String sessionToken)
	{
		this.sessionToken = sessionToken;
	}


	/**
	 * Writes a session token message without creating an instance.
	 */
	public static void writeSessionToken(String sessionToken, MessageOutput output)
			throws IOException
	{
		// Writes the same bytes as writeTo on an instance that holds this token.
		output.writeIntValue(1);
		output.writeString(sessionToken);
	}

}
