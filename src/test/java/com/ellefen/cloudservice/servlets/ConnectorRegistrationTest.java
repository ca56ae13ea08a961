/*
 * Exercises the CloudSql /auth token lifecycle, connector registration under /devices,
 * /versioninfo and the /api/mgmt connector endpoints over HTTP, plus the connector's own
 * CloudRegistrationClient. The class setup appends on-premises settings to the shared environment
 * file and adds carol and test-user. Helpers attach either carol's basic credentials or a token
 * header. Each registration first fetches a new token for carol, so tests never depend on one
 * another's tokens. One test briefly clears FlagOnPremise on the shared Environment and restores
 * it in finally.
 */
package com.ellefen.cloudservice.servlets;

import static org.junit.jupiter.api.Assertions.*;

import com.ellefen.cloudservice.ServerTest;
import com.ellefen.opaccessor.CloudRegistrationClient;
import com.ellefen.opaccessor.OnPremiseProperties;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.logging.Logger;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CloudSql's /auth tokens, a connector's /devices registration, /versioninfo and the connectors of
 * the management API, in the application started in account-database mode with on-premises
 * connections on; carol registers the connectors, the connector signs in as the pom's OP_USER with a wrong OP_PASSWORD.
 */
class ConnectorRegistrationTest extends ServerTest {

	/**
	 * The label is filled in by String.format. The driver info is what the management listing and
	 * versioninfo show later.
	 */
	static final String PAYLOAD = "{\"label\":\"%s\",\"driverInfo\":[{\"filename\":\"pg.jar\",\"className\":\"org.postgresql.Driver\",\"version\":\"42.7\"}],"
			+ "\"ipAddress\":\"127.0.0.1\",\"osName\":\"Linux\",\"osVersion\":\"6\",\"javaVersion\":\"17\",\"javaVendor\":\"V\"}";

	@BeforeAll
	static void database() throws Exception {
		Path environment = db.home.resolve("accountdb/config/environment.xml");
		// The \\n in the Java text puts a literal backslash-n between entries. The last entry,
		// localhost:40501, is what a registration later returns as X-DataDirect-OPC-Host.
		Files.writeString(environment, Files.readString(environment).replace("</Environment>", "<NotificationServerAvailable>true</NotificationServerAvailable>"
				+ "<OnPremiseConnections onPremiseExtendedNotification=\"0.0.0.0\\nlocalhost\\nlocalhost:40501\"/></Environment>"));
		db.user(2, 1, "carol", "carol-pw");
		db.user(3, 1, "test-user", "right-pw");
	}

	/**
	 * Checks, extends or deletes a token according to the method, sending the token in the token
	 * header rather than as basic auth.
	 */
	private HttpResponse<String> auth(String method, String token) throws Exception {
		return send(method, "/cloudservice/CloudSql/auth", null, "X-DataDirect-Cloud-AuthToken", token);
	}

	private HttpResponse<String> mgmt(String method, String path, String body) throws Exception {
		return send(method, "/api/mgmt" + path, body, "Authorization", basic("carol:carol-pw"));
	}

	/**
	 * Each call signs carol in again with basic auth and returns the new token's key.
	 */
	private String token() throws Exception {
		return field("key", send("POST", "/cloudservice/CloudSql/auth", null, "Authorization", basic("carol:carol-pw")));
	}

	private HttpResponse<String> register(String token, String deviceId, String label) throws Exception {
		return send("POST", "/cloudservice/CloudSql/devices/" + deviceId, String.format(PAYLOAD, label), "X-DataDirect-Cloud-AuthToken", token, "Version",
				"99.0.0.7", "Content-Type", "application/json");
	}

	@Test
	void aTokenIsCreatedValidatedExtendedAndDeleted() throws Exception {
		String token = token();
		String expiresAt = field("expiresAt", auth("GET", token));
		// Pulling the expiry back a minute makes the extension visible: the new expiresAt,
		// compared as text, must be no earlier than the first.
		db.execute("UPDATE AuthToken SET Expiration = Expiration - 60000 WHERE Token = '" + token + "'");
		HttpResponse<String> extended = auth("POST", token);
		assertEquals(token, field("key", extended));
		assertTrue(field("expiresAt", extended).compareTo(expiresAt) >= 0, extended.body());
		assertEquals(200, auth("DELETE", token).statusCode());
		// A deleted token is answered with 400, not the 401 an expired one gets.
		assertEquals(400, auth("GET", token).statusCode());
	}

	@Test
	void aRegisteredConnectorIsListedAndAudited() throws Exception {
		String deviceId = "6f1c2d3e-0000-4000-8000-000000000001";
		String key = field("registrationKey", register(token(), deviceId, "plant"));
		// The registration key is Base64 for 32 bytes.
		assertEquals(32, Base64.getDecoder().decode(key).length);
		// Registering the same device again succeeds but keeps the first label, so the listing
		// still shows "plant".
		assertEquals(200, register(token(), deviceId, "ignored").statusCode());
		HttpResponse<String> list = mgmt("GET", "/connectors?details=true", null);
		assertTrue(list.body().contains("{\"connectorID\":\"" + deviceId + "\",\"label\":\"plant\",\"isGroup\":false,\"owner\":\"carol\",\"version\":\"99.0.0.7\","
				+ "\"status\":\"OK\",\"registered\":true,\"driverInfo\":[{\"filename\":\"pg.jar\""), list.body());
		// Two registrations leave two audit rows, both under carol's name.
		try (Connection c = db.connect(); ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*), MAX(UserName) FROM ConnectorAudit WHERE DeviceId = '" + deviceId + "'")) {
			rs.next();
			assertEquals(2, rs.getInt(1));
			assertEquals("carol", rs.getString(2));
		}
		HttpResponse<String> routing = register(token(), "00000000-0000-0000-0000-000000000000", null);
		// The header carries the last entry of the configured notification list.
		assertEquals("localhost:40501", routing.headers().firstValue("X-DataDirect-OPC-Host").orElse(""));
		HttpResponse<String> drivers = send("GET", "/cloudservice/CloudSql/versioninfo", null);
		assertTrue(drivers.body().contains("\"className\":\"org.postgresql.Driver\"") && !drivers.body().contains("mysql"), drivers.body());
	}

	@Test
	void connectorsAreSharedGroupedChangedAndRemoved() throws Exception {
		String deviceId = "6f1c2d3e-0000-4000-8000-000000000002";
		register(token(), deviceId, "mill");
		// A new group with this device as its only member. Its id is read from the answer.
		String group = field("connectorID", mgmt("POST", "/connectors", "{\"label\":\"g\",\"members\":[\"" + deviceId + "\"]}"));
		assertTrue(mgmt("GET", "/connectors/" + deviceId + "?includeGroups=true", null).body().contains("\"groups\":{\"isGroupMember\":true,\"connectorGroupIds\":[\""
				+ group + "\"]}"));
		// Sharing with admin echoes the user list, and admin then finds the connector among those
		// accessible to it.
		assertEquals("{\"authUser\":[\"admin\"]}", mgmt("POST", "/connectors/" + deviceId + "/users", "{\"authUser\":[\"admin\"]}").body());
		assertTrue(send("GET", "/api/mgmt/connectors?accessible=true", null, "Authorization", basic("admin:admin")).body().contains(deviceId));
		// Removing the only member leaves an empty group rather than deleting it, so the stats
		// still count one group.
		assertEquals("{\"members\":[]}", mgmt("DELETE", "/connectors/" + group + "/members", "{\"members\":[\"" + deviceId + "\"]}").body());
		assertTrue(mgmt("PUT", "/connectors/" + deviceId, "{\"label\":\"mill 2\",\"authUser\":[]}").body().contains("\"label\":\"mill 2\""));
		// A single setting is read back from the registration payload.
		assertEquals("{\"osName\":\"Linux\"}", mgmt("GET", "/connectors/" + deviceId + "/settings/osName", null).body());
		assertEquals(200, mgmt("DELETE", "/connectors/" + deviceId, null).statusCode());
		assertEquals(404, mgmt("GET", "/connectors/" + deviceId, null).statusCode());
		assertTrue(mgmt("GET", "/connectors/stats", null).body().contains("\"groups\":1"));
	}

	@Test
	void failuresAnswerWithTheirStatuses() throws Exception {
		String path = "/cloudservice/CloudSql/auth";
		// No credentials give 400. Wrong ones give 401 with the error code and message as JSON.
		assertEquals(400, send("POST", path, null).statusCode());
		HttpResponse<String> refused = send("POST", path, null, "Authorization", basic("carol:wrong"));
		assertEquals("401 {\"error\":{\"code\":222206007,\"message\":\"Authentication failed.\"}}", refused.statusCode() + " " + refused.body());
		String token = token();
		// An expiry of 0 is long past, so the token is refused with 401.
		db.execute("UPDATE AuthToken SET Expiration = 0 WHERE Token = '" + token + "'");
		assertEquals(401, auth("GET", token).statusCode());
		assertEquals(401, register("no-such-token", "6f1c2d3e-0000-4000-8000-000000000003", "x").statusCode());
		assertEquals(400, register(token(), "not-a-uuid", "x").statusCode());
		assertEquals(400, send("POST", "/cloudservice/CloudSql/devices/6f1c2d3e-0000-4000-8000-000000000003", "{", "X-DataDirect-Cloud-AuthToken", token()).statusCode());
		Environment environment = Environment.getInstance();
		try {
			// This is the server's shared instance. The flag must be set back in finally, or the
			// other tests would run with on-premises off.
			environment.mode &= ~Environment.FlagOnPremise;
			assertEquals(501, register(token(), "6f1c2d3e-0000-4000-8000-000000000003", "x").statusCode());
		} finally {
			environment.mode |= Environment.FlagOnPremise;
			Environment.release();
		}
		assertEquals(404, mgmt("GET", "/connectors/nothing", null).statusCode());
		assertEquals(404, mgmt("PUT", "/connectors/nothing", "{}").statusCode());
		assertEquals(400, mgmt("POST", "/connectors", "[").statusCode());
		// A group naming an unknown member is 404, while malformed JSON is 400.
		assertEquals(404, mgmt("POST", "/connectors", "{\"members\":[\"nothing\"]}").statusCode());
	}

	@Test
	void aConnectorStopsAuthenticatingAtMaxAuthErrorCount(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("OnPremise.properties");
		// The port points the connector at this test's server. maxAuthErrorCount=2 caps the failed
		// sign-ins.
		Files.writeString(file, "RestServer=localhost\nRestPortHttp=" + port + "\nConnectionType=0\nmaxAuthErrorCount=2\n");
		Logger logger = Logger.getLogger("test.connector");
		OnPremiseProperties settings = new OnPremiseProperties(file.toString(), dir.resolve("versioninfo.json").toString(), logger);
		CloudRegistrationClient client = new CloudRegistrationClient(settings, logger);
		// Two failures bring the count to 2, which is written back to the properties file while
		// the authenticator stays initialized.
		assertEquals(401, client.authenticate());
		assertEquals(401, client.authenticate());
		assertEquals(2, client.authErrorCount);
		assertTrue(Files.readString(file).contains("authErrorCount=2") && settings.getAuthenticator().isInitialized());
		// A third failure, past the limit, leaves the authenticator no longer initialized.
		assertEquals(401, client.authenticate());
		assertFalse(settings.getAuthenticator().isInitialized());
	}
}
