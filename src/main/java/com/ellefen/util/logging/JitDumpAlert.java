/*
 * Decides whether a SQLException should trigger a dump of the JIT log, using three lists read from
 * connection properties: vendor error codes, SQL state prefixes and message fragments. The
 * constructor loads and validates the lists and rejects a configuration where all three are empty.
 * isAlertException then tests an exception against each list in turn and returns true on the first
 * hit.
 */
package com.ellefen.util.logging;

import java.security.InvalidParameterException;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Set;

public class JitDumpAlert
{
	public static final String NO_ALERT_EXCEPTION_MSG =
		"At least one of the connection string options DDTDBG.JITALERTEXCEPTMSGS, "
			+ "DDTDBG.JITALERTERRORCODES, or DDTDBG.JITALERTSQLSTATES must be specified "
			+ "when enabling JIT logging.";

	private final String[] alertExceptionMsgs;
	private final Set<Integer> alertSqlErrorCodes;
	private final String[] alertSqlStates;

	/**
	 * Each field is assigned before validateSqlStates runs, because that check reads
	 * alertSqlStates.
	 */
	JitDumpAlert(Properties props)
	{
		alertExceptionMsgs =
				JitConnectionOptions.getPropertyStringArray(
						props,
						"DDTDBG.JITALERTEXCEPTMSGS");

		alertSqlErrorCodes =
				JitConnectionOptions.getAsIntegerSet(
						props,
						"DDTDBG.JITALERTERRORCODES",
						"");

		alertSqlStates =
				JitConnectionOptions.getPropertyStringArray(
						props,
						"DDTDBG.JITALERTSQLSTATES");

		validateSqlStates(props);

		boolean jitAlertOptionSelected =
				!alertSqlErrorCodes.isEmpty() ||
				0 < alertSqlStates.length ||
				0 < alertExceptionMsgs.length;

		if (!jitAlertOptionSelected)
		{
			throw new InvalidParameterException(NO_ALERT_EXCEPTION_MSG);
		}
	}

	public boolean isAlertException(
		SQLException se)
	{
		// Error codes need an exact set match. Below, SQL states match by prefix, so an entry "08"
		// matches state "08S01", and messages match by substring.
		if (alertSqlErrorCodes.contains(se.getErrorCode()))
		{
			return true;
		}

		if (0 < alertSqlStates.length)
		{
			String sqlState = se.getSQLState();

			if (null != sqlState)
			{
				// Only the exception's text is upper-cased; configured entries are compared as
				// stored.
				String upperSqlState = sqlState.toUpperCase();

				for (String alertSqlState : alertSqlStates)
				{
					if (upperSqlState.startsWith(alertSqlState))
					{
						return true;
					}
				}
			}
		}

		if (0 < alertExceptionMsgs.length)
		{
			String message = se.getMessage();

			if (null != message)
			{
				String upperMessage = message.toUpperCase();

				for (String alertExceptionMsg : alertExceptionMsgs)
				{
					if (upperMessage.contains(alertExceptionMsg))
					{
						return true;
					}
				}
			}
		}

		return false;
	}

	void validateSqlStates(
		Properties props)
	{
		for (String sqlState : alertSqlStates)
		{
			int len = sqlState.length();

			// Only a 2-character class or a full 5-character SQL state is accepted
			if (!(2 == len || 5 == len))
			{
				// The error text echoes the raw property value so the whole option is visible, for
				// example DDTDBG.JITALERTSQLSTATES=08,4200, where the four-character entry is the
				// one rejected.
				StringBuilder msg = new StringBuilder("DDTDBG.JITALERTSQLSTATES");
				msg.append('=').append(props.getProperty("DDTDBG.JITALERTSQLSTATES"));

				throw new InvalidParameterException(msg.toString());
			}
		}
	}
}
