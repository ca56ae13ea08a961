/*
 * Turns the pool's query and write enum arrays into parallel arrays of names and SQL, so
 * DbConnection can look a statement up by the enum's ordinal. Position i of each array belongs to
 * the constant with ordinal i when the array passed in is the enum's values().
 */
package com.ellefen.cloudservice.servlets;

/**
 * What a pool of database connections needs: its name for the log, the database settings and
 * the SQL of the queries and updates its connections prepare, indexed by ordinal.
 */
public class DbConnectionPoolConfig
{
	final String name;
	final DbSettings settings;
	final String[] queries;
	final String[] updates;
	final String[] querySql;
	final String[] updateSql;

	public DbConnectionPoolConfig(Environment environment, String name, DbSettings settings, Enum<?>[] queryTypes, Enum<?>[] writeKeys)
	{
		this.name = name;
		this.settings = settings;
		this.queries = names(queryTypes);
		this.updates = names(writeKeys);
		this.querySql = sqlOf(queryTypes);
		this.updateSql = sqlOf(writeKeys);
	}

	private static String[] names(Enum<?>[] types)
	{
		String[] names = new String[types.length];
		for (int i = 0; i < types.length; i++)
		{
			names[i] = types[i].name();
		}
		return names;
	}

	/**
	 * Only the four statement enums carry SQL; any other constant leaves null at its index, which
	 * DbConnection reports as a missing statement when it is prepared.
	 */
	private static String[] sqlOf(Enum<?>[] types)
	{
		String[] sql = new String[types.length];
		for (int i = 0; i < types.length; i++)
		{
			if (types[i] instanceof QueryType)
			{
				sql[i] = ((QueryType) types[i]).sql;
			}
			else if (types[i] instanceof WriteStatementKey)
			{
				sql[i] = ((WriteStatementKey) types[i]).sql;
			}
			else if (types[i] instanceof PersistenceWriteStatementKey)
			{
				sql[i] = ((PersistenceWriteStatementKey) types[i]).sql;
			}
			// the persistence database's queries (DistributedPersistenceManager)
			else if (types[i] instanceof PersistenceQueryType)
			{
				sql[i] = ((PersistenceQueryType) types[i]).sql;
			}
		}
		return sql;
	}
}
