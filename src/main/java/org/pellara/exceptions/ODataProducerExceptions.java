/*
 * Builds OData producer exceptions that carry the service's error code and a message. create looks
 * the message up by code and formats it, while mapCloudSqlException takes the message from a
 * ServiceException and picks the HTTP status from that exception's code.
 */
package org.pellara.exceptions;

import com.ellefen.cloudservice.servlets.ServiceException;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.StatusType;

import org.odata4j.core.OErrors;
import org.odata4j.exceptions.ODataProducerException;

/**
 * The service's OData v2 errors: the served library's ODataProducerException of a status whose
 * OError carries the service's error code and its message (the text of LocalMessages, which the
 * ErrorManager reads too).
 */
public class ODataProducerExceptions
{
	/**
	 * Loaded once when the class initializes, for the default locale.
	 */
	private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("com.ellefen.cloudservice.servlets.LocalMessages");

	public static ODataProducerException create(StatusType status, int code, Object... args)
	{
		// Varargs arrive as an array; with no arguments it is empty, not null, so the text still
		// passes through MessageFormat, where single quotes act as quote characters.
		return create(status, code, args, null);
	}

	public static ODataProducerException create(StatusType status, int code, Object[] args, Throwable cause)
	{
		String message;
		try
		{
			message = MESSAGES.getString(Integer.toString(code));
			// A null args array leaves the bundle text as it is.
			if (args != null)
			{
				message = MessageFormat.format(message, args);
			}
		}
		catch (MissingResourceException e)
		{
			// An unknown code still yields an exception, with this text as its message.
			message = "(Internal Error) Message " + code + " not found.";
		}
		ODataProducerException result = org.odata4j.exceptions.ODataProducerExceptions.create(status,
				OErrors.error(Integer.toString(code), message, null));
		if (cause != null)
		{
			result.initCause(cause);
		}
		return result;
	}

	/**
	 * A service error as an OData error: an unknown data source 404, the others 400.
	 */
	public static ODataProducerException mapCloudSqlException(ServiceException ex)
	{
		Response.Status status = ex.getErrorCode() == 222206001 ? Response.Status.NOT_FOUND : Response.Status.BAD_REQUEST;
		ODataProducerException result = org.odata4j.exceptions.ODataProducerExceptions.create(status,
				OErrors.error(Integer.toString(ex.getErrorCode()), ex.getMessage(), null));
		// The ServiceException stays reachable as the cause.
		result.initCause(ex);
		return result;
	}
}
