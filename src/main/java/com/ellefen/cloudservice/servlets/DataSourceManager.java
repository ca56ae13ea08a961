/*
 * Fixes a shared token at construction. With a persistence pool, one DbOperation inserts a newly
 * generated random token and then reads back the stored one, so the instance keeps whatever token
 * the table yields. Without a pool the token stays null.
 */
package com.ellefen.cloudservice.servlets;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * The persistence database as the servers that share it know each other by: the token
 * of its DasToken table, which one server presents to another in the node-to-node API's
 * ddcloud-das-token header (PersistServlet). The first server that starts on the database makes
 * the token; the others read it. Without a persistence database (local mode) there is no token.
 */
public class DataSourceManager
{
	private final String dasToken;

	public DataSourceManager(Environment environment) throws ServiceException
	{
		if (environment.persistenceDbPool == null)
		{
			dasToken = null;
			return;
		}
		// A token is generated on every construction, but the one kept is what the following
		// select reads, not necessarily this one.
		String made = Environment.secureRandom.getRandomToken(32);
		dasToken = new DbOperation<String>((conn, context) -> {
			PreparedStatement insert = conn.prepareStatementWithKeys(PersistenceWriteStatementKey.INSERT_DAS_TOKEN.ordinal());
			insert.setString(1, made);
			insert.executeUpdate();
			PreparedStatement ps = conn.prepareStatement(PersistenceQueryType.SELECT_DAS_TOKEN.ordinal());
			try (ResultSet rs = ps.executeQuery())
			{
				// Only the first row is read; if no row is found, the token is null.
				return rs.next() ? rs.getString(1) : null;
			}
		}, environment.logger, "DAS token").run(environment.persistenceDbPool);
	}

	/**
	 * The token of the persistence database, null without one.
	 */
	public String getDasToken()
	{
		return dasToken;
	}
}
