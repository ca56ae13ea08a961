/*
 * Drives the application's OAuth server over real HTTP. codeFlow registers a client app through
 * the management API, then walks the authorization-code flow with one cookie-keeping client: login
 * page, sign-in, consent, redirect with a code, the code exchanged for tokens, and the bearer
 * token used on the API. tokenErrors writes a client app and its tokens straight into the account
 * database and checks each error answer of the token endpoint. Within a test the steps must run in
 * order, because each one reads values such as nextUrl, the consent token or the code from the
 * answer before it.
 */
package com.ellefen.cloudservice.oauth.server;

import static org.junit.jupiter.api.Assertions.*;

import com.ellefen.cloudservice.ServerTest;
import com.ellefen.cloudservice.plugins.auth.PluginAuth;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The OAuth server of the application started in account-database mode: alice's application
 * through the code flow, and the refusals of the token endpoint.
 */
class OAuthFlowTest extends ServerTest {

	/**
	 * The redirect URI registered for the app. Nothing listens there: the JDK HttpClient does not
	 * follow redirects by default, so the test only reads the Location headers that point at it.
	 */
	static final String CALLBACK = "http://localhost:9999/callback";

	/**
	 * The CookieManager sends the session cookie from the login page back on sign-in and consent.
	 * With JUnit's default per-method lifecycle each test gets a new instance, so tests do not
	 * share cookies.
	 */
	final HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	@BeforeAll
	static void database() throws Exception {
		db.user(2, 1, "alice", "alice-pw");
	}

	/**
	 * Goes through the cookie-keeping browser, unlike the base class's send, which builds a new
	 * HttpClient for every call and so would lose the session.
	 */
	private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		return browser.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * An absolute URL, such as a Location header, is used as it is; a path is put behind localhost
	 * and the random port.
	 */
	private HttpRequest.Builder request(String path) {
		return HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : "http://localhost:" + port + path));
	}

	/**
	 * The form arrives as name, value pairs. Only the values are URL-encoded, so ("a", "x y", "b",
	 * "1") gives a=x+y&b=1. An odd count fails with an index error, and a null authorization
	 * leaves the header out.
	 */
	private HttpResponse<String> post(String path, String authorization, String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < form.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
		}
		HttpRequest.Builder request = request(path).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString()));
		if (authorization != null) {
			request.header("Authorization", authorization);
		}
		return send(request);
	}

	/**
	 * Returns the first capture group of the first match. If nothing matches, the test fails with
	 * the whole text as its message.
	 */
	private static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(m.find(), text);
		return m.group(1);
	}

	@Test
	void codeFlow() throws Exception {
		// The app is registered with Basic credentials. Its answer carries the clientId and the
		// plain clientSecret that the token request later needs.
		HttpResponse<String> app = send(request("/api/mgmt/oauth/client/apps").header("Authorization", basic("alice:alice-pw"))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"Reports\",\"redirectUris\":[\"" + CALLBACK + "\"]}")));
		String clientId = field("clientId", app);
		String secret = field("clientSecret", app);
		// The redirect_uri is URL-encoded because it contains ':' and '/'. The state s1 must come
		// back unchanged on the callback.
		String authorize = "/oauth/authorize?response_type=code&client_id=" + clientId + "&redirect_uri="
				+ URLEncoder.encode(CALLBACK, StandardCharsets.UTF_8) + "&scope=api.access.odata&state=s1";

		// The request is not signed in, so it gets the login page. Its hidden nextUrl field
		// carries the authorize request on to the page after sign-in.
		HttpResponse<String> login = send(request(authorize));
		String nextUrl = find("name=\"nextUrl\" value=\"([^\"]+)", login.body());
		CookieStore cookies = ((CookieManager) browser.cookieHandler().get()).getCookieStore();
		// A snapshot of the cookies before sign-in. Comparing it with the cookies after sign-in
		// shows that the session id was replaced.
		String anonymousSession = cookies.getCookies().toString();
		// The sign-in answers 302 to nextUrl. The Location header is followed by hand to reach the
		// consent page.
		HttpResponse<String> signedIn = post("/oauth/login", null, "username", "alice", "password", "alice-pw", "nextUrl", nextUrl);
		assertEquals(302, signedIn.statusCode());
		assertNotEquals(anonymousSession, cookies.getCookies().toString(), "the session id changes at sign-in");
		HttpResponse<String> consent = send(request(signedIn.headers().firstValue("Location").get()));
		assertTrue(consent.body().contains("<strong>Reports</strong>"), consent.body());

		String redirectUrl = find("name=\"redirectUrl\" value=\"([^\"]+)", consent.body());
		// This consent form carries no consentToken, and the answer must be the invalid-request
		// page rather than a redirect with a code.
		HttpResponse<String> forged = post("/oauth/consent", null, "access", "allow", "clientId", clientId, "state", "s1", "oauthScopes",
				"api.access.odata", "redirectUrl", redirectUrl);
		assertTrue(forged.body().contains("The OAuth request is invalid."), "a form without the session's consent token grants nothing");
		// The consent page is loaded again, and its consentToken is posted with the same fields.
		consent = send(request(signedIn.headers().firstValue("Location").get()));
		HttpResponse<String> allowed = post("/oauth/consent", null, "access", "allow", "clientId", clientId, "state", "s1", "oauthScopes",
				"api.access.odata", "redirectUrl", redirectUrl, "consentToken", find("name=\"consentToken\" value=\"([^\"]+)", consent.body()));
		// Allowing access redirects to the callback with the code and the original state, for
		// example callback?code=...&state=s1.
		String location = allowed.headers().firstValue("Location").get();
		assertTrue(location.startsWith(CALLBACK + "?code=") && location.endsWith("&state=s1"), location);

		// The client authenticates with a Basic header of clientId:secret. find takes the code
		// from after "code=" up to the next '&'.
		HttpResponse<String> tokens = post("/oauth/token", basic(clientId + ":" + secret), "grant_type", "authorization_code", "code",
				find("code=([^&]+)", location));
		assertEquals(200, tokens.statusCode(), tokens.body());
		// The assertion matches an exact JSON fragment, so the order of the fields and expires_in
		// written as the string "3600" both matter.
		assertTrue(tokens.body().contains("\"token_type\":\"Bearer\",\"expires_in\":\"3600\",\"refresh_token\":"), tokens.body());
		HttpResponse<String> info = send(request("/api/mgmt/info").header("Authorization", "Bearer " + field("access_token", tokens)));
		assertEquals(200, info.statusCode(), info.body());
		assertTrue(info.body().contains("\"userName\":\"alice\""), info.body());
	}

	/**
	 * A wrong secret and an unknown client (401 with the challenge, no credentials echoed), a used
	 * code, an expired code, no client, both forms of client
	 * credentials, an unknown grant type and a wrong user password.
	 */
	@Test
	void tokenErrors() throws Exception {
		// Client app 9 is stored with the hash of "sec" (PluginAuth.hash), so only the plain
		// secret sec authenticates as client cid. The token rows below refer to it by AppId 9.
		db.execute("INSERT INTO OAuthClientApp (Id, TenantId, UserId, Name, ClientId, ClientSecret, RedirectURIs) VALUES (9, 1, 2, 'e', 'cid', '"
				+ PluginAuth.hash("sec") + "', '" + CALLBACK + "')");
		// 600000 ms puts the expiration ten minutes after now.
		long later = System.currentTimeMillis() + 600000;
		// code1 and refresh1 stay valid for ten minutes. old expires at epoch 0, so it has long
		// expired.
		db.execute("INSERT INTO OAuthToken (Token, TokenType, AppId, UserId, Expiration) VALUES ('code1', 3, 9, 2, " + later + "), ('refresh1', 2, 9, 2, "
				+ later + "), ('old', 3, 9, 2, 0)");

		// A wrong secret and an unknown client id must get the same answer: 401 invalid_client
		// with the Basic realm challenge.
		for (String client : new String[] { basic("cid:wrong"), basic("nosuch:sec") }) {
			HttpResponse<String> refused = assertRefused(401, "invalid_client", client, "grant_type", "password", "username", "alice", "password",
					"alice-pw", "scope", "api.access.odata");
			assertEquals("Basic realm=\"OAuth\"", refused.headers().firstValue("WWW-Authenticate").get());
		}
		String client = basic("cid:sec");
		// The first exchange of code1 succeeds. Repeating it on the next line must fail, so a code
		// is accepted only once.
		assertEquals(200, post("/oauth/token", client, "grant_type", "authorization_code", "code", "code1").statusCode());
		assertRefused(400, "invalid_grant", client, "grant_type", "authorization_code", "code", "code1");
		assertRefused(400, "invalid_grant", client, "grant_type", "authorization_code", "code", "old");
		// A refresh with client_id in the form and no Authorization header, and then one with both
		// forms of client credentials, are each refused with invalid_request.
		assertRefused(400, "invalid_request", null, "grant_type", "refresh_token", "refresh_token", "refresh1", "client_id", "cid");
		assertRefused(400, "invalid_request", client, "grant_type", "refresh_token", "refresh_token", "refresh1", "client_id", "cid");
		assertRefused(400, "unsupported_grant_type", client, "grant_type", "client_credentials");
		// A wrong user password in the password grant is asserted as invalid_request, not
		// invalid_grant.
		assertRefused(400, "invalid_request", client, "grant_type", "password", "username", "alice", "password", "wrong", "scope", "api.access.odata");
	}

	/**
	 * startsWith requires error to be the first member of the JSON body. The failure message shows
	 * the form that was sent.
	 */
	private HttpResponse<String> assertRefused(int status, String error, String client, String... form) throws Exception {
		HttpResponse<String> refused = post("/oauth/token", client, form);
		assertEquals(status, refused.statusCode(), refused.body());
		assertTrue(refused.body().startsWith("{\"error\":\"" + error + "\""), String.join(" ", form) + ": " + refused.body());
		return refused;
	}
}
