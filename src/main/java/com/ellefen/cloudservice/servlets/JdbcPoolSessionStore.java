package com.ellefen.cloudservice.servlets;

/**
 * Session store kept in the account database (Session/Persistence type="jdbcpool").
 */
public class JdbcPoolSessionStore implements SessionStore
{
	final Environment environment;

	public JdbcPoolSessionStore(Environment environment)
	{
		this.environment = environment;
	}
}
