/*
 * Server name and version that a session's data source driver reports.
 */
package com.ellefen.cloudservice.servlets;

/**
 * The data source server a session is connected to, as its driver reports it.
 */
public class ConnectionProperties
{
	public String serverName;
	public String serverVersion;
}
