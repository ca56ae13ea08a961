/*
 * Mutable holder for the warning text that validating a session's connection produced.
 */
package com.ellefen.cloudservice.servlets;

/**
 * State of a session's connection: the warning its validation gave, if any.
 */
public class ConnectionState
{
	public String validationWarning;
}
