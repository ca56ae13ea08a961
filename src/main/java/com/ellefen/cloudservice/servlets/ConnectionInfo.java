/*
 * Holds one session's execution properties, created with the object and never replaced because the
 * field is final.
 */
package com.ellefen.cloudservice.servlets;

/**
 * What a session knows about its connection: its execution properties.
 */
public class ConnectionInfo
{
	public final ExecutionProperties executionProperties = new ExecutionProperties();
}
