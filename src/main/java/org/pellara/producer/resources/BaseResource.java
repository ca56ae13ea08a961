/*
 * Shared base for the OData JAX-RS resources: it parses request bodies into entities, writes media
 * link entries, and sets up, describes and releases the per-request session that ties an
 * authenticated principal to a loaded data source. getInitializedThreadLocalContext is expected to
 * run first, filling the environment and manager fields from the servlet context. establishSession
 * then sets the cookie domain and path, the model and member sources and the connection snapshot
 * flags. getResponseCookies and describeResponse read that state afterwards, and closeSession
 * releases the session through the session manager. Because all this lives in instance fields, the
 * sequence relies on the same instance across those calls.
 */
package org.pellara.producer.resources;

import com.ellefen.cloud.message.AuthCredentials;
import com.ellefen.cloudservice.odata.model.ModelMember;
import com.ellefen.cloudservice.odata.model.ModelVersions;
import com.ellefen.cloudservice.plugins.auth.AuthPrincipal;
import com.ellefen.cloudservice.plugins.auth.PluginAuth;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ErrorManager;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.servlets.ServiceSource;
import com.ellefen.cloudservice.servlets.ContentStore;
import com.ellefen.cloudservice.servlets.MeterSettings;
import com.ellefen.cloudservice.servlets.PrivacyLevel;
import com.ellefen.cloudservice.servlets.RequestSession;
import com.ellefen.cloudservice.servlets.SessionManager;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.util.UtilStreamBuffer;

import jakarta.servlet.ServletContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Providers;

import org.apache.olingo.commons.core.Encoder;
import org.odata4j.core.ODataVersion;
import org.odata4j.core.OEntity;
import org.odata4j.core.OEntityKey;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.exceptions.BadRequestException;
import org.odata4j.exceptions.NotAcceptableException;
import org.odata4j.exceptions.NotImplementedException;
import org.odata4j.exceptions.ODataProducerException;
import org.pellara.exceptions.ODataProducerExceptions;
import org.odata4j.format.Entry;
import org.odata4j.format.FormatParser;
import org.odata4j.format.FormatParserFactory;
import org.odata4j.format.Settings;
import org.odata4j.internal.InternalUtil;
import org.odata4j.producer.ODataProducer;
import org.odata4j.producer.OMediaLinkExtension;

public abstract class BaseResource
{

	// database credentials
	private static final String DATASOURCE_USER_PARAM = "dsuser";
	/**
	 * The headers are checked before the dsuser and dspassword query parameters; see
	 * getDataSourceAuthentication.
	 */
	private static final String DATASOURCE_USER_HEADER = "ddcloud-datasource-user";
	/**
	 * Positions of the user and the password in the two-element array returned by
	 * getDataSourceAuthentication and read by loadDataSource.
	 */
	private static final int DATASOURCE_USER_INDEX = 0;

	private static final String DATASOURCE_PASSWORD_PARAM = "dspassword";
	private static final String DATASOURCE_PASSWORD_HEADER = "ddcloud-datasource-password";
	private static final int DATASOURCE_PASSWORD_INDEX = 1;

	private static final String DATASOURCE_TIMEZONE_PARAM = "timezone";
	// timezone provided via ddcloud-timezone header
	private static final String DATASOURCE_TIMEZONE_HEADER = "ddcloud-timezone";

	/**
	 * Accepted as a query parameter by validateQueryParameters; this class does nothing else with
	 * it.
	 */
	public static final String FULL_TEXT_SEARCH = "ddsearch";

	// set up valid query parameters
	private static HashSet<String> validQueryParameters = new HashSet<String>();

	/**
	 * Filled once when the class loads and shared by every instance; lookups in
	 * validateQueryParameters are exact and case-sensitive, so $TOP or an unlisted option such as
	 * $count is rejected.
	 */
	static
	{
		validQueryParameters.add("$orderby");
		validQueryParameters.add("$top");
		validQueryParameters.add("$skip");
		validQueryParameters.add("$filter");
		validQueryParameters.add("$expand");
		validQueryParameters.add("$format");
		validQueryParameters.add("$select");
		validQueryParameters.add("$inlinecount");
		validQueryParameters.add("$skiptoken");
		validQueryParameters.add(FULL_TEXT_SEARCH);
		validQueryParameters.add("timezone");
		validQueryParameters.add(DATASOURCE_USER_PARAM);
		validQueryParameters.add(DATASOURCE_PASSWORD_PARAM);
	}

	/**
	 * Set by getInitializedThreadLocalContext together with the manager fields below; closeSession
	 * does nothing while it is still null.
	 */
	Environment environment;

	MeterSettings limits;

	PluginAuth authenticationManager;

	ContentStore dataSourceManager;

	ErrorManager errorManager;

	SessionManager sessionManager;

	/**
	 * The session's model source chosen by establishSession; closeSession(context, boolean) closes
	 * its connection on a severe result.
	 */
	ServiceSource modelDataSource;

	// flags to indicate if stuff was loaded
	private boolean dataSourceLoaded;

	/**
	 * Snapshots taken near the end of establishSession, so describeResponse reports connected or
	 * modelLoaded only when this request itself created them.
	 */
	private boolean wasConnected;

	private boolean wasModelLoaded;

	/**
	 * The request's cookie named ELB_COOKIE_NAME, if any; describeResponse only reports whether it
	 * was present.
	 */
	private Cookie cookie;

	/**
	 * Host of the request's base URI and the per-data-source path, both set by establishSession;
	 * getResponseCookies scopes the returned cookie to them.
	 */
	String domain;

	String path;

	protected OEntity getRequestEntity(ThreadLocalContext context,
			HttpHeaders httpHeaders, UriInfo uriInfo, String entityString,
			EdmDataServices metadata, String entitySetName, OEntityKey entityKey)
	{
		// Reads the DataServiceVersion request header so the parser settings match the client's
		// protocol version.
		ODataVersion version = InternalUtil.getDataServiceVersion(httpHeaders
				.getRequestHeaders().getFirst("DataServiceVersion"));

		return convertFromString(context, entityString,
				httpHeaders.getMediaType(), version, metadata, entitySetName,
				entityKey);
	}

	private static OEntity convertFromString(ThreadLocalContext context,
			String entityString, MediaType mediaType, ODataVersion version,
			EdmDataServices metadata, String entitySetName, OEntityKey entityKey)
			throws NotAcceptableException
	{

		Object result = null;

		// The Settings carry the metadata, entity set name and key into the parser chosen for the
		// request's media type.
		FormatParser<Entry> parser = FormatParserFactory.getParser(
				Entry.class, mediaType, new Settings(version, metadata,
						entitySetName, entityKey, null, false));

		// The raw payload is logged only at fine level and when the runtime privacy setting allows
		// data to be logged.
		if (context.isFine()
				&& context.runtime.privacy.allows(PrivacyLevel.ALLOWDATA))
		{
			context.beginMessage("BaseResource:convertFromString");
			if (mediaType != null)
			{
				context.appendField("mediaType", mediaType.toString());
			}
			context.appendField("payload", entityString);
			context.logFine();
		}

		// OData producer exceptions pass through unchanged and keep their own status; every other
		// failure, parse errors included, is wrapped as a 400 with the exception text as its
		// argument.
		try
		{
			result = parser.parse(new StringReader(entityString));
		}
		catch (ODataProducerException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			throw ODataProducerExceptions.create(Response.Status.BAD_REQUEST,
					222206336, new Object[]
					{ e.toString() }, e);
		}

		// The cast holds because the parser was requested for Entry.class.
		Entry entry = (Entry) result;
		return entry.getEntity();
	}

	/**
	 * Stream variant: unlike the string overload, it must pick a charset and, when logging, buffer
	 * the stream so it can be read once for the log and again for the parser.
	 */
	protected OEntity getRequestEntity(ThreadLocalContext context,
			HttpHeaders httpHeaders, UriInfo uriInfo, InputStream entityStream,
			EdmDataServices metadata, String entitySetName, OEntityKey entityKey)
			throws UnsupportedEncodingException
	{

		ODataVersion version = InternalUtil.getDataServiceVersion(httpHeaders
				.getRequestHeaders().getFirst("DataServiceVersion"));

		MediaType mediaType = httpHeaders.getMediaType();

		Object result = null;

		FormatParser<Entry> parser = FormatParserFactory.getParser(
				Entry.class, mediaType, new Settings(version, metadata,
						entitySetName, entityKey, null, false));

		// The charset parameter of Content-Type wins; without one, JSON-compatible types default
		// to UTF-8 and all others to ISO-8859-1, e.g. application/json gives UTF-8 and
		// application/atom+xml gives ISO-8859-1.
		String charset = httpHeaders.getMediaType().getParameters()
				.get("charset");
		if (charset == null)
		{
			charset = mediaType
					.isCompatible(MediaType.APPLICATION_JSON_TYPE) ? "UTF-8"
					: "ISO-8859-1";
		}

		BufferedReader reader;
		// If we're logging, we want to be able to read the stream twice,
		// even if it's a one way stream
		if (context.isFine()
				&& context.runtime.privacy.allows(PrivacyLevel.ALLOWDATA))
		{
			try
			{
				// The whole entity is loaded into memory here, not just the part that gets logged.
				UtilStreamBuffer sContent = new UtilStreamBuffer(4096);
				sContent.load(entityStream);
				int sz = sContent.getSize();
				// sz only sizes the StringBuilder: a 20000-byte payload gives a capacity of 8192 +
				// 30.
				int maxsize = 8192; // at most 8K of the payload is logged
				if (sz > maxsize)
				{
					sz = maxsize;
				}
				StringBuilder sb = new StringBuilder(sz + 30);

				Reader streamReader = new BufferedReader(new InputStreamReader(
						sContent.getInputStream(), charset));
				char[] cbuf = new char[1024];
				int count;
				while ((count = streamReader
						.read(cbuf, 0, cbuf.length)) != -1)
				{
					sb.append(cbuf, 0, count);
					// The check follows each read of up to 1024 chars, so the logged text reaches
					// at least 8192 chars and may pass it by part of one read before the marker is
					// added.
					if (sb.length() >= maxsize)
					{
						sb.append("...truncated.");
						break;
					}

				}
				streamReader.close();
				context.beginMessage("BaseResource:getEntityRequest");
				// payloadSize is the full buffered byte count, not the truncated length of the
				// logged text.
				context.appendField("payloadSize", sContent.getSize());
				context.appendField("charset", charset);
				if (mediaType != null)
				{
					context.appendField("mediaType", mediaType.toString());
				}
				context.appendField("payload", sb.toString());
				context.logFine();
				// A second stream over the same buffer gives the parser the complete payload from
				// its start.
				reader = new BufferedReader(new InputStreamReader(
						sContent.getInputStream(), charset));
			}
			catch (IOException e)
			{
				throw ODataProducerExceptions
						.create(Response.Status.INTERNAL_SERVER_ERROR,
								222206011, null, e);
			}
		}
		else
		{
			// Without logging, the request stream is parsed directly and read only once.
			reader = new BufferedReader(new InputStreamReader(entityStream,
					charset));
		}

		try
		{
			result = parser.parse(reader);
		}
		catch (ODataProducerException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			throw ODataProducerExceptions.create(Response.Status.BAD_REQUEST,
					222206336, new Object[]
					{ e.toString() }, e);
		}

		Entry entry = (Entry) result;
		return entry.getEntity();
	}

	protected OMediaLinkExtension getMediaLinkExtension(HttpHeaders httpHeaders,
			UriInfo uriInfo, EdmEntitySet entitySet, ODataProducer producer)
	{

		// The extension comes only from the producer; a producer without one makes the request
		// fail with NotImplementedException.
		OMediaLinkExtension mediaLinkExtension = producer
				.findExtension(OMediaLinkExtension.class);
		if (mediaLinkExtension == null)
			throw new NotImplementedException();

		return mediaLinkExtension;
	}

	/**
	 * A null key means create: a new entry stub and a create stream. Any key means update of the
	 * existing entry's stream. The body is copied into that stream, which is closed even when the
	 * copy fails, and only then is the entry updated with the closed stream.
	 */
	protected OEntity createOrUpdateMediaLinkEntry(HttpHeaders httpHeaders,
			UriInfo uriInfo, EdmEntitySet entitySet, ODataProducer producer,
			InputStream entityStream, OEntityKey entityKey) throws IOException
	{

		OMediaLinkExtension mediaLinkExtension = getMediaLinkExtension(
				httpHeaders, uriInfo, entitySet, producer);

		// Create either a blank Media Link Entry if this is an insert, or fetch
		// the existing stub if this is an update.
		OEntity mediaLinkEntry = (entityKey == null) ? mediaLinkExtension
				.createMediaLinkEntry(entitySet, httpHeaders)
				: mediaLinkExtension.getMediaLinkEntryForUpdateOrDelete(
						entitySet, entityKey, httpHeaders);

		OutputStream out = (entityKey == null) ? mediaLinkExtension
				.getOutputStreamForMediaLinkEntryCreate(mediaLinkEntry,
						null, null) : mediaLinkExtension
				.getOutputStreamForMediaLinkEntryUpdate(mediaLinkEntry,
						null, null);

		// Copy into our output stream
		try
		{
			InternalUtil.copyInputToOutput(entityStream, out);
		}
		finally
		{
			out.close();
		}

		return mediaLinkExtension.updateMediaLinkEntry(mediaLinkEntry,
				out);
	}

	protected ODataProducer getODataProducer(Providers providers) {
		// Resolves the producer through the JAX-RS context resolver registered for any media type.
		ContextResolver<ODataProducer> cr = providers.getContextResolver(ODataProducer.class, MediaType.WILDCARD_TYPE);
		return cr.getContext(ODataProducer.class);
	}

	/**
	 * The producer of the request's session, made at the session's first request.
	 */
	protected ODataProducer getSessionProducer(ThreadLocalContext context, Providers providers) {
		// The producer is cached on the session runtime, so later requests of the same session
		// reuse it instead of resolving it again.
		ODataProducer dataProducer = (ODataProducer) context.runtime.getService();
		if (dataProducer == null) {
			dataProducer = getODataProducer(providers);
			context.runtime.setService(dataProducer);
		}
		return dataProducer;
	}

	/**
	 * -1 means unset, and describeResponse then omits entitiesInResponse, while bytesIn and
	 * bytesOut are always logged.
	 */
	protected int entitiesInResponse = -1;

	protected int bytesOut = 0;

	protected int bytesIn = 0;

	protected boolean isReadOnly = true;

	static String SESSION_COOKIE_NAME = "D2C_SESSION_TOKEN";

	/**
	 * Name of the cookie both read from the request in establishSession and written by
	 * getResponseCookies.
	 */
	static String ELB_COOKIE_NAME = "C2S-SESSION";

	/**
	 * Must run before establishSession and closeSession: it fills environment, limits and the
	 * manager fields from the servlet context attribute cloud.environment, then returns the
	 * context the environment filters for the given key.
	 */
	protected ThreadLocalContext getInitializedThreadLocalContext(
			ServletContext servletContext, String key)
	{

		environment = (Environment) servletContext
				.getAttribute("cloud.environment");

		limits = environment.getMeterSettings();
		authenticationManager = environment.getPluginAuth();
		dataSourceManager = environment.getDataSourceManager();
		errorManager = environment.getErrorManager();
		sessionManager = environment.getSessionManager();

		return environment.filterContext(key);
	}

	/**
	 * Binds the request to a session and data source. With a session cookie, the existing session
	 * must be found and must still belong to this user and data source; otherwise a session is
	 * found or created for the user, data source, member and timezone. It then selects the member
	 * source, drops a connection that no longer fits, stores both sources on the session and
	 * validates the query parameters.
	 */
	protected void establishSession(ThreadLocalContext context, UriInfo uriInfo,
			HttpHeaders headers, SecurityContext security,
			ServletContext servletContext, String dataSourceCB, String sessionCookie,
			String memberId)
	{
		// look up the principal

		AuthPrincipal principal = null;

		try
		{

			setDomain(uriInfo);
			// For example, a data source named sales gives the cookie path /api/odata/sales.
			path = "/api/odata/" + dataSourceCB;

			principal = (AuthPrincipal) context
					.getAttribute("odata.principal");

			// get timezone
			String timezone = getClientTimezone(context, uriInfo, headers);

			// check if cookie is provided
			cookie = headers.getCookies().get(ELB_COOKIE_NAME);

			RequestSession requestSession = null;

			if (sessionCookie != null)
			{
				// find the request session for the given session cookie
				requestSession = sessionManager.findSession(sessionCookie, false,
						true, true, memberId, context);

				// A cookie that matches no session is rejected with the same warning as the
				// ownership checks below.
				if (requestSession == null)
				{
					throw errorManager
							.createWarning(222206002);
				}

				// verify that the session still belongs to this user and data source
				modelDataSource = requestSession.getModelDataSource();
				// A session without a model source reloads it from the named data source, and the
				// result is accepted only when its owner equals the session owner.
				if (modelDataSource == null)
				{
					modelDataSource = loadDataSource(context, principal,
							dataSourceCB, timezone, uriInfo, headers, null,
							-1L);
					// A freshly loaded source is only accepted when its owner is the session
					// owner.
					if (modelDataSource.getOwnerId() != requestSession.owner
							.getOwnerId())
					{
						throw errorManager
								.createWarning(222206002);
					}
				}
				else
				{
					// An existing source must belong to the principal and carry the requested
					// name, compared case-insensitively, so Sales and sales match.
					if (principal.getUserId() != modelDataSource.getOwnerId()
							|| !dataSourceCB
									.equalsIgnoreCase(modelDataSource.getName()))
					{
						throw errorManager
								.createWarning(222206002);
					}
				}
			}
			else
			{
				// without a cookie, look for a session that matches this
				// (user, data source, member and timezone)
				requestSession = sessionManager.findOrCreateSession(
						principal.getUserId(), dataSourceCB, memberId, timezone,
						context);

				// No session exists: a fresh credentials object is filled in by loadDataSource and
				// then handed to createSession together with the loaded source.
				if (requestSession == null)
				{
					AuthCredentials credentials = new AuthCredentials();
					// no session found, create it
					modelDataSource = loadDataSource(context, principal,
							dataSourceCB, timezone, uriInfo, headers,
							credentials, -1L);
					dataSourceLoaded = true;
					requestSession = sessionManager.createSession(
							modelDataSource, memberId, credentials, true, context);
				}
				else
				{
					modelDataSource = requestSession.getModelDataSource();
					if (modelDataSource == null)
					{
						// The session's connection and model are reset before the source is
						// reloaded.
						requestSession.resetConnection(null);
						requestSession.resetModel(null);
						modelDataSource = loadDataSource(context, principal,
								dataSourceCB, timezone, uriInfo, headers, null,
								-1L);
						dataSourceLoaded = true;
					}
					else
					{
						// A reused source keeps its settings; only the session's username is
						// refreshed from the principal.
						requestSession.setUsername(principal.getUserName());
					}
				}
			}

			// At this point, we maybe have a dataSource, but no connection or
			// or model, just credentials. We need to see if we need to
			// (re)connect,
			// or if this is representable in the model.

			ServiceSource source = null;
			// For a multi-source, the session's current member is the candidate connection source;
			// a single source is its own member.
			if (modelDataSource.isMultiSource())
			{
				source = requestSession.getMemberDataSource();
			}
			else
			{
				source = modelDataSource;
			}
			ServiceSource memberSource = source;

			if (modelDataSource.isMultiSource())
			{
				// memberSource becomes null when no member id was given or the model has no
				// members, e.g. a multi-source request without memberId.
				if (memberId == null || modelDataSource.getMembers().length < 1)
				{
					// No member specified, or no members in this data source
					memberSource = null;
				}
				else
				{
					// A member has been specified, make sure that it
					// matches this data source
					if (memberSource == null)
					{
						// Didn't match any member, match first
						ModelMember found = null;
						// Only when the session has no member yet: the first member matching
						// memberId is loaded, or the first member when none matches, e.g. memberId
						// x with members a and b, neither matching, loads a.
						ModelMember[] members = modelDataSource.getMembers();
						for (ModelMember member : members)
						{
							if (member.matches(memberId))
							{
								found = member;
								break;
							}
						}
						if (found == null)
						{
							found = modelDataSource.getMembers()[0];
						}

						// The member is loaded by an id looked up from the model source id and the
						// member name, not by the principal's user.
						String memberName = found.getName();
						// must be a new member, so load it
						memberSource = loadDataSource(context, principal,
								memberName, timezone, uriInfo, headers, null,
								context.environment.getDataSourceConfigAPI()
										.getMemberDataSourceId(
												modelDataSource.getId(),
												memberName));
					}
				}
			}
			else
			{
				memberSource = modelDataSource;
			}

			// An open connection is closed when the session lost its source, or when the selected
			// member is missing or not the same as the connection's source; for a single source,
			// memberSource and source are the same object.
			if (requestSession.getConnection() != null)
			{
				if (source == null)
				{
					// We had a connection, but no longer have data source
					requestSession.closeConnection(context);
				}
				else
				{
					// Do we have connection that matches?
					// Scenario is that we had a connection, but no longer have
					// a member or a member that matches.
					if (memberSource == null || !memberSource.sameAs(source))
					{
						requestSession.closeConnection(context);
					}

				}
			}

			// Both sources are stored on the session so the next request with this session finds
			// them.
			requestSession.setModelDataSource(modelDataSource);
			requestSession.setMemberDataSource(memberSource);

			// Taken after any stale connection was closed, so describeResponse counts a reconnect
			// during this request as connected.
			wasConnected = requestSession.getConnection() != null;
			wasModelLoaded = requestSession.getModel() != null;

			// Query parameters are checked only after the session is set up; an unlisted parameter
			// fails the request with 403.
			validateQueryParameters(uriInfo);

			ModelVersions.applyVersion(context, modelDataSource,
					ModelVersions.VERSION_2);
			// A member source gets the version as well, but only when one was selected.
			if (modelDataSource.isMultiSource() && memberSource != null)
			{
				ModelVersions.applyVersion(context, memberSource,
						ModelVersions.VERSION_2);
			}
		}
		catch (ServiceException ex)
		{
			// A ServiceException from the managers is mapped to an OData producer exception; other
			// runtime exceptions pass through unchanged.
			throw ODataProducerExceptions.mapCloudSqlException(ex);
		}
	}

	/**
	 * Loads and checks a data source for the principal. With an id of -1 it is looked up by user
	 * name and user id, otherwise by the given id; domain, timezone and name are set in both
	 * cases. Credentials passed in are filled in place, so the caller sees them.
	 */
	private ServiceSource loadDataSource(ThreadLocalContext context,
			AuthPrincipal principal, String dataSourceCB, String timezone,
			UriInfo uriInfo, HttpHeaders headers, AuthCredentials credentials,
			long dataSourceID)
			throws ServiceException
	{

		if (credentials == null)
		{
			credentials = new AuthCredentials();
		}
		if (dataSourceID != -1L)
		{
			credentials.setDataSourceId(dataSourceID);
		}
		else
		{
			credentials.setUsername(principal.getUserName());
			credentials.setUserId(principal.getUserId());
		}
		credentials.setDomain(principal.getTenantName());
		credentials.setTimeZone(timezone);
		credentials.setDataSourceName(dataSourceCB);
		ServiceSource dataSource = dataSourceManager.getDataSource(credentials,
				context, environment);

		// -1 means the user has no access to the data source, 1 means full access
		int dsPermission;
		// A missing source or a permission of -1 falls through to the 404 below; any value other
		// than -1 or 1 is rejected with 400.
		if ((dataSource != null) && ((dsPermission = context.environment.getAccessControlListAPI().validateDataSourcePermission(7, principal.getUserId(), null,
				dataSource.getId())) != -1))
		{
			if (dsPermission != 1)
			{
				throw ODataProducerExceptions.create(Response.Status.BAD_REQUEST,
						222208602, credentials.getDataSourceName());
			}

			dataSource.setSourceType("oData");

			// Credentials from headers or query parameters override the source's user and password
			// one by one; a null entry keeps the stored value.
			String[] dbCreds = getDataSourceAuthentication(uriInfo, headers);
			if (dbCreds != null)
			{
				if (dbCreds[DATASOURCE_USER_INDEX] != null)
				{
					dataSource.setUsername(dbCreds[DATASOURCE_USER_INDEX]);
				}
				if (dbCreds[DATASOURCE_PASSWORD_INDEX] != null)
				{
					dataSource.setPassword(dbCreds[DATASOURCE_PASSWORD_INDEX]);
				}
			}
			return dataSource;
		}

		// Reached when the source is missing or access is -1; the message carries the user name
		// and the data source name.
		throw ODataProducerExceptions.create(Response.Status.NOT_FOUND,
				222206001,
				new Object[]
				{ credentials.getUsername(), credentials.getDataSourceName() });
	}

	/**
	 * Get DataSource authenication on the request
	 * @param uriInfo
	 * @param headers
	 * @return Authentication data
	 */
	protected static String[] getDataSourceAuthentication(UriInfo uriInfo,
			HttpHeaders headers)
	{
		// Returns null when neither headers nor query parameters hold credentials, otherwise a
		// two-element array that may hold a null user or password.
		String[] result = null;

		String dbUser = null;
		String dbPassword = null;

		// first check headers
		dbUser = getHeader(headers, DATASOURCE_USER_HEADER);
		dbPassword = getHeader(headers, DATASOURCE_PASSWORD_HEADER);

		// Headers win as a whole: if either header is present, both query parameters are ignored,
		// e.g. a user header plus a dspassword parameter yields a null password.
		if (dbUser != null || dbPassword != null)
		{
			result = new String[2];
			result[DATASOURCE_USER_INDEX] = dbUser;
			result[DATASOURCE_PASSWORD_INDEX] = dbPassword;
		}
		else
		{

			// then check the request
			dbUser = getQueryParameter(uriInfo, DATASOURCE_USER_PARAM);
			dbPassword = getQueryParameter(uriInfo, DATASOURCE_PASSWORD_PARAM);

			if (dbUser != null || dbPassword != null)
			{
				result = new String[2];
				result[DATASOURCE_USER_INDEX] = dbUser;
				result[DATASOURCE_PASSWORD_INDEX] = dbPassword;
			}
		}

		return result;
	}

	public static String getClientTimezone(ThreadLocalContext context,
			UriInfo uriInfo, HttpHeaders headers)
	{
		// Order: the ddcloud-timezone header, then the timezone query parameter, then the
		// environment's default time zone.
		String result = getHeader(headers, DATASOURCE_TIMEZONE_HEADER);

		if (null == result)
		{
			result = getQueryParameter(uriInfo, DATASOURCE_TIMEZONE_PARAM);
		}

		if (null == result)
		{
			result = context.environment.getTimeZone();
		}

		return result;
	}

	public static String getQueryParameter(UriInfo uriInfo, String name)
	{

		String value = null;

		// check the request
		List<String> v = uriInfo.getQueryParameters().get(name);
		// Only the first value counts, and an absent or empty list gives null, e.g.
		// ?timezone=a&timezone=b gives a.
		if (v != null && v.size() > 0)
		{
			value = v.get(0);
		}

		return value;
	}

	public static String getHeader(HttpHeaders headers, String name)
	{

		String value = null;

		// check headers
		List<String> v = headers.getRequestHeader(name);
		// Same first-value rule for headers; a missing header gives null.
		if (v != null && v.size() > 0)
		{
			value = v.get(0);
		}

		return value;
	}

	protected void closeSession(ThreadLocalContext context,
			boolean persistEntitySet)
	{
		// On a severe result, the outcome is recorded, the model source's connection is closed and
		// the record is logged before the session is released as in the normal case.
		if (context.isSevere())
		{
			context.addResultSinceStart(persistEntitySet);
			if (modelDataSource != null)
			{
				modelDataSource.closeConnection(context);
			}
			context.logInfo();
		}
		closeSession(context);
	}

	protected void closeSession(ThreadLocalContext context)
	{
		// Does nothing when getInitializedThreadLocalContext never ran or the runtime is no longer
		// active.
		if (environment != null && context.runtime.isActive())
		{
			sessionManager.releaseSession(context.runtime);
		}
	}

	protected NewCookie[] getResponseCookies()
	{
		return getResponseCookies(Environment.getThreadLocalContext());
	}

	/**
	 * Needs domain and path from establishSession and limits from
	 * getInitializedThreadLocalContext.
	 */
	protected NewCookie[] getResponseCookies(ThreadLocalContext context)
	{
		String localHost;

		String d2cSessionToken = null;
		try
		{
			localHost = InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException ex)
		{
			localHost = "unknown";
		}

		// The value is the local host name followed by the session token, e.g. host node1 and
		// token abc give node1abc; an unresolvable host gives unknownabc.
		d2cSessionToken = localHost + context.runtime.getSessionToken();

		// set the set-cookie header with a cookie that the client will send in
		// the next request
		NewCookie cookie = new NewCookie(ELB_COOKIE_NAME, // name
				d2cSessionToken, // value
				path, // path
				domain, // domain
				NewCookie.DEFAULT_VERSION, // version
				null, // comment
				limits.getSessionTimeout(), // maxAge,
				true); // secure

		// The cookie lives for the session timeout from the meter settings and is marked secure,
		// so clients send it back only over HTTPS.
		return new NewCookie[]
		{ cookie };
	}

	/**
	 * Extract domain information from UriInfo. This is then used as the
	 * domain of the response cookie
	 *
	 * @param uriInfo
	 *            uriInfo
	 */
	private void setDomain(UriInfo uriInfo)
	{
		this.domain = uriInfo.getBaseUri().getHost();
	}

	/**
	 * Logs the status and the first Content-Type of the response, then flags for what this request
	 * changed: connected or modelLoaded only when absent at session setup and present now, and
	 * dsLoaded when a source was loaded on the path without a session cookie.
	 */
	void describeResponse(ThreadLocalContext context, Response response)
	{
		if (response != null)
		{
			context.beginBlock("Response");
			MultivaluedMap<String, Object> headers = response.getMetadata();
			context.appendField("Status", response.getStatus());

			List<Object> contentTypes = headers
					.get(HttpHeaders.CONTENT_TYPE);
			if (contentTypes != null && contentTypes.size() > 0)
			{
				context.appendField(HttpHeaders.CONTENT_TYPE,
						contentTypes.get(0).toString());
			}
			context.endBlock();
		}
		if (cookie != null)
		{
			context.appendField("cookie", "1");
		}
		if (!wasConnected && context.runtime.getConnection() != null)
		{
			context.appendField("connected", true);
		}
		if (!wasModelLoaded && context.runtime.getModel() != null)
		{
			context.appendField("modelLoaded", true);
		}
		if (dataSourceLoaded)
		{
			context.appendField("dsLoaded", true);
		}
		if (entitiesInResponse != -1)
		{
			context.appendField("entitiesInResponse", entitiesInResponse);
		}
		context.appendField("bytesIn", bytesIn);
		context.appendField("bytesOut", bytesOut);
	}

	static void describeRequestHeaders(ThreadLocalContext context,
			HttpHeaders headers)
	{
		// Logged only at fine level; every value of a multi-valued header becomes its own field.
		if (context.isFine() && headers != null)
		{
			MultivaluedMap<String, String> headerMap = headers
					.getRequestHeaders();

			context.beginBlock("Request Headers");
			for (String key : headerMap.keySet())
			{
				// Never put authorization headers or data source passwords into logs
				if (!key.equalsIgnoreCase(HttpHeaders.AUTHORIZATION)
						&& !key.equalsIgnoreCase(DATASOURCE_PASSWORD_HEADER))
				{
					List<String> headerValue = headerMap.get(key);
					for (String val : headerValue)
					{
						context.appendField(key, val);
					}
				}
			}
			context.endBlock();
		}

	}

	/**
	 * Every query parameter name must be in validQueryParameters; the first unknown one throws 403
	 * naming it.
	 */
	static void validateQueryParameters(UriInfo uriInfo)
	{
		Set<String> uriParameters = uriInfo.getQueryParameters().keySet();
		for (String parameter : uriParameters)
		{
			if (!validQueryParameters.contains(parameter))
			{
				throw ODataProducerExceptions.create(
						Response.Status.FORBIDDEN,
						222206327, parameter);
			}
		}
	}

	static String decodeID(String id)
	{
		try
		{
			// Decodes with form-urlencoded rules, so + becomes a space and %2F a slash; a
			// malformed escape throws IllegalArgumentException.
			return URLDecoder.decode(id, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new BadRequestException(e);
		}
	}

	static String encodeID(String id)
	{
		// Encoding goes through the Olingo Encoder, not the JDK URLDecoder counterpart used by
		// decodeID.
		return Encoder.encode(id);
	}
}
