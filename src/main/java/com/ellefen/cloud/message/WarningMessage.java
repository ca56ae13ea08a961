/*
 * Copies the warning's text, vendor code and SQL state into an ErrorMessage with code WARNING and
 * writes it at once. The message id and secondary code stay 0.
 */
package com.ellefen.cloud.message;

import java.io.IOException;
import java.sql.SQLWarning;

/**
 * Writes a driver's SQLWarning as a WARNING element.
 */
public final class WarningMessage
{
	private WarningMessage()
	{
	}

	public static void write(SQLWarning warning, MessageOutput output) throws IOException
	{
		ErrorMessage m = new ErrorMessage(MessageElement.WARNING);
		m.setMessageText(warning.getMessage());
		m.setErrorCode(warning.getErrorCode());
		m.setSqlState(warning.getSQLState());
		// Type 1 marks a warning, as opposed to the 4 that marks an error.
		m.setErrorType(1);
		m.writeTo(output);
	}
}
