/*
 * Keeps sessions in the inherited in-memory map and mirrors each put and remove as an insert or
 * delete of a persistence database row, run as a DbOperation on the environment's persistence
 * pool.
 */
package com.ellefen.cloudservice.servlets;

import java.sql.PreparedStatement;
import java.util.logging.Level;

/**
 * Session store of type "jdbcpool": the sessions live in this server's memory, as their data
 * source connections do, and each one is recorded in the persistence database's
 * PersistedSession table from put() to remove().
 */
public class JdbcPoolSessionStore extends LocalSessionStore
{
	final Environment environment;

	public JdbcPoolSessionStore(Environment environment)
	{
		super(environment);
		this.environment = environment;
	}

	@Override
	public void put(RequestSession session)
	{
		super.put(session);
		// The memory entry is made before the row, so the session is usable even when the insert
		// fails and is only logged.
		write(PersistenceWriteStatementKey.INSERT_SESSION, session, "Record session");
	}

	@Override
	public RequestSession remove(String token)
	{
		RequestSession session = super.remove(token);
		// Only a token that was known gets a delete, so removing an unknown token touches no
		// database row.
		if (session != null)
		{
			write(PersistenceWriteStatementKey.DELETE_SESSION, session, "Remove session");
		}
		return session;
	}

	private void write(PersistenceWriteStatementKey key, RequestSession session, String description)
	{
		try
		{
			new DbOperation<Integer>((conn, tlc) -> {
				// The key's ordinal picks the prepared statement; the token is always parameter 1,
				// and only an insert also binds user id, data source id and the creation time in
				// epoch milliseconds.
				PreparedStatement ps = conn.prepareStatementWithKeys(key.ordinal());
				ps.setString(1, session.token);
				if (key == PersistenceWriteStatementKey.INSERT_SESSION)
				{
					ps.setLong(2, session.userId);
					ps.setLong(3, session.dataSourceId);
					ps.setLong(4, System.currentTimeMillis());
				}
				return ps.executeUpdate();
			}, environment.logger, description).run(environment.persistenceDbPool);
		}
		catch (ServiceException e)
		{
			// A failed write is logged at WARNING and swallowed, so put and remove never throw
			// because of database trouble.
			environment.logger.log(Level.WARNING, description + " failed", e);
		}
	}
}
