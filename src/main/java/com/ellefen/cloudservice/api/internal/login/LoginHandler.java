package com.ellefen.cloudservice.api.internal.login;

import com.ellefen.cloudservice.servlets.AuthToken;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;

import java.sql.SQLException;

/**
 * Handler for logins: keeps the authorization tokens that CloudSql's /auth route issues.
 * Environment builds it lazily; the token table of the account database comes with a later
 * issue.
 */
public class LoginHandler
{
	private static final String NO_TOKEN_STORE = "authorization tokens need the account database login API";

	public LoginHandler (Environment pEnvironment)
	{
	}

	public boolean storeToken (ThreadLocalContext pContext, String pTokenId, long pUserId, long pTenantId, long pExpiration, String pUserName) throws SQLException
	{
		throw new UnsupportedOperationException (NO_TOKEN_STORE);
	}

	public AuthToken findToken (ThreadLocalContext pContext, String pHeader) throws SQLException
	{
		throw new UnsupportedOperationException (NO_TOKEN_STORE);
	}

	public void deleteToken (ThreadLocalContext pContext, String pTokenId) throws SQLException
	{
		throw new UnsupportedOperationException (NO_TOKEN_STORE);
	}

	public void updateExpiration (ThreadLocalContext pContext, String pTokenId, long pExpiration) throws SQLException
	{
		throw new UnsupportedOperationException (NO_TOKEN_STORE);
	}
}
