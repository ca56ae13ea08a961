package com.ellefen.cloudservice.api.internal.login;

import com.ellefen.cloudservice.servlets.AuthToken;
import com.ellefen.cloudservice.servlets.DbCallback;
import com.ellefen.cloudservice.servlets.DbOperation;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.QueryType;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Handler for logins: keeps the authorization tokens that CloudSql's /auth route issues in the
 * AuthToken table of the account database (TokenMaintenanceThread deletes the expired ones). A
 * token read back has the user's current name and tenant. Environment builds it lazily.
 */
public class LoginHandler
{
	private final Environment environment;

	public LoginHandler (Environment pEnvironment)
	{
		environment = pEnvironment;
	}

	private <T> T run (String pDescription, DbCallback<T> pCallback) throws SQLException
	{
		return new DbOperation<T> (pCallback, environment.logger, pDescription).run (environment.getConnectionManager ());
	}

	/**
	 * Stores a new token of the user; true when it was stored. The tenant and the user name are
	 * the user's, which findToken reads again.
	 */
	public boolean storeToken (ThreadLocalContext pContext, String pTokenId, long pUserId, long pTenantId, long pExpiration, String pUserName) throws SQLException
	{
		return run ("Store authorization token", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.INSERT_AUTH_TOKEN.ordinal ());
			ps.setString (1, pTokenId);
			ps.setLong (2, pUserId);
			ps.setLong (3, pExpiration);
			return ps.executeUpdate () == 1;
		});
	}

	/**
	 * The token of this id, expired or not, or null when there is none.
	 */
	public AuthToken findToken (ThreadLocalContext pContext, String pHeader) throws SQLException
	{
		return run ("Find authorization token", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.SELECT_AUTH_TOKEN.ordinal ());
			ps.setString (1, pHeader);
			try (ResultSet rs = ps.executeQuery ())
			{
				return rs.next () ? new AuthToken (pHeader, rs.getLong (1), rs.getLong (2), rs.getString (3), rs.getString (4), rs.getLong (5)) : null;
			}
		});
	}

	public void deleteToken (ThreadLocalContext pContext, String pTokenId) throws SQLException
	{
		run ("Delete authorization token", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.DELETE_AUTH_TOKEN.ordinal ());
			ps.setString (1, pTokenId);
			return ps.executeUpdate ();
		});
	}

	public void updateExpiration (ThreadLocalContext pContext, String pTokenId, long pExpiration) throws SQLException
	{
		run ("Extend authorization token", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.UPDATE_AUTH_TOKEN.ordinal ());
			ps.setLong (1, pExpiration);
			ps.setString (2, pTokenId);
			return ps.executeUpdate ();
		});
	}
}
