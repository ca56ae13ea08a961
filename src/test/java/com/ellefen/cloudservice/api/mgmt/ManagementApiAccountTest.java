package com.ellefen.cloudservice.api.mgmt;

import static org.junit.jupiter.api.Assertions.*;

import com.ellefen.cloudservice.AccountDatabase;
import com.ellefen.cloudservice.plugins.auth.PluginAuth;
import com.ellefen.cloudservice.spring.SpringBootstrapApplication;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.annotation.DirtiesContext;

/**
 * The management API's OAuth, application, message, version, information, password policy and
 * user IP white list routes of the application started in account-database mode, as alice (whose
 * role grants permission 29), bob (no permission) and the administrator admin.
 */
@SpringBootTest(classes = SpringBootstrapApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@DirtiesContext
class ManagementApiAccountTest {

	@TempDir
	static Path root;

	static AccountDatabase db;

	@LocalServerPort
	int port;

	@BeforeAll
	static void database() throws Exception {
		db = new AccountDatabase(root);
		db.useAsCatalinaHome();
		db.execute("INSERT INTO Users (Id, TenantId, Name, Password) VALUES (2, 1, 'alice', '" + PluginAuth.hash("alice-pw") + "'), (3, 1, 'bob', '"
				+ PluginAuth.hash("bob-pw") + "')");
		db.execute("INSERT INTO Role (Id, TenantId, Name) VALUES (2, 1, 'White list')");
		db.execute("INSERT INTO RolePermission (RoleId, PermissionId) VALUES (2, 29)");
		db.execute("INSERT INTO UserRole (UserId, RoleId) VALUES (2, 2)");
		db.execute("INSERT INTO OAuthProvider (Id, Name, AuthorizationURL, TokenURL) VALUES (1, 'p', 'http://127.0.0.1/authorize', 'http://127.0.0.1/token')");
	}

	@AfterAll
	static void drop() throws Exception {
		System.clearProperty("catalina.home");
		System.clearProperty("catalina.base");
		db.close();
	}

	private HttpResponse<String> call(String user, String method, String path, String body) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/mgmt" + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
				.header("Content-Type", "application/json")
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	private HttpResponse<String> alice(String method, String path, String body) throws Exception {
		return call("alice:alice-pw", method, path, body);
	}

	private static void assertAnswer(int status, String part, HttpResponse<String> response) {
		assertEquals(status, response.statusCode(), response.body());
		assertTrue(response.body().contains(part), response.body());
	}

	private static String field(String name, HttpResponse<String> response) {
		Matcher m = Pattern.compile("\"" + name + "\":\"?([^\",}]+)").matcher(response.body());
		assertTrue(m.find(), response.body());
		return m.group(1);
	}

	private String query(String sql) throws Exception {
		try (Connection c = db.connect(); ResultSet rs = c.createStatement().executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	@Test
	void aDataSourceHoldsTheTokensOfAClientUntilTheyAreRevoked() throws Exception {
		assertAnswer(200, "{\"oauthProviders\":[{\"id\":1,\"name\":\"p\",\"authorizationUrl\":\"http://127.0.0.1/authorize\"", alice("GET", "/oauthproviders", null));
		String client = field("id", alice("POST", "/oauthclients", "{\"name\":\"c\",\"provider\":1,\"clientId\":\"abc\",\"clientSecret\":\"s\"}"));
		assertNotEquals("s", query("SELECT ClientSecret FROM OAuthClient WHERE Id = " + client));
		String ds = "/datasources/" + field("id", alice("POST", "/datasources", "{\"name\":\"o\",\"dataStore\":1,\"url\":\"jdbc:postgresql://127.0.0.1/x\"}"));
		alice("PUT", ds + "/oauthtoken", "{\"client\":" + client + ",\"accessToken\":\"at\",\"refreshToken\":\"rt\"}");
		assertAnswer(200, "\"client\":" + client + ",\"accessToken\":\"at\",\"refreshToken\":\"rt\"}", alice("GET", ds + "/oauthtoken", null));
		assertAnswer(200, "\"name\":\"c\",\"provider\":1,\"clientId\":\"abc\"}", alice("GET", "/oauthclients/" + client, null));
		assertAnswer(200, "\"client\":" + client + "}", alice("GET", ds + "/oauthtoken", null));
		assertEquals(204, alice("DELETE", "/oauthclients/" + client, null).statusCode());
		assertEquals(404, alice("GET", ds + "/oauthtoken", null).statusCode());
	}

	@Test
	void anAppGetsANewSecretAndItsConsentsAreListed() throws Exception {
		HttpResponse<String> created = alice("POST", "/oauth/client/apps", "{\"name\":\"r\",\"redirectUris\":[\"http://127.0.0.1/cb\"]}");
		assertEquals(201, created.statusCode(), created.body());
		String app = field("id", created);
		assertEquals(PluginAuth.hash(field("clientSecret", created)), query("SELECT ClientSecret FROM OAuthClientApp WHERE Id = " + app));
		String secret = field("clientSecret", alice("PUT", "/oauth/client/apps/" + app + "/secret", null));
		assertEquals(PluginAuth.hash(secret), query("SELECT ClientSecret FROM OAuthClientApp WHERE Id = " + app));
		assertFalse(alice("GET", "/oauth/client/apps", null).body().contains("clientSecret"));
		db.execute("INSERT INTO OAuthToken (Token, TokenType, AppId, UserId, Expiration) VALUES ('t', 1, " + app + ", 3, 0)");
		assertAnswer(200, "{\"apps\":[{\"id\":" + app + ",\"name\":\"r\"", call("bob:bob-pw", "GET", "/oauth/user/apps", null));
		assertEquals(204, call("bob:bob-pw", "DELETE", "/oauth/user/apps/" + app, null).statusCode());
		assertAnswer(200, "{\"apps\":[]}", call("bob:bob-pw", "GET", "/oauth/user/apps", null));
		assertEquals(204, alice("DELETE", "/oauth/client/apps/" + app, null).statusCode());
	}

	@Test
	void aPostedMessageIsReadBackOnce() throws Exception {
		assertAnswer(201, "{\"success\":true}", alice("POST", "/messages/topics/t1", "hello"));
		assertAnswer(200, "\"t1\"", alice("GET", "/messages", null));
		assertAnswer(200, "{\"messages\":[\"hello\"]}", alice("GET", "/messages/topics/t1", null));
		assertAnswer(200, "{\"messages\":[]}", alice("GET", "/messages/topics/t1", null));
	}

	@Test
	void theVersionIsTheInstallations() throws Exception {
		assertAnswer(200, "{\"installerVersion\":\"1.0.0\",\"webVersion\":\"1.0.0\"}", alice("GET", "/version", null));
	}

	@Test
	void theInformationNamesTheUserAndTheRequest() throws Exception {
		assertAnswer(200, "{\"userId\":2,\"userName\":\"alice\",\"tenantId\":1,\"tenantName\":\"System\",\"permissions\":[29],\"installId\":\"ellefen-home\"",
				call("admin:admin", "GET", "/info?user=alice", null));
		assertAnswer(200, "\"requestBaseUrl\":\"http://localhost:" + port + "\",\"clientAddress\":\"10.1.2.3\"",
				HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/mgmt/info/request"))
						.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("bob:bob-pw".getBytes()))
						.header("X-Forwarded-For", "10.1.2.3").build(), HttpResponse.BodyHandlers.ofString()));
	}

	@Test
	void thePolicyOfTheTenantIsChangedByItsAdministrator() throws Exception {
		assertAnswer(200, "{\"minLength\":9,", call("admin:admin", "POST", "/passwordpolicy/update", "{\"minLength\":9}"));
		assertAnswer(200, "{\"minLength\":9,", alice("GET", "/passwordpolicy", null));
		assertEquals("9", query("SELECT MinLength FROM PasswordPolicy WHERE TenantId = 1"));
		call("admin:admin", "POST", "/passwordpolicy/update", "{\"minLength\":0}");
	}

	@Test
	void aUsersWhiteListIsAddedChangedAndDeleted() throws Exception {
		assertAnswer(201, "\"resourceType\":\"MGMTAPI\",\"userId\":2,\"startAddress\":\"127.0.0.1\",\"endAddress\":\"127.0.0.1\"}",
				alice("POST", "/ipwhitelist", "{\"whitelist\":[{\"resourceType\":\"mgmtapi\",\"startAddress\":\"127.0.0.1\"}]}"));
		assertAnswer(200, "\"startAddress\":\"127.0.0.1\",\"endAddress\":\"127.0.0.9\"}]}",
				alice("PUT", "/ipwhitelist", "{\"whitelist\":[{\"resourceType\":\"MGMTAPI\",\"startAddress\":\"127.0.0.1\",\"endAddress\":\"127.0.0.9\"}]}"));
		assertEquals("1", query("SELECT COUNT(*) FROM IpWhiteList WHERE UserId = 2 AND TenantId IS NULL"));
		assertEquals(204, alice("DELETE", "/ipwhitelist", null).statusCode());
		assertAnswer(200, "{\"whitelist\":[]}", call("admin:admin", "GET", "/ipwhitelist?user=alice", null));
	}

	@Test
	void permissionsAndErrorsAnswerWithTheCodesError() throws Exception {
		String entry = "{\"whitelist\":[{\"resourceType\":\"MGMTAPI\",\"startAddress\":\"127.0.0.1\"}]}";
		assertAnswer(400, "\"code\":222208103", call("bob:bob-pw", "POST", "/ipwhitelist", entry));
		assertAnswer(400, "\"code\":222208103", call("admin:admin", "DELETE", "/ipwhitelist?user=alice", null));
		assertAnswer(400, "\"code\":222208103", alice("POST", "/passwordpolicy/update", "{\"minLength\":3}"));
		assertAnswer(400, "\"code\":222207072", alice("GET", "/info?user=bob", null));
		assertAnswer(400, "Invalid value for startAddress: 300.0.0.1", alice("POST", "/ipwhitelist", entry.replace("127.0.0.1", "300.0.0.1")));
		assertAnswer(404, "OAuth application 999 not found.", alice("GET", "/oauth/client/apps/999", null));
		assertAnswer(404, "OAuth client 999 not found.", alice("PUT", "/oauthclients/999", "{}"));
		assertAnswer(404, "Data source 999 not found.", alice("GET", "/datasources/999/oauthtoken", null));
		assertAnswer(400, "OAuth provider 9 not found.", alice("POST", "/oauthclients", "{\"name\":\"c\",\"provider\":9,\"clientId\":\"x\"}"));
		assertAnswer(400, "The field redirectUris is required.", alice("POST", "/oauth/client/apps", "{\"name\":\"r\"}"));
		assertAnswer(400, "The request body is not valid JSON.", alice("POST", "/oauth/client/apps", "{\"name\":"));
		assertAnswer(400, "The field message is required.", alice("POST", "/messages/topics/t", ""));
	}
}
