/*
 * A driver manager type built from the system limits map, keyed by limit id.
 */
package com.ellefen.cloudservice.servlets;

import java.util.Map;

/**
 * Manages the JDBC drivers of data sources, within the system limits.
 */
public class JdbcDriverManager
{
	public JdbcDriverManager(Map<Integer, Long> limits)
	{
	}
}
