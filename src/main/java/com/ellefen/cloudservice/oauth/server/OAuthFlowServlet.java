/*
 * Runs the browser and token endpoints of an OAuth authorization server: doGet and doPost send
 * each request to a handler by the number that PathRouter.route gives for the path info. The
 * browser flow goes authorize, then the login page if the session holds no principal, then a login
 * POST that stores the principal and redirects back to authorize, then the consent page, then a
 * consent POST that redirects to the client's redirect URI with a code. The session holds the
 * signed-in principal and a one-time consent record that ties each consent form to its single
 * submission. Browser-facing failures forward to error.jsp with a message. Token endpoint failures
 * are written through OAuthResponse with an HTTP status and the content type application/json.
 */
package com.ellefen.cloudservice.oauth.server;

import com.ellefen.cloud.message.AuthCredentials;
import com.ellefen.cloudservice.api.APIServlet;
import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.api.ApiRequestInfo;
import com.ellefen.cloudservice.api.mgmt.oauth.GrantType;
import com.ellefen.cloudservice.api.mgmt.oauth.OAuthClientApp;
import com.ellefen.cloudservice.api.mgmt.oauth.OAuthClientAppAPI;
import com.ellefen.cloudservice.api.mgmt.oauth.OAuthRequestParams;
import com.ellefen.cloudservice.api.mgmt.oauth.OAuthScope;
import com.ellefen.cloudservice.api.mgmt.oauth.OAuthToken;
import com.ellefen.cloudservice.api.mgmt.oauth.OAuthTokenRequest;
import com.ellefen.cloudservice.api.mgmt.oauth.OAuthTokenType;
import com.ellefen.cloudservice.plugins.auth.AuthPrincipal;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;

/*
 * Servlet that controls the OAuth server flow: the login request from the session UI,
 * the <code>Authorization Code</code> grant type steps, the consent approval and the token requests.
 */
public class OAuthFlowServlet extends APIServlet {
	/**
	 * Caller label passed to every ApiRequestInfo and ApiCall made in this servlet.
	 */
	private static final String THIRD_PARTY_APP = "third-party-app";
	private static final String OAUTH_SERVER = "[oauth-server]"; //$NON-NLS-1$
	/**
	 * Context names are built by concatenation, so CONSENT_SUBMIT is
	 * "[oauth-server][auth-grant-flow][consent-submit]" and each handler's system context carries
	 * its whole chain.
	 */
	private static final String AUTH_GRANT_FLOW = OAUTH_SERVER + "[auth-grant-flow]"; //$NON-NLS-1$
	private static final String CONSENT_SUBMIT = AUTH_GRANT_FLOW + "[consent-submit]"; //$NON-NLS-1$
	private static final String OAUTH_LOGIN = OAUTH_SERVER + "[oauth-login]"; //$NON-NLS-1$
	private static final String AUTH_TOKEN = OAUTH_SERVER + "[auth-token]"; //$NON-NLS-1$

	/**
	 * Parameter names of the successful token response built at the end of processOAuthToken.
	 */
	private static final String ACCESS_TOKEN = "access_token"; //$NON-NLS-1$
	private static final String TOKEN_TYPE = "token_type"; //$NON-NLS-1$
	private static final String TOKEN_TYPE_BEARER = "Bearer"; //$NON-NLS-1$
	private static final String EXPIRES_IN = "expires_in"; //$NON-NLS-1$
	private static final String REDIRECT_URI = "redirect_uri"; //$NON-NLS-1$
	private static final String REFRESH_TOKEN = "refresh_token"; //$NON-NLS-1$
	private static final String RESPONSE_TYPE = "response_type"; //$NON-NLS-1$
	/**
	 * Values written into the "error" parameter of a failed token response, picked by
	 * handleBadTokenRequest callers and by the exception mapping in processOAuthToken.
	 */
	private static final String INVALID_REQUEST = "invalid_request"; //$NON-NLS-1$
	private static final String INVALID_CLIENT = "invalid_client"; //$NON-NLS-1$
	private static final String INVALID_GRANT = "invalid_grant"; //$NON-NLS-1$
	private static final String UNSUPPORTED_GRANT_TYPE = "unsupported_grant_type"; //$NON-NLS-1$
	private static final String INVALID_SCOPE = "invalid_scope"; //$NON-NLS-1$
	private static final String ERROR = "error"; //$NON-NLS-1$
	private static final String ERROR_DESCRIPTION = "error_description"; //$NON-NLS-1$

	/**
	 * Set only when both an OAuth client id and a client secret are configured; otherwise it stays
	 * null.
	 */
	private OAuthClientAppAPI oauthClientAppAPI;

	@Override
	public void init(ServletConfig config) throws ServletException {
		// The parent init runs first, then the shared Environment singleton is handed to
		// initialize.
		super.init(config);
		initialize(Environment.getInstance());
	}

	@Override
	public void initialize(Environment aEnvironment) throws ServletException {
		super.initialize(aEnvironment);

		// Any failure while getting the client app API is wrapped in a ServletException, so the
		// servlet does not start with a half-set field.
		try {
			// Initialize the oauth client API only when a client id and secret are configured
			if(aEnvironment.oauthSettings.clientId != null
					&& aEnvironment.oauthSettings.clientId.length() > 0
					&& aEnvironment.oauthSettings.clientSecret != null
					&& aEnvironment.oauthSettings.clientSecret.length() > 0) {
				oauthClientAppAPI = aEnvironment.getOAuthClientAppAPI();
			}
		} catch (Exception ex) {
			throw new ServletException(errorManager.createError(
					222206601, ex));
		}
	}

	@Override
	public void destroy() {
		// Releases the shared Environment and drops this servlet's reference to it.
		Environment.release();
		environment = null;
	}

	/*
	 * GET method is only expected for the 1st step of <code>Authorization Code</code> request
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ServletException {
		final String path = req.getPathInfo();
		// Only route 2, the authorize step, answers GET; any other path forwards to the error page
		// with the path in the message.
		switch (PathRouter.route(path)) {
		case 2:
			processAuthorize(req, resp, "GET");
			break;
		default:
			processError(req, resp,errorManager.formatMessage(222206900, new Object[] { path }));
		}
	}

	/*
	 * POST method is expected for first login to OAuth server, the consent submission
	 * of the <code>Authorization Code</code> grant type, and the token requests
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		final String path = req.getPathInfo();
		// Route 1 is the login form post, 3 the consent form post and 4 the token request;
		// anything else gets the error page.
		switch (PathRouter.route(path)) {
		case 1:
			processOAuthLogin(req, resp,"POST");
			break;
		case 3:
			processConsentSubmit(req, resp, "POST");
			break;
		case 4:
			processOAuthToken(req, resp, "POST");
			break;
		default:
			processError(req, resp,errorManager.formatMessage(222206903, new Object[] { path }));
		}
	}

	/*
	 * Processes the OAuth Login request.
	 */
	private void processOAuthLogin(HttpServletRequest req, HttpServletResponse resp, String httpMethod) throws IOException, ServletException {
		ThreadLocalContext context = environment.systemContext(OAUTH_LOGIN);

		final String path = req.getPathInfo();
		ApiRequestInfo requestInfo = new ApiRequestInfo(THIRD_PARTY_APP, req.getRemoteAddr(), httpMethod, path);

		String username = req.getParameter(OAuthFlowUtil.REQUEST_PARAM_USERNAME);
		String password = req.getParameter(OAuthFlowUtil.REQUEST_PARAM_PASSWORD);
		AuthCredentials authCreds = new AuthCredentials();
		authCreds.setUsername(username);
		authCreds.setPassword(password);
		String encodedNextUrl = req.getParameter(OAuthFlowUtil.REQUEST_ATTR_NEXT_URL);
		// A missing parameter stays null, which isSameServerUrl then rejects, so the login never
		// redirects to an absent target.
		String nextUrl = encodedNextUrl == null ? null : new String(Base64.decodeBase64(encodedNextUrl), StandardCharsets.UTF_8);
		// The target is checked before the credentials, so a login whose next URL points off this
		// server never reaches authentication.
		if (!isSameServerUrl(req, nextUrl)) {
			processError(req, resp, errorManager.formatMessage(222206121, (Object[]) null));
			return;
		}
		try {
			// A failed authentication surfaces as a ServiceException, handled in the catch below,
			// so the lines after it run only for a signed-in user.
			AuthPrincipal principal = environment.getPluginAuth().authenticate(authCreds, req.getRemoteAddr(), context, false);
			// getSession() creates the session if needed, which changeSessionId then relies on,
			// since it fails when no session exists.
			req.getSession().setAttribute(OAuthFlowUtil.SESSION_ATTR_USER_PRINCIPAL, principal);
			// The session keeps its attributes, including the principal just stored, but gets a
			// new id now that it is authenticated.
			req.changeSessionId();
			requestInfo.record(context);
			resp.sendRedirect(nextUrl);
		}catch(ServiceException exc) {
			// Only code 222206007 re-shows the login page, with the same encoded next URL so a
			// retry still returns to the original request; any other code ends on the error page.
			if(exc.getErrorCode() == 222206007) {
				// Refresh session login page
				req.setAttribute(OAuthFlowUtil.REQUEST_ATTR_NEXT_URL, encodedNextUrl);
				req.setAttribute(OAuthFlowUtil.REQUEST_ATTR_ERROR_MSG, exc.getMessage());
				req.getRequestDispatcher("/WEB-INF/oauth/login.jsp").forward(req, resp);
			}else {
				processError(req, resp, exc.getMessage());
			}
		}
	}

	/*
	 * Processes the first step of the <code>Authorization Code</code> grant type flow.
	 */
	private void processAuthorize(HttpServletRequest req, HttpServletResponse resp, String httpMethod) throws ServletException, IOException {
		ThreadLocalContext context = environment.systemContext(AUTH_GRANT_FLOW);

		final String path = req.getPathInfo();
		ApiRequestInfo requestInfo = new ApiRequestInfo(THIRD_PARTY_APP, req.getRemoteAddr(), httpMethod, path);

		try {
			// check the response type
			// NOTE: only "code" (authorization code grant type) is supported.
			final String responseType = req.getParameter(RESPONSE_TYPE);
			// A missing response_type fails here too, since "code".equals(null) is false.
			if (!"code".equals(responseType)) {
				this.handleError(req, resp, 222206136, 222206136, new Object[]{responseType});
				return;
			}

			String clientId = null;
			//validate for client id
			String clientIdInUrl = OAuthRequestParams.getClientId(req);
			final String[] credentials = OAuthRequestParams.getClientCredentials(req);
			//get the client credentials from the Authorization header
			if(credentials.length == 2) {
				//client id can't be specified in both parameter and Authorization header
				if(clientIdInUrl != null) {
					this.handleError(req, resp, 222206119,
							222206119,
							new Object[]{"Client ID cannot be specified in both parameters and Authorization header."}); //$NON-NLS-1$
					return;
				}
				clientId = credentials[0];
			}else if(clientIdInUrl != null){
				clientId = clientIdInUrl;
			}else {
				//client id is required parameter
				this.handleError(req, resp, 222206127, 222206127);
				return;
			}

			// Validate the client redirect uri
			String redirectUri = req.getParameter(REDIRECT_URI);
			Set<String> scopeNames = OAuthRequestParams.getScopes(req);
			String state = req.getParameter(OAuthFlowUtil.REQUEST_ATTR_STATE);

			// A missing principal is checked after the client id is validated but before the
			// client is looked up, because the lookup needs the signed-in user's tenant.
			AuthPrincipal principal = this.getPrincipal(req);
			if (principal == null) {
				// not signed in: the login page, which comes back here
				req.setAttribute(OAuthFlowUtil.REQUEST_ATTR_NEXT_URL, Base64.encodeBase64String(OAuthFlowUtil.getFullURL(req).getBytes(StandardCharsets.UTF_8)));
				req.getRequestDispatcher("/WEB-INF/oauth/login.jsp").forward(req, resp);
				return;
			}
			OAuthClientApp oAuthClientApp = oauthClientAppAPI.findClientApp(clientId, principal.getTenantId());
			if(oAuthClientApp != null) {
				// The redirect URI is checked before the scopes, so scope errors are shown on this
				// server's error page rather than sent to an unchecked URI.
				if (oAuthClientApp.isRedirectUriValid(redirectUri)) {
					// validate the scopes
					if(scopeNames == null || scopeNames.isEmpty()) {
						handleError(req, resp, 222206133, 222206133);
						return;
					}
					StringBuilder errMsg = new StringBuilder();
					// getScopes writes into errMsg for names it rejects, so any text there means
					// at least one requested scope is unknown.
					Set<OAuthScope> scopes = OAuthScope.getScopes(scopeNames, errMsg);
					if(errMsg.length() > 0) {
						handleError(req, resp, 222206132, 222206132, new Object[]{errMsg.toString()});
						return;
					}

					//forward to the consent page to request for the approval from the resource owner.
					req.setAttribute(OAuthFlowUtil.REQUEST_ATTR_OAUTH_SCOPES, scopes);
					req.setAttribute(OAuthFlowUtil.REQUEST_ATTR_APPLICATION_NAME, oAuthClientApp.getName());
					req.setAttribute(OAuthFlowUtil.REQUEST_ATTR_CLIENT_ID, clientId);
					// The redirect URI travels through the consent form as Base64 and is decoded
					// again in processConsentSubmit.
					String encodedRedirectUri = new String(Base64.encodeBase64(redirectUri.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
					req.setAttribute(OAuthFlowUtil.REQUEST_ATTR_REDIRECT_URL, encodedRedirectUri);
					req.setAttribute(OAuthFlowUtil.REQUEST_ATTR_STATE, state);
					// the consent that the form may grant: its token, the client and the scopes shown
					String consentToken = UUID.randomUUID().toString();
					// The record is the list [token, client id, scope ids joined by ","]; for
					// scopes with ids x and y the third entry is "x,y", and the consent post must
					// send exactly these three values.
					req.getSession().setAttribute(OAuthFlowUtil.SESSION_ATTR_CONSENT, List.of(consentToken, clientId, scopes.stream().map(OAuthScope::getId).collect(Collectors.joining(","))));
					req.setAttribute(OAuthFlowUtil.REQUEST_ATTR_CONSENT_TOKEN, consentToken);

					requestInfo.record(context);
					req.getRequestDispatcher("/WEB-INF/oauth/consent.jsp").forward(req, resp);
				}else {
					handleError(req, resp, 222206126, 222206126);
				}
			}else {
				handleError(req, resp, 222206123, 222206123);
			}
		} catch (ServiceException e) {
			// Any ServiceException in the steps above ends on the same generic error message,
			// whatever its code.
			errorManager.createError(222206631);
			processError(req, resp, errorManager.formatMessage(222206121, (Object[]) null));
		}
	}

	/*
	 * Processes the consent submission for the 2nd phase of
	 * the <code>Authorization Code</code> grant type flow.
	 */
	private void processConsentSubmit(HttpServletRequest req, HttpServletResponse resp, String httpMethod) throws ServletException, IOException {
		ThreadLocalContext context = environment.systemContext(CONSENT_SUBMIT);

		final String path = req.getPathInfo();
		ApiRequestInfo requestInfo = new ApiRequestInfo(THIRD_PARTY_APP, req.getRemoteAddr(), httpMethod, path);

		String access = req.getParameter(OAuthFlowUtil.REQUEST_PARAM_ACCESS);
		// The redirect URL parameter is the Base64 value the consent page received from
		// processAuthorize.
		byte[] encodedRedirectUrl = req.getParameter(OAuthFlowUtil.REQUEST_ATTR_REDIRECT_URL).getBytes(StandardCharsets.UTF_8);
		final String redirectUrl = new String(Base64.decodeBase64(encodedRedirectUrl), StandardCharsets.UTF_8);
		String scopes = req.getParameter(OAuthFlowUtil.REQUEST_ATTR_OAUTH_SCOPES);
		String clientId = req.getParameter(OAuthFlowUtil.REQUEST_ATTR_CLIENT_ID);
		String state = req.getParameter(OAuthFlowUtil.REQUEST_ATTR_STATE);
		// Any value other than "allow", in any letter case and including a missing parameter, is
		// treated as a refusal and ends on the error page with no redirect to the client.
		if ("allow".equalsIgnoreCase(access)) {
			AuthPrincipal principal = this.getPrincipal(req);
			if (principal == null) {
				processError(req, resp, errorManager.formatMessage(222206007, (Object[]) null));
				return;
			}
			// only the form that processAuthorize showed this session grants, once, for its client and scopes
			HttpSession session = req.getSession(false);
			Object consent = session.getAttribute(OAuthFlowUtil.SESSION_ATTR_CONSENT);
			// The record is removed before the comparison, so it is used up even when the
			// submission does not match.
			session.removeAttribute(OAuthFlowUtil.SESSION_ATTR_CONSENT);
			// The posted token, client id and scopes must equal the stored record element by
			// element; with no record the comparison against null fails, so a second or forged
			// post is refused.
			if (!Arrays.asList(req.getParameter(OAuthFlowUtil.REQUEST_ATTR_CONSENT_TOKEN), clientId, scopes).equals(consent)) {
				handleError(req, resp, 222206123, 222206123);
				return;
			}
			try {
				// The client and redirect URL are checked again because both came back through the
				// form.
				OAuthClientApp oAuthClientApp = oauthClientAppAPI.findClientApp(clientId,principal.getTenantId());
				if(oAuthClientApp == null) {
					handleError(req, resp, 222206123, 222206123);
					return;
				}
				if (oAuthClientApp.isRedirectUriValid(redirectUrl)) {
					// generate the authz code
					String code = oauthClientAppAPI.createAuthCode(oAuthClientApp.getId(),principal,scopes);
					OAuthResponse oAuthResponse = new OAuthResponse(redirectUrl, HttpServletResponse.SC_MOVED_TEMPORARILY,
							null, null, null);
					oAuthResponse.addParam("code", code); //$NON-NLS-1$
					// state is echoed to the client only when it was sent and is not empty.
					if (state != null && !state.isEmpty()) {
						oAuthResponse.addParam("state", state); //$NON-NLS-1$
					}
					String url = oAuthResponse.getRedirectUrl();

					requestInfo.record(context);
					resp.sendRedirect(url);
				} else {
					handleError(req, resp, 222206126, 222206126);
				}
			} catch (ServiceException e) {
				errorManager.createError(222206124, e.getMessage(), e);
				processError(req, resp, errorManager.formatMessage(222206121, (Object[]) null));
			}
		} else {
			errorManager.createError(222206122);
			processError(req, resp, errorManager.formatMessage(222206122, (Object[]) null));
		}
	}

	/*
	 * Checks that the URL is a path on this server or an absolute http(s) URL of this server.
	 */
	private static boolean isSameServerUrl(HttpServletRequest req, String url) {
		// Null or empty means no target, which the login treats as not allowed.
		if (url == null || url.isEmpty()) {
			return false;
		}
		try {
			URI uri = new URI(url);
			String scheme = uri.getScheme();
			// With no scheme, only a plain path passes: "/a?b" passes, while "//other.host/a"
			// fails because it carries an authority and starts with "//".
			if (scheme == null) {
				return uri.getRawAuthority() == null && url.startsWith("/") && !url.startsWith("//"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) { //$NON-NLS-1$ //$NON-NLS-2$
				return false;
			}
			String host = uri.getHost();
			// The host must match the request's server name, ignoring letter case.
			if (host == null || !host.equalsIgnoreCase(req.getServerName())) {
				return false;
			}
			int port = uri.getPort();
			if (port == -1) {
				port = "https".equalsIgnoreCase(scheme) ? 443 : 80; //$NON-NLS-1$
			}
			return port == req.getServerPort();
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * getSession(false) does not create a session, so an anonymous request stays without one.
	 */
	private AuthPrincipal getPrincipal(HttpServletRequest req){
		HttpSession session = req.getSession(false);
		return session == null ? null : (AuthPrincipal) session.getAttribute(OAuthFlowUtil.SESSION_ATTR_USER_PRINCIPAL);
	}

	/**
	 * Processes the token request for <code>Password</code>, <code>Authorization Code</code> and <code>Refresh Token</code> grant types.
	 */
	private void processOAuthToken(HttpServletRequest req, HttpServletResponse resp, String httpMethod) throws IOException {
		ThreadLocalContext context = environment.systemContext(AUTH_TOKEN);

		final String path = req.getPathInfo();
		ApiRequestInfo requestInfo = new ApiRequestInfo(THIRD_PARTY_APP, req.getRemoteAddr(), httpMethod, path);
		String authHeader = null;

		// Set before anything is written, so every reply from this method, success or error, goes
		// out as UTF-8 JSON.
		resp.setContentType("application/json");
		resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
		ApiCall apiCall = new ApiCall(resp, requestInfo, context, -1L, THIRD_PARTY_APP);
		apiCall.path = path;

		try {
			String clientIdInUrl = null, clientId = null;
			String clientSecretInUrl = null, clientSecret = null;
			clientIdInUrl = OAuthRequestParams.getClientId(req);
			clientSecretInUrl = OAuthRequestParams.getClientSecret(req);
			authHeader = req.getHeader("Authorization");
			String[] credentials = null;
			// The Authorization header is parsed only when present; authHeader is also read later
			// to decide on the challenge header.
			if(authHeader != null) {
				credentials = OAuthRequestParams.getClientCredentials(req);
			}

			//get the client credentials from the Authorization header
			if(credentials != null && credentials.length == 2) {
				//client id and client secret can't be specified in both parameter and Authorization header
				if(clientIdInUrl != null || clientSecretInUrl != null) {
					this.handleBadTokenRequest(apiCall, INVALID_REQUEST, HttpServletResponse.SC_BAD_REQUEST,
							222206119,
							new String[]{"Client ID and Secret cannot be specified in both parameters and Authorization header."}, null); //$NON-NLS-1$
					return;
				}
				clientId = credentials[0];
				clientSecret = credentials[1];
			}else if (clientIdInUrl != null && clientSecretInUrl != null){
				clientId = clientIdInUrl;
				clientSecret = clientSecretInUrl;
			}else {
				this.handleBadTokenRequest(apiCall, INVALID_REQUEST, HttpServletResponse.SC_BAD_REQUEST, 222206127);
				return;
			}

			// get the grant type
			String grantTypeString = OAuthRequestParams.getGrantType(req);
			GrantType grantType = null;
			OAuthToken accessToken = null;

			// Authorization code and refresh token share one path; the stored request's token type
			// must match the grant that was asked for, else invalid_grant.
			if(GrantType.AUTHORIZATION_CODE.toString().equals(grantTypeString)
					|| GrantType.REFRESH_TOKEN.toString().equals(grantTypeString)){
				String refreshTokenOrAuthCode = null;
				OAuthTokenRequest tokenReq = null;
				if(GrantType.AUTHORIZATION_CODE.toString().equals(grantTypeString)){
					refreshTokenOrAuthCode = OAuthRequestParams.getAuthCode(req);
					tokenReq = oauthClientAppAPI.findTokenRequest(refreshTokenOrAuthCode);
					if(tokenReq != null && tokenReq.getTokenType() == OAuthTokenType.AUTH_CODE){
						grantType = GrantType.AUTHORIZATION_CODE;
					}else {
						this.handleBadTokenRequest(apiCall, INVALID_GRANT, HttpServletResponse.SC_BAD_REQUEST, 222206131,
								new String[]{grantTypeString}, null);
						return;
					}
				}else {
					refreshTokenOrAuthCode = OAuthRequestParams.getRefreshToken(req);
					tokenReq = oauthClientAppAPI.findTokenRequest(refreshTokenOrAuthCode);
					if(tokenReq != null && tokenReq.getTokenType() == OAuthTokenType.REFRESH_TOKEN){
						grantType = GrantType.REFRESH_TOKEN;
					}else {
						this.handleBadTokenRequest(apiCall, INVALID_GRANT, HttpServletResponse.SC_BAD_REQUEST, 222206131,
								new String[]{grantTypeString}, null);
						return;
					}
				}
				//Validate the token request
				if(environment.getPluginAuth().validateToken(tokenReq, context) == null) {
					this.handleBadTokenRequest(apiCall, INVALID_GRANT, HttpServletResponse.SC_BAD_REQUEST, 222206131,
							new String[]{grantTypeString}, null);
					return;
				}

				//validate for scope
				Set<String> scopeNames = OAuthRequestParams.getScopes(req);
				StringBuilder errMsg = new StringBuilder();
				// Only the error text is checked here; the returned scope set is not kept.
				OAuthScope.getScopes(scopeNames, errMsg);
				if(errMsg.length() > 0) {
					this.handleBadTokenRequest(apiCall, INVALID_SCOPE, HttpServletResponse.SC_BAD_REQUEST, 222206132,
							new String[]{errMsg.toString()}, null);
					return;
				}
				// validate the client credentials against the access request
				OAuthClientApp oAuthClientApp = this.validateApp(tokenReq.getAccountId(), clientId, clientSecret);

				//validates whether the client owner of current access request is the same as the access request owner
				if(tokenReq.getClientAppId() != oAuthClientApp.getId()){
					this.handleBadTokenRequest(apiCall, INVALID_GRANT, HttpServletResponse.SC_BAD_REQUEST, 222206127);
					return;
				}

				// exchange the authz code or refresh token for an access token
				accessToken = oauthClientAppAPI.exchangeToken(tokenReq);
			}else if(GrantType.PASSWORD.toString().equals(grantTypeString)){ // grant type password
				// Password grant: the user's credentials and the scopes come directly in the token
				// request.
				grantType = GrantType.PASSWORD;
				String username = OAuthRequestParams.getUsername(req);
				if(username == null || username.isEmpty()){
					this.handleBadTokenRequest(apiCall, INVALID_REQUEST, HttpServletResponse.SC_BAD_REQUEST, 222206118,
							new String[]{"Username is required for password grant type."}, null);
					return;
				}
				String password = OAuthRequestParams.getPassword(req);
				if(password == null || password.isEmpty()){
					this.handleBadTokenRequest(apiCall, INVALID_REQUEST, HttpServletResponse.SC_BAD_REQUEST, 222206118,
							new String[]{"Password is required for password grant type."}, null);
					return;
				}

				AuthCredentials authCred = new AuthCredentials();
				authCred.setUsername(username);
				authCred.setPassword(password);

				// Validate the scopes
				Set<String> scopeNames = OAuthRequestParams.getScopes(req);
				if(scopeNames == null || scopeNames.isEmpty()) {
					this.handleBadTokenRequest(apiCall, INVALID_SCOPE, HttpServletResponse.SC_BAD_REQUEST, 222206133);
					return;
				}

				StringBuilder errMsg = new StringBuilder();
				Set<OAuthScope> scopes = OAuthScope.getScopes(scopeNames, errMsg);
				if(errMsg.length() > 0) {
					this.handleBadTokenRequest(apiCall, INVALID_SCOPE, HttpServletResponse.SC_BAD_REQUEST, 222206132,
							new String[]{errMsg.toString()}, null);
					return;
				}

				// The scope ids are joined with a trailing comma that is cut off, so ids x and y
				// give "x,y," and then "x,y".
				StringBuilder scopeString = new StringBuilder();
				for (OAuthScope scope : scopes) {
					scopeString.append(scope.getId()).append(",");
				}
				scopeString.setLength(scopeString.length()-1);

				//authenticate the user credential and validate that the username and password is valid
				final AuthPrincipal principal = environment.getPluginAuth().authenticate(authCred, req.getRemoteAddr(), context,false);

				// validate the client credentials
				OAuthClientApp oAuthClientApp = this.validateApp(principal.getTenantId(), clientId, clientSecret);

				// create the access request
				OAuthTokenRequest tokenReq = OAuthTokenRequest.create(oAuthClientApp.getId(), principal,scopeString.toString(),null,null);

				// create the access token
				accessToken = oauthClientAppAPI.createToken(tokenReq,grantType);
			}else { // neither authz code nor refresh token nor password is being specified in the grant type.
				this.handleBadTokenRequest(apiCall, UNSUPPORTED_GRANT_TYPE, HttpServletResponse.SC_BAD_REQUEST, 222206128);
				return;
			}

			// No redirect URL: the parameters become the body of a 200 response.
			OAuthResponse oAuthResponse = new OAuthResponse(null, HttpServletResponse.SC_OK,
					null, null, null);
			oAuthResponse.addParam(ACCESS_TOKEN, accessToken.getAccessToken());
			oAuthResponse.addParam(TOKEN_TYPE, TOKEN_TYPE_BEARER);
			oAuthResponse.addParam(EXPIRES_IN, String.valueOf(accessToken.getExpiresIn()));
			oAuthResponse.addParam(REFRESH_TOKEN, accessToken.getRefreshToken());
			oAuthResponse.build();
			this.writeOAuthResp(apiCall, oAuthResponse);
			apiCall.complete();
		} catch (ServiceException e) {
			// Codes 222206007, 222206119 and 222206126 become invalid_request 400; 222206123 and
			// 222206127 become invalid_client 401; all others become invalid_request 500.
			switch(e.getErrorCode()) {
			case 222206007:
			case 222206119:
			case 222206126:
				this.handleBadTokenRequest(apiCall, INVALID_REQUEST, HttpServletResponse.SC_BAD_REQUEST, e.getErrorCode(),
						new String[] { e.getMessage() }, null);
				break;
			case 222206123:
			case 222206127:
				Map<String, String> additionalHeaders = null;
				// The Basic challenge is added only when the client sent an Authorization header.
				if(authHeader != null){
					additionalHeaders = new HashMap<>();
					additionalHeaders.put("WWW-Authenticate", "Basic realm=\"OAuth\"");
				}
				this.handleBadTokenRequest(apiCall, INVALID_CLIENT, 401, e.getErrorCode(),
						new String[] { e.getMessage() }, additionalHeaders);
				break;
			default:
				this.handleBadTokenRequest(apiCall, INVALID_REQUEST, 500,e.getErrorCode(),
						new String[] { e.getMessage() }, null);
				break;
			}
		}
	}

	/**
	 * Validates the client credentials; a client not found or a wrong secret raises 222206127.
	 */
	private OAuthClientApp validateApp(long tenantId, String clientId,
									   String clientSecret) throws ServiceException {
		// Lookup and secret check both give the same error code, so the reply does not say which
		// one failed.
		OAuthClientApp oAuthClientApp = oauthClientAppAPI.findClientApp(clientId, tenantId);
		if(oAuthClientApp == null || !oAuthClientApp.isSecretValid(clientSecret)){
			// answered as invalid_client 401 with the challenge
			throw errorManager.createWarning(222206127);
		}
		return oAuthClientApp;
	}

	private void handleBadTokenRequest(ApiCall apiCall, String type, int status, int code) {
		this.handleBadTokenRequest(apiCall, type, status, code, null, null);
	}

	private void handleBadTokenRequest(ApiCall apiCall, String type, int status, int code, String[] params, Map<String, String> additionalHeaders) {

		// The status and any extra headers go into the response object; the error and its
		// description become its parameters.
		OAuthResponse oAuthResponse = new OAuthResponse(null, status, null,
				additionalHeaders, null);
		String errDesc = errorManager.formatMessage(code, params);
		try {
			oAuthResponse.addParam(ERROR, type, false);
			oAuthResponse.addParam(ERROR_DESCRIPTION, errDesc, false);
			oAuthResponse.build();
		} catch (ServiceException e) {
			// If building fails, a fixed body replaces the parameters, so the client still gets
			// the status.
			oAuthResponse.setErrorBody("handleBadTokenRequest error: invalid parameter(s) detected");
		}
		this.writeOAuthResp(apiCall, oAuthResponse);
		// The error is logged after the response is written, using the same code and parameters as
		// the description.
		errorManager.createError(code, params);
	}

	private void writeOAuthResp(ApiCall apiCall, OAuthResponse oAuthResponse) {
		// Copies status, then each header, then the body onto the servlet response, so the status
		// and headers are set before the body is written.
		apiCall.response.setStatus(oAuthResponse.getStatus());
		oAuthResponse.getHeaders().forEach(apiCall.response::setHeader);
		apiCall.writer.write(oAuthResponse.getBody());
	}

	/*
	 * Process the oauth error.
	 */
	private void handleError(HttpServletRequest req, HttpServletResponse resp, int logErrCode, int msgErrCode) throws ServletException, IOException {
		this.handleError(req, resp, logErrCode, msgErrCode,null);
	}

	/*
	 * Process the oauth error.
	 */
	private void handleError(HttpServletRequest req, HttpServletResponse resp, int logErrCode, int msgErrCode, Object[] params) throws ServletException, IOException {
		// The code logged and the code shown may differ; every caller in this servlet passes the
		// same one for both.
		errorManager.createError(logErrCode,params);
		processError(req, resp, errorManager.formatMessage(msgErrCode, params));
	}

	/*
	 * Show the error message on the page.
	 */
	private void processError(HttpServletRequest req, HttpServletResponse resp, String errMsg) throws ServletException, IOException {
		// The message goes to error.jsp as a request attribute; forwarding keeps the request's
		// URL.
		req.setAttribute(OAuthFlowUtil.REQUEST_ATTR_ERROR_MSG, errMsg);
		req.getRequestDispatcher("/WEB-INF/oauth/error.jsp").forward(req, resp);
	}

}
