/*
 * Holds six values set through the setters or readFrom and serializes them in a fixed order.
 * writeTo emits the element code first, but readFrom starts after it, so whoever reads the stream
 * must already have consumed the code. traceTo logs the same values under the code's name.
 */
package com.ellefen.cloud.message;

import com.ellefen.cloud.logging.LogMessageBuilder;

import java.io.IOException;

/**
 * An error (code ERROR) or warning (code WARNING) element: message text, vendor error code, SQL
 * state, error type (4 is an error), message id and secondary code.
 */
public class ErrorMessage extends MessageElement
{
	private String messageText;
	private int errorCode;
	private String sqlState;
	private int errorType;
	private int messageId;
	private int secondaryCode;

	public ErrorMessage(int code)
	{
		super(code);
	}

	/**
	 * Layout: code byte, text, compact error code, SQL state, compact type, id and secondary code.
	 */
	@Override
	public void writeTo(MessageOutput output) throws IOException
	{
		// readFrom must read these six values in this same order. If the order drifts, every later
		// value in the stream is misread.
		output.writeIntValue(code);
		output.writeString(messageText);
		output.writeCompactInt(errorCode);
		output.writeString(sqlState);
		output.writeCompactInt(errorType);
		output.writeCompactInt(messageId);
		output.writeCompactInt(secondaryCode);
	}

	@Override
	public void readFrom(MessageInput input) throws IOException
	{
		messageText = input.readString();
		errorCode = input.readCompactInt();
		sqlState = input.readString();
		errorType = input.readCompactInt();
		messageId = input.readCompactInt();
		secondaryCode = input.readCompactInt();
	}

	/**
	 * The severity is the error type.
	 */
	public int getSeverity()
	{
		// A warning written by WarningMessage with type 1 therefore reports severity 1, while an
		// error with type 4 reports 4.
		return errorType;
	}

	public void traceTo(LogMessageBuilder log)
	{
		log.appendField("token", getCodeName(code));
		log.appendField("message", messageText);
		log.appendField("errorCode", errorCode);
		log.appendField("sqlState", sqlState);
		log.appendField("type", errorType);
		log.appendField("messageId", messageId);
		log.appendField("secondaryCode", secondaryCode);
	}

	public void setMessageText(String messageText) { this.messageText = messageText; }
	public void setErrorCode(int errorCode) { this.errorCode = errorCode; }
	public void setSqlState(String sqlState) { this.sqlState = sqlState; }
	public void setErrorType(int errorType) { this.errorType = errorType; }
	public void setMessageId(int messageId) { this.messageId = messageId; }
	public void setSecondaryCode(int secondaryCode) { this.secondaryCode = secondaryCode; }
}
