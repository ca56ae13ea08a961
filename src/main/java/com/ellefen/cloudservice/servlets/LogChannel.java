package com.ellefen.cloudservice.servlets;

/**
 * Where ThreadLocalContext.emit sends a finished log message.
 */
public enum LogChannel
{
	/** The session's logger. */
	SESSION,
	/** The server's main logger. */
	SYSTEM
}
