package com.ellefen.cloudservice.servlets;

/**
 * What a pool of database connections needs: its name for the log, the database settings and
 * the SQL of the queries and updates its connections prepare, indexed by ordinal.
 */
public class DbConnectionPoolConfig
{
	final Environment environment;
	final String name;
	final DbSettings settings;
	final String[] queries;
	final String[] updates;

	public DbConnectionPoolConfig(Environment environment, String name, DbSettings settings, Enum<?>[] queryTypes, Enum<?>[] writeKeys)
	{
		this.environment = environment;
		this.name = name;
		this.settings = settings;
		this.queries = sqlOf(queryTypes);
		this.updates = sqlOf(writeKeys);
	}

	private static String[] sqlOf(Enum<?>[] types)
	{
		String[] sql = new String[types.length];
		for (int i = 0; i < types.length; i++)
		{
			sql[i] = types[i] instanceof QueryType ? ((QueryType) types[i]).sql : null;
		}
		return sql;
	}
}
