package com.ellefen.cloudservice.servlets;

import java.util.Map;

/**
 * Manages the JDBC drivers of data sources, within the system limits.
 */
public class JdbcDriverManager
{
	final Map<Integer, Long> limits;

	public JdbcDriverManager(Map<Integer, Long> limits)
	{
		this.limits = limits;
	}
}
