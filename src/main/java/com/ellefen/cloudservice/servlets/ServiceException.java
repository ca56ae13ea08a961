/*
 * Extends SQLException with three ints kept for the client, and the getters return them unchanged.
 */
package com.ellefen.cloudservice.servlets;

import java.sql.SQLException;

/**
 * The error the service raises and writes back to its clients: an SQLException with the error
 * type (1 warning, 4 error), the message id and a secondary code.
 */
public class ServiceException extends SQLException
{
	private static final long serialVersionUID = 1L;

	private final int errorType;
	private final int messageId;
	private final int secondaryCode;

	public ServiceException(String msg, String sqlState, int code, int type)
	{
		// Callers without a message id or secondary code get 0 from both getters.
		this(msg, sqlState, code, type, 0, 0);
	}

	public ServiceException(String msg, String sqlState, int code, int type, int messageId, int secondary)
	{
		// SQLException keeps the message, SQLState and code, so getErrorCode returns code.
		super(msg, sqlState, code);
		this.errorType = type;
		this.messageId = messageId;
		this.secondaryCode = secondary;
	}

	public int getErrorType()
	{
		return errorType;
	}

	public int getMessageId()
	{
		return messageId;
	}

	public int getSecondaryCode()
	{
		return secondaryCode;
	}

}
