package com.ellefen.cloudservice.servlets;

/**
 * Session store of type "jdbcpool", meant to share sessions through the account database. This
 * build keeps them in this server's memory like the local store.
 */
public class JdbcPoolSessionStore extends LocalSessionStore
{
	public JdbcPoolSessionStore(Environment environment)
	{
		super(environment);
	}
}
