/*
 * Signs users in for the cloud service along three paths. authenticate(LoginToken) sends a login
 * that names a service of a plugin type to that service's AuthPlugin. That plugin either checks a
 * password, after which mappedUser turns the external name into an internal user, or builds the
 * principal itself from a token. Every other login, and the OAuth and trusted entry points, end in
 * findUser, which reads the Users row and its permissions and applies the password, disabled and
 * locked checks. Loaded services are cached by name under this object's lock: findService fills
 * the cache, and record, onMessage and shutdown empty it, destroying each definition they drop.
 */
package com.ellefen.cloudservice.plugins.auth;

import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import com.ellefen.cloud.message.LoginRequest;
import com.ellefen.cloud.message.LoginToken;
import com.ellefen.cloud.message.AuthCredentials;
import com.ellefen.cloudservice.api.mgmt.oauth.OAuthTokenRequest;
import com.ellefen.cloudservice.api.mgmt.datasources.DataSourceProfile;
import com.ellefen.cloudservice.plugins.auth.hdp.AuthDefinition;
import com.ellefen.cloudservice.plugins.auth.hdp.AuthPlugin;
import com.ellefen.cloudservice.plugins.auth.javaplugin.JavaPluginAuthentication;
import com.ellefen.cloudservice.plugins.auth.ldap.LDAPAuthentication;
import com.ellefen.cloudservice.plugins.auth.oidc.OIDCAuthentication;
import com.ellefen.cloudservice.plugins.auth.rest.RestAuthentication;
import com.ellefen.cloudservice.plugins.auth.saml.SAMLAuthentication;
import com.ellefen.cloudservice.servlets.DataStoreStatus;
import com.ellefen.cloudservice.servlets.DbOperation;
import com.ellefen.cloudservice.servlets.EncryptorDecryptor;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ErrorManager;
import com.ellefen.cloudservice.servlets.QueryType;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.servlets.messagequeue.MessageQueueListener;
import com.ellefen.cloudservice.servlets.messagequeue.json.AuthenticationServiceChangedMessage;
import com.ellefen.cloudservice.servlets.messagequeue.json.Message;
import com.ellefen.cloudservice.util.AuthConfig;
import com.ellefen.util.UtilPasswordHash;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Authenticates the users of the cloud service (the authentication manager). Outside local mode
 * the users are the account database's: a user signs in with its password (stored as
 * UtilPasswordHash gives it), must not be disabled or locked, and gets its tenant and the
 * permissions of its roles. Local mode has no account database: there every user is let in, as a
 * user of the tenant "local" with no permissions.
 * A login that names an authentication service (AuthService table) is checked by the plugin of
 * the service's type instead, and its user is the internal user that the ExternalAuthUser table
 * maps it to for that service.
 */
public class PluginAuth implements MessageQueueListener
{
	/**
	 * Tenant of every local-mode principal; both numeric fields of that principal are 0.
	 */
	static final String LOCAL_TENANT = "local";

	final Environment environment;

	public PluginAuth(Environment environment)
	{
		this.environment = environment;
	}

	/**
	 * Local mode, a login without a service name and a service of type 1 (findService gives null)
	 * all fall to a four-argument overload, which checks name and password against the account
	 * database; an unknown service name throws in findService instead of falling back.
	 */
	public AuthPrincipal authenticate(LoginToken login, String remoteAddress, ThreadLocalContext context) throws ServiceException
	{
		String authService = login.getAuthService();
		if (environment.localMode || authService == null || authService.isEmpty())
		{
			return authenticate(login, remoteAddress, context, false);
		}
		Service service = findService(authService, context);
		if (service == null)
		{
			return authenticate(login, remoteAddress, context, false);
		}
		// Authentication services: SAML and OIDC take the login's token or options (the
		// principal map) and give the user; a password type takes the options where the login
		// brings no password (the PDC plugin's (SamlToken=...)).
		if (TOKEN_TYPES.contains(service.config.getAuthTypeId()))
		{
			Map<String, Object> principalMap = new HashMap<String, Object>();
			principalMap.put("authToken", login.getAuthToken());
			principalMap.put("authOptions", login.getAuthOptions());
			principalMap.put("authService", service.config.getName());
			// The token plugin returns the principal itself: no ExternalAuthUser lookup and no
			// lock check happens on this path, and requestId is null.
			return service.plugin.pluginAuthenticate(service.definition, principalMap, null, context);
		}
		String password = login.getPassword();
		// Example: password null and options "x" sends "x" as the password; a non-empty password
		// is sent as it is, even when options are present.
		if ((password == null || password.isEmpty()) && login.getAuthOptions() != null)
		{
			password = login.getAuthOptions();
		}
		if (!service.plugin.pluginAuthenticate(service.definition, login.getUserID(), password, login.getDataSource(), context))
		{
			// A refused password gets the same warning as an unknown or unmapped user, so the
			// caller cannot tell which check failed.
			throw environment.getErrorManager().createWarning(222206007);
		}
		// The password was checked under the external name; the principal returned is the internal
		// user, with its lock checked.
		return mappedUser(login.getUserID(), service, true, context);
	}

	/**
	 * The internal user that ExternalAuthUser maps the service's user to, signed in; a user the
	 * service does not map fails with 222206007.
	 */
	private AuthPrincipal mappedUser(String externalUser, Service service, boolean checkLocked, ThreadLocalContext context)
			throws ServiceException
	{
		// Only the first row counts, so a duplicate mapping of one external user for one service
		// resolves to whichever row the query returns first.
		String internalUser = new DbOperation<String>((conn, tlc) -> {
			PreparedStatement ps = conn.prepareStatement(QueryType.SELECT_INTERNAL_AUTH_USER.ordinal());
			ps.setString(1, externalUser);
			ps.setString(2, service.config.getName());
			try (ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? rs.getString(1) : null;
			}
		}, environment.getMeterSettings().getDbRetryCount(), "Find internal user").run(environment.getConnectionManager());
		if (internalUser == null)
		{
			throw environment.getErrorManager().createWarning(222206007);
		}
		// A null password because the service has already vouched for the user; only the disabled
		// check and, when asked, the locked check apply.
		AuthPrincipal principal = findUser(internalUser, null, checkLocked, context);
		// Records which service the principal came through; findUser itself never sets it.
		principal.setAuthConfigId(service.config.getId());
		return principal;
	}

	/**
	 * Both four-argument overloads reduce to passwordUser with the request's name and password.
	 */
	public AuthPrincipal authenticate(LoginRequest login, String remoteAddress, ThreadLocalContext context, boolean disableUnbranded)
			throws ServiceException
	{
		return passwordUser(login.getUserID(), login.getPassword(), context);
	}

	// OAuth server: the sign-in of its login form and password grant, and the user of
	// a code or token it gave.
	public AuthPrincipal authenticate(AuthCredentials credentials, String remoteAddress, ThreadLocalContext context, boolean disableUnbranded)
			throws ServiceException
	{
		return passwordUser(credentials.getUsername(), credentials.getPassword(), context);
	}

	/**
	 * The user of this name and password, signed in (222206007 without both); in local mode a
	 * principal of the name.
	 */
	private AuthPrincipal passwordUser(String userName, String password, ThreadLocalContext context) throws ServiceException
	{
		// Local mode checks nothing, not even that a password is present.
		if (environment.localMode)
		{
			return new AuthPrincipal(userName, 0, 0, LOCAL_TENANT);
		}
		// A null password must fail here, since findUser reads null as "no password to check" and
		// would otherwise let the user in.
		if (userName == null || password == null)
		{
			throw environment.getErrorManager().createWarning(222206007);
		}
		return findUser(userName, password, true, context);
	}

	/**
	 * The user of the stored code or token, signed in; null when it has expired.
	 */
	public AuthPrincipal validateToken(OAuthTokenRequest request, ThreadLocalContext context) throws ServiceException
	{
		// An unexpired request still fails in findUser if its user has since been deleted,
		// disabled or locked.
		return request.isExpired() ? null : findUser(request.getUserName(), null, true, context);
	}

	/**
	 * Authenticates a user the caller already trusts (no password); a user of an authentication
	 * service (SAML, OIDC) is the internal user it maps to.
	 */
	public AuthPrincipal authenticateUser(String userName, boolean checkLocked, ThreadLocalContext context, String authOptions,
			String authService, boolean disableUnbranded) throws ServiceException
	{
		if (environment.localMode)
		{
			return new AuthPrincipal(userName, 0, 0, LOCAL_TENANT);
		}
		// A null service name, or a service of type 1, means the account database's own user of
		// this name.
		Service service = authService == null ? null : findService(authService, context);
		if (service != null)
		{
			// checkLocked is passed on here, unlike the password path of authenticate, which
			// always checks the lock.
			return mappedUser(userName, service, checkLocked, context);
		}
		return findUser(userName, null, checkLocked, context);
	}

	/**
	 * The user of this name with its tenant and permissions; a password, when given, must match.
	 * An unknown user and a wrong password fail alike (222206007).
	 */
	private AuthPrincipal findUser(String userName, String password, boolean checkLocked, ThreadLocalContext context) throws ServiceException
	{
		ErrorManager errors = environment.getErrorManager();
		// Two queries run in one DbOperation with the configured retry count: first the Users row
		// by name, then the permission ids by that row's user id.
		UserRow user = new DbOperation<UserRow>((conn, tlc) -> {
			PreparedStatement ps = conn.prepareStatement(QueryType.SELECT_USER_BY_NAME.ordinal());
			ps.setString(1, userName);
			UserRow row = new UserRow();
			try (ResultSet rs = ps.executeQuery())
			{
				if (!rs.next())
				{
					return null;
				}
				row.password = rs.getString(2);
				row.disabled = rs.getBoolean(3);
				row.locked = rs.getBoolean(4);
				// Columns read: 1 user id, 2 stored hash, 3 disabled, 4 locked, 6 tenant; the
				// permission list starts empty and is filled below.
				row.principal = new AuthPrincipal(userName, rs.getLong(1), rs.getLong(5), rs.getString(6), new ArrayList<Integer>());
			}
			ps = conn.prepareStatement(QueryType.SELECT_USER_PERMISSIONS.ordinal());
			ps.setLong(1, row.principal.getUserId());
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					row.principal.getPermissions().add(rs.getInt(1));
				}
			}
			return row;
		}, environment.getMeterSettings().getDbRetryCount(), "Find user").run(environment.getConnectionManager());
		// Name and password are checked before disabled and locked, so a wrong password gets
		// 222206007 even for a disabled user and reveals nothing of its state. A null password
		// skips the comparison.
		if (user == null || (password != null && !hash(password).equals(user.password)))
		{
			throw errors.createWarning(222206007);
		}
		if (user.disabled)
		{
			throw errors.createWarning(222206050);
		}
		// A disabled user is always refused; a locked one only when checkLocked is true.
		if (checkLocked && user.locked)
		{
			throw errors.createWarning(222206051);
		}
		return user.principal;
	}

	/** A row of the Users table as findUser reads it. */
	private static final class UserRow
	{
		String password;
		boolean disabled;
		boolean locked;
		AuthPrincipal principal;
	}

	/**
	 * A password as the Users table stores it.
	 */
	public static String hash(String password)
	{
		try
		{
			// The password's UTF-8 bytes are hashed with the current algorithm, and the result is
			// made a String so findUser can compare it with the stored column by equals.
			return new String(new UtilPasswordHash(UtilPasswordHash.CURRENT_ALGORITHM).calculateHash(password.getBytes(Environment.UTF8)));
		}
		catch (NoSuchAlgorithmException e)
		{
			// SHA-256 is on every Java platform.
			throw new IllegalStateException(e);
		}
	}

	// Authentication services: the plugin of each type that checks a password, and
	// the services loaded so far, by name, until they change or the server stops.
	private static final Map<Integer, Class<? extends AuthPlugin>> PLUGINS = Map.of(
			2, JavaPluginAuthentication.class,
			3, LDAPAuthentication.class,
			6, RestAuthentication.class,
			// the token types
			4, SAMLAuthentication.class,
			5, OIDCAuthentication.class);

	/** The types whose plugin takes the login's token or options rather than a password. */
	private static final Set<Integer> TOKEN_TYPES = Set.of(4, 5);

	/**
	 * Guarded by this object's lock, since findService, record, shutdown and onMessage are all
	 * synchronized. A type-1 service is never stored, so every lookup of one queries again.
	 */
	private final HashMap<String, Service> services = new HashMap<String, Service>();

	/**
	 * Made at the first service load and kept for the object's life; it decrypts each service's
	 * definition column.
	 */
	private EncryptorDecryptor encryptor;

	/** A loaded authentication service: its row, its type's plugin and its definition. */
	private static final class Service
	{
		AuthConfig config;
		AuthPlugin plugin;
		AuthDefinition definition;
	}

	/**
	 * The service of this name with its plugin and definition, loaded at its first use; null for
	 * a service of type 1, the account database's own users. An unknown name fails with
	 * 222206913, a type without a password plugin with 222206007, a definition that does not
	 * parse with 222206058.
	 */
	private synchronized Service findService(String name, ThreadLocalContext context) throws ServiceException
	{
		// A cached service is returned without touching the database; entries leave only through
		// record, onMessage or shutdown.
		Service service = services.get(name);
		if (service != null)
		{
			return service;
		}
		if (encryptor == null)
		{
			encryptor = environment.createEncryptor(environment.getKeyManagerProperties());
		}
		String[] row = new DbOperation<String[]>((conn, tlc) -> {
			PreparedStatement ps = conn.prepareStatement(QueryType.GET_AUTHSERVICES_BY_NAME.ordinal());
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery())
			{
				// Columns taken: 1 id, 4 encrypted definition, 5 type id.
				return rs.next() ? new String[] { rs.getString(1), rs.getString(4), rs.getString(5) } : null;
			}
		}, environment.getMeterSettings().getDbRetryCount(), "Find authentication service").run(environment.getConnectionManager());
		if (row == null)
		{
			throw environment.getErrorManager().createWarning(222206913, new Object[] { "authService", name });
		}
		// Type 1 falls back to the account database, 2, 3 and 6 check passwords and 4 and 5 take
		// tokens; any other id is refused below.
		int authTypeId = Integer.parseInt(row[2]);
		if (authTypeId == 1)
		{
			return null;
		}
		Class<? extends AuthPlugin> pluginClass = PLUGINS.get(authTypeId);
		if (pluginClass == null)
		{
			throw environment.getErrorManager().createWarning(222206007);
		}
		service = new Service();
		// A null definition column stays null and is not decrypted.
		service.config = new AuthConfig(Long.parseLong(row[0]), name, authTypeId, row[1] == null ? null : encryptor.decrypt(row[1], encryptor.getKeyString()));
		ObjectMapper mapper = environment.mapperPool.acquire(context.runtime);
		try
		{
			// Each class in PLUGINS needs a public (Environment, AuthConfig) constructor, and its
			// definition class an accessible no-argument one, or the load fails with 222206058.
			service.plugin = pluginClass.getConstructor(Environment.class, AuthConfig.class).newInstance(environment, service.config);
			service.definition = service.plugin.getAuthDefinitionClass().getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw context.createError(222206058, e);
		}
		try
		{
			// The mapper is returned to the pool in the finally, even when init throws.
			service.definition.init(mapper, service.config.getDefinition(), context);
		}
		finally
		{
			environment.mapperPool.release(mapper, context.runtime);
		}
		// Cached only after init succeeds, so a definition that fails to parse is tried again at
		// the next use rather than remembered.
		services.put(name, service);
		return service;
	}

	/**
	 * Notes that an authentication service was changed or deleted by an admin operation: the
	 * service, when loaded, is destroyed and loaded again at its next use.
	 */
	public synchronized void record(String operationName, Long authServiceId)
	{
		if (environment.logger.isLoggable(Level.CONFIG))
		{
			environment.logger.config("Authentication service " + authServiceId + ": " + operationName);
		}
		// The iterator's remove lets entries go during the loop; every service with the id is
		// destroyed, using the current thread's context, before it is dropped.
		for (Iterator<Service> it = services.values().iterator(); it.hasNext();)
		{
			Service service = it.next();
			if (service.config.getId() == authServiceId)
			{
				service.definition.destroy(Environment.getThreadLocalContext());
				it.remove();
			}
		}
	}

	public synchronized void shutdown()
	{
		// Definitions are destroyed under a system context named for the auth services rather than
		// under a caller's context.
		ThreadLocalContext context = environment.systemContext("[auth services]");
		for (Service service : services.values())
		{
			service.definition.destroy(context);
		}
		services.clear();
	}

	/**
	 * Broadcasts of other servers: a changed authentication service is dropped as
	 * record() drops it; clearing the authentication caches drops every loaded service.
	 */
	@Override
	public synchronized void onMessage(Message message)
	{
		if (message instanceof AuthenticationServiceChangedMessage)
		{
			record("changed on another server", ((AuthenticationServiceChangedMessage) message).getAuthenticationServiceId());
		}
		else
		{
			// A copy, because record removes from services while this loop runs; any message that
			// is not a service change drops every loaded service.
			for (Service service : new ArrayList<Service>(services.values()))
			{
				record("authentication caches cleared", service.config.getId());
			}
		}
	}

	/**
	 * The name of the data store type with this id, from the profiles Environment loaded; null
	 * for an unknown id.
	 */
	public String getDataStoreName(int dataStoreTypeId)
	{
		// The profiles map is keyed by type id.
		DataSourceProfile profile = environment.getDataStoreConfigs().get(dataStoreTypeId);
		return profile == null ? null : profile.getName();
	}

	public DataStoreStatus getDataStoreStatus(String dataStoreTypeName)
	{
		// A new status object on each call, built from the name alone.
		return new DataStoreStatus(dataStoreTypeName);
	}
}
