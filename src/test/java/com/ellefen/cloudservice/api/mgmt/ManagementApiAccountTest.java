/*
 * Tests the management API routes that rest on the account database: OAuth providers, clients and
 * data-source tokens; OAuth applications and user consents; message topics; the version; user and
 * request information; the tenant password policy; and per-user IP white lists. Users and a
 * provider are seeded once for the class. call sends a JSON Content-Type with Basic credentials,
 * and alice fixes those to alice's. Tests read columns with db.query to check what is stored, not
 * only what is answered.
 */
package com.ellefen.cloudservice.api.mgmt;

import static org.junit.jupiter.api.Assertions.*;

import com.ellefen.cloudservice.ServerTest;
import com.ellefen.cloudservice.plugins.auth.PluginAuth;
import java.net.http.HttpResponse;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The management API's OAuth, application, message, version, information, password policy and
 * user IP white list routes of the application started in account-database mode, as alice (whose
 * role grants permission 29), bob (no permission) and the administrator admin.
 */
class ManagementApiAccountTest extends ServerTest {

	@BeforeAll
	static void database() throws Exception {
		db.user(2, 1, "alice", "alice-pw");
		db.user(3, 1, "bob", "bob-pw");
		db.role(2, "White list", 29, 2);
		// Provider 1 has loopback URLs and is the one the OAuth client tests below refer to.
		db.execute("INSERT INTO OAuthProvider (Id, Name, AuthorizationURL, TokenURL) VALUES (1, 'p', 'http://127.0.0.1/authorize', 'http://127.0.0.1/token')");
	}

	private HttpResponse<String> call(String user, String method, String path, String body) throws Exception {
		return send(method, "/api/mgmt" + path, body, "Content-Type", "application/json", "Authorization", basic(user));
	}

	private HttpResponse<String> alice(String method, String path, String body) throws Exception {
		return call("alice:alice-pw", method, path, body);
	}

	@Test
	void aDataSourceHoldsTheTokensOfAClientUntilTheyAreRevoked() throws Exception {
		assertAnswer(200, "{\"oauthProviders\":[{\"id\":1,\"name\":\"p\",\"authorizationUrl\":\"http://127.0.0.1/authorize\"", alice("GET", "/oauthproviders", null));
		String client = field("id", alice("POST", "/oauthclients", "{\"name\":\"c\",\"provider\":1,\"clientId\":\"abc\",\"clientSecret\":\"s\"}"));
		// The stored ClientSecret is not the plain "s" that was sent.
		assertNotEquals("s", db.query("SELECT ClientSecret FROM OAuthClient WHERE Id = " + client));
		String ds = "/datasources/" + field("id", alice("POST", "/datasources", "{\"name\":\"o\",\"dataStore\":1,\"url\":\"jdbc:postgresql://127.0.0.1/x\"}"));
		// Stores an access and refresh token for the client on the data source. The answer is not
		// checked here; the GET below checks it.
		alice("PUT", ds + "/oauthtoken", "{\"client\":" + client + ",\"accessToken\":\"at\",\"refreshToken\":\"rt\"}");
		// The first read answers both tokens.
		assertAnswer(200, "\"client\":" + client + ",\"accessToken\":\"at\",\"refreshToken\":\"rt\"}", alice("GET", ds + "/oauthtoken", null));
		assertAnswer(200, "\"name\":\"c\",\"provider\":1,\"clientId\":\"abc\"}", alice("GET", "/oauthclients/" + client, null));
		// The fragment ends right after the client id, so this read answers no tokens.
		assertAnswer(200, "\"client\":" + client + "}", alice("GET", ds + "/oauthtoken", null));
		assertEquals(204, alice("DELETE", "/oauthclients/" + client, null).statusCode());
		// Deleting the client also removes the data source's token, so the read answers 404.
		assertEquals(404, alice("GET", ds + "/oauthtoken", null).statusCode());
	}

	@Test
	void anAppGetsANewSecretAndItsConsentsAreListed() throws Exception {
		HttpResponse<String> created = alice("POST", "/oauth/client/apps", "{\"name\":\"r\",\"redirectUris\":[\"http://127.0.0.1/cb\"]}");
		assertEquals(201, created.statusCode(), created.body());
		String app = field("id", created);
		// The column holds PluginAuth.hash of the secret, which is answered in plain only in the
		// create answer.
		assertEquals(PluginAuth.hash(field("clientSecret", created)), db.query("SELECT ClientSecret FROM OAuthClientApp WHERE Id = " + app));
		// The PUT issues a new secret, and the stored hash is replaced with the hash of that
		// secret.
		String secret = field("clientSecret", alice("PUT", "/oauth/client/apps/" + app + "/secret", null));
		assertEquals(PluginAuth.hash(secret), db.query("SELECT ClientSecret FROM OAuthClientApp WHERE Id = " + app));
		// The listing of applications never includes a clientSecret field.
		assertFalse(alice("GET", "/oauth/client/apps", null).body().contains("clientSecret"));
		// A token row that ties the app to user 3 (bob) gives bob a consent that he can list and
		// revoke.
		db.execute("INSERT INTO OAuthToken (Token, TokenType, AppId, UserId, Expiration) VALUES ('t', 1, " + app + ", 3, 0)");
		assertAnswer(200, "{\"apps\":[{\"id\":" + app + ",\"name\":\"r\"", call("bob:bob-pw", "GET", "/oauth/user/apps", null));
		assertEquals(204, call("bob:bob-pw", "DELETE", "/oauth/user/apps/" + app, null).statusCode());
		// After bob revokes it, his list of consented apps is empty.
		assertAnswer(200, "{\"apps\":[]}", call("bob:bob-pw", "GET", "/oauth/user/apps", null));
		assertEquals(204, alice("DELETE", "/oauth/client/apps/" + app, null).statusCode());
	}

	@Test
	void aPostedMessageIsReadBackOnce() throws Exception {
		assertAnswer(201, "{\"success\":true}", alice("POST", "/messages/topics/t1", "hello"));
		assertAnswer(200, "\"t1\"", alice("GET", "/messages", null));
		// The first read answers the posted message; the second read of the same topic answers
		// none.
		assertAnswer(200, "{\"messages\":[\"hello\"]}", alice("GET", "/messages/topics/t1", null));
		assertAnswer(200, "{\"messages\":[]}", alice("GET", "/messages/topics/t1", null));
	}

	@Test
	void theVersionIsTheInstallations() throws Exception {
		assertAnswer(200, "{\"installerVersion\":\"1.0.0\",\"webVersion\":\"1.0.0\"}", alice("GET", "/version", null));
	}

	@Test
	void theInformationNamesTheUserAndTheRequest() throws Exception {
		// admin reads another user's information through ?user=. The permissions [29] come from
		// the role seeded for alice.
		assertAnswer(200, "{\"userId\":2,\"userName\":\"alice\",\"tenantId\":1,\"tenantName\":\"System\",\"permissions\":[29],\"installId\":\"ellefen-home\"",
				call("admin:admin", "GET", "/info?user=alice", null));
		// clientAddress comes from X-Forwarded-For, and requestBaseUrl from the loopback address
		// and the port the server listens on.
		assertAnswer(200, "\"requestBaseUrl\":\"http://127.0.0.1:" + port + "\",\"clientAddress\":\"10.1.2.3\"",
				send("GET", "/api/mgmt/info/request", null, "Authorization", basic("bob:bob-pw"), "X-Forwarded-For", "10.1.2.3"));
	}

	@Test
	void thePolicyOfTheTenantIsChangedByItsAdministrator() throws Exception {
		// admin changes the policy of its own tenant 1. alice, in the same tenant, reads the new
		// value, and the row is checked below.
		assertAnswer(200, "{\"minLength\":9,", call("admin:admin", "POST", "/passwordpolicy/update", "{\"minLength\":9}"));
		assertAnswer(200, "{\"minLength\":9,", alice("GET", "/passwordpolicy", null));
		assertEquals("9", db.query("SELECT MinLength FROM PasswordPolicy WHERE TenantId = 1"));
		// Puts minLength back to 0 so that later tests in this class are not held to a length of
		// 9.
		call("admin:admin", "POST", "/passwordpolicy/update", "{\"minLength\":0}");
	}

	@Test
	void aUsersWhiteListIsAddedChangedAndDeleted() throws Exception {
		// endAddress was not sent and equals startAddress. The type is upper-cased, and userId 2
		// is the caller.
		assertAnswer(201, "\"resourceType\":\"MGMTAPI\",\"userId\":2,\"startAddress\":\"127.0.0.1\",\"endAddress\":\"127.0.0.1\"}",
				alice("POST", "/ipwhitelist", "{\"whitelist\":[{\"resourceType\":\"mgmtapi\",\"startAddress\":\"127.0.0.1\"}]}"));
		// The PUT replaces the list with a range ending at 127.0.0.9.
		assertAnswer(200, "\"startAddress\":\"127.0.0.1\",\"endAddress\":\"127.0.0.9\"}]}",
				alice("PUT", "/ipwhitelist", "{\"whitelist\":[{\"resourceType\":\"MGMTAPI\",\"startAddress\":\"127.0.0.1\",\"endAddress\":\"127.0.0.9\"}]}"));
		// Exactly one row remains for user 2 with no tenant, so the PUT replaced the entry rather
		// than adding one.
		assertEquals("1", db.query("SELECT COUNT(*) FROM IpWhiteList WHERE UserId = 2 AND TenantId IS NULL"));
		assertEquals(204, alice("DELETE", "/ipwhitelist", null).statusCode());
		// After the DELETE, admin reads the user's list through ?user= and finds it empty.
		assertAnswer(200, "{\"whitelist\":[]}", call("admin:admin", "GET", "/ipwhitelist?user=alice", null));
	}

	@Test
	void permissionsAndErrorsAnswerWithTheCodesError() throws Exception {
		String entry = "{\"whitelist\":[{\"resourceType\":\"MGMTAPI\",\"startAddress\":\"127.0.0.1\"}]}";
		// bob has no permission 29 and cannot add a list.
		assertAnswer(400, "\"code\":222208103", call("bob:bob-pw", "POST", "/ipwhitelist", entry));
		// Even admin is refused when deleting another user's list.
		assertAnswer(400, "\"code\":222208103", call("admin:admin", "DELETE", "/ipwhitelist?user=alice", null));
		// alice holds permission 29 but cannot change the tenant's policy, which admin could.
		assertAnswer(400, "\"code\":222208103", alice("POST", "/passwordpolicy/update", "{\"minLength\":3}"));
		// alice cannot read information about another user.
		assertAnswer(400, "\"code\":222207072", alice("GET", "/info?user=bob", null));
		// 300 is outside the 0–255 range of an octet, so the address is refused.
		assertAnswer(400, "Invalid value for startAddress: 300.0.0.1", alice("POST", "/ipwhitelist", entry.replace("127.0.0.1", "300.0.0.1")));
		assertAnswer(404, "OAuth application 999 not found.", alice("GET", "/oauth/client/apps/999", null));
		assertAnswer(404, "OAuth client 999 not found.", alice("PUT", "/oauthclients/999", "{}"));
		assertAnswer(404, "Data source 999 not found.", alice("GET", "/datasources/999/oauthtoken", null));
		// The unknown provider is given in the body, so it is answered with 400, not 404.
		assertAnswer(400, "OAuth provider 9 not found.", alice("POST", "/oauthclients", "{\"name\":\"c\",\"provider\":9,\"clientId\":\"x\"}"));
		assertAnswer(400, "The field redirectUris is required.", alice("POST", "/oauth/client/apps", "{\"name\":\"r\"}"));
		assertAnswer(400, "The request body is not valid JSON.", alice("POST", "/oauth/client/apps", "{\"name\":"));
		// An empty body on the message route is answered as a missing message field.
		assertAnswer(400, "The field message is required.", alice("POST", "/messages/topics/t", ""));
	}
}
