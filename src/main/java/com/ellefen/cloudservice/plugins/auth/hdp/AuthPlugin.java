/*
 * Base of the per-type checkers that PluginAuth picks by the service's type id. It holds the
 * environment and the service's config, names the definition class that PluginAuth instantiates,
 * and answers each sign-in with that definition passed back in.
 */
package com.ellefen.cloudservice.plugins.auth.hdp;

import java.util.Map;

import com.ellefen.cloudservice.plugins.auth.AuthPrincipal;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.util.AuthConfig;

/**
 * The runner of one authentication type for one authentication service (its AuthConfig):
 * PluginAuth makes the definition of the class getAuthDefinitionClass names, then lets the
 * plugin check each user who signs in through the service.
 */
public abstract class AuthPlugin
{
	protected final Environment environment;
	protected final AuthConfig authConfig;

	/**
	 * PluginAuth finds this constructor by reflection, so every subclass must declare a public one
	 * with exactly these parameters.
	 */
	public AuthPlugin(Environment environment, AuthConfig authConfig) throws ServiceException
	{
		this.environment = environment;
		this.authConfig = authConfig;
	}

	public abstract Class<? extends AuthDefinition> getAuthDefinitionClass();

	/**
	 * True when the service accepts the user's password (for the data source the login names).
	 */
	public abstract boolean pluginAuthenticate(AuthDefinition authDefinition, String userName, String password, String dataSource,
			ThreadLocalContext context) throws ServiceException;

	/**
	 * The user of a login that carries a token or options in place of a password (the principal
	 * map holds authToken, authOptions and authService). Only the token types (SAML, OIDC) take
	 * such a login; the others refuse it.
	 */
	public AuthPrincipal pluginAuthenticate(AuthDefinition authDefinition, Map<String, Object> principalMap, String requestId,
			ThreadLocalContext context) throws ServiceException
	{
		// The same warning a wrong password gets, so a token login at a password type is simply
		// refused.
		throw environment.getErrorManager().createWarning(222206007);
	}
}
