/*
 * Tests the management API's data sources against a PostgreSQL server on port 5432 and the test's
 * MariaDB database. It covers listing stores; creating, changing, testing, refreshing and signing
 * in through CloudSqlClient; groups; background model creation and export; driver files; sharing;
 * logs; the listing's filter checks; and error answers. Users and alice's role are seeded once.
 * dataSource makes a data source for alice and returns its path, and tests cut the id out of that
 * path with substring(13). Each test gives its data sources their own name prefix because all
 * tests share one database.
 */
package com.ellefen.cloudservice.api.mgmt;

import static org.junit.jupiter.api.Assertions.*;

import com.ellefen.cloudservice.CloudSqlClient;
import com.ellefen.cloudservice.ServerTest;
import java.net.http.HttpResponse;
import java.util.Base64;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The management API of the application started in account-database mode, as the users alice
 * (role with the JDBC permission 5) and bob, and the administrator admin. The data sources point
 * at the PostgreSQL database postgres that .ci/run starts and at the test's MariaDB database.
 */
class ManagementApiTest extends ServerTest {

	@BeforeAll
	static void database() throws Exception {
		db.user(2, 1, "alice", "alice-pw");
		db.user(3, 1, "bob", "bob-pw");
		db.role(2, "SQL users", 5, 2);
	}

	private HttpResponse<String> call(String method, String path, String user, String body) throws Exception {
		return send(method, "/api/mgmt" + path, body, "Authorization", user == null ? null : basic(user));
	}

	private HttpResponse<String> alice(String method, String path, String body) throws Exception {
		return call(method, path, "alice:alice-pw", body);
	}

	/** Makes alice's data source on PostgreSQL (data store 1) or the test's MariaDB database (2); gives its path. */
	private String dataSource(String name, int dataStore) throws Exception {
		// Store 1 always points at the postgres database on 5432. Any other store number takes the
		// MariaDB URL with the test database's name, and both get the same fixed user and
		// password.
		String url = dataStore == 1 ? "jdbc:postgresql://127.0.0.1:5432/postgres" : "jdbc:mariadb://127.0.0.1:3306/" + db.name;
		HttpResponse<String> created = alice("POST", "/datasources", "{\"name\":\"" + name + "\",\"dataStore\":" + dataStore + ",\"url\":\"" + url
				+ "\",\"user\":\"ellefen\",\"password\":\"ellefen\"}");
		// Fails the test unless the create answer echoes the name and the store.
		assertAnswer(201, "\"name\":\"" + name + "\",\"dataStore\":" + dataStore, created);
		// "/datasources/" is 13 characters long, so substring(13) of this path is the id.
		return "/datasources/" + id(created);
	}

	@Test
	void dataStoresAreListed() throws Exception {
		// Stores 1, 2 and 3 are PostgreSQL, MariaDB and Group, which is the numbering dataSource
		// and the group test rely on.
		assertAnswer(200, "{\"id\":1,\"name\":\"PostgreSQL\"},{\"id\":2,\"name\":\"MariaDB\"},{\"id\":3,\"name\":\"Group\"}", alice("GET", "/datastores", null));
		assertAnswer(200, "{\"id\":2,\"name\":\"MariaDB\"}", alice("GET", "/datastores/2", null));
	}

	@Test
	void aCreatedDataSourceIsChangedTestedAndSignedInTo() throws Exception {
		String pg = dataSource("pg", 1);
		assertAnswer(200, "\"url\":\"jdbc:postgresql://127.0.0.1:5432/postgres\",\"user\":\"ellefen\"", alice("GET", pg + "?details=true", null));
		// A wrong password is stored along with the description, so the next test connection fails
		// with 400.
		assertAnswer(200, "\"description\":\"Sales\"", alice("PUT", pg, "{\"description\":\"Sales\",\"password\":\"wrong\"}"));
		assertAnswer(400, "Unable to connect to data source pg", alice("POST", pg + "/test", ""));
		// Restores the right password, after which the test succeeds.
		alice("PUT", pg, "{\"password\":\"ellefen\"}");
		assertAnswer(200, "{\"success\":true}", alice("POST", pg + "/test", ""));
		assertAnswer(200, "\"name\":\"pg\"", alice("POST", pg + "/refresh", ""));
		CloudSqlClient client = new CloudSqlClient("http://127.0.0.1:" + port);
		// Signing in through CloudSql uses the user's own password and the data source's name.
		assertEquals("SESSION_TOKEN <token>", client.login("alice", "alice-pw", "pg").get(0));
		assertEquals("[RESULT_SET n:4, ROW 1]", client.execute("SELECT 1 AS n").toString());
		client.logout();
		// After the delete, a read of the same path answers 404.
		assertEquals(204, alice("DELETE", pg, null).statusCode());
		assertEquals(404, alice("GET", pg, null).statusCode());
	}

	@Test
	void aGroupHoldsItsMembers() throws Exception {
		String pg = dataSource("g-pg", 1);
		String maria = dataSource("g-maria", 2);
		// A store-3 data source is a group and needs no URL.
		String group = "/datasources/" + id(alice("POST", "/datasources", "{\"name\":\"g\",\"dataStore\":3}"));
		String members = "{\"members\":[" + pg.substring(13) + "," + maria.substring(13) + "]}";
		// The POST answers the whole member list, with both members in the order they were sent.
		assertAnswer(200, "\"name\":\"g-pg\",\"dataStore\":1},{\"id\":" + maria.substring(13) + ",\"name\":\"g-maria\"", alice("POST", group + "/members", members));
		// Removes one member. The PUT below sends the same list and restores it, so PUT replaces
		// the list.
		assertEquals(204, alice("DELETE", group + "/members/" + maria.substring(13), null).statusCode());
		assertFalse(alice("GET", group + "/members", null).body().contains("g-maria"));
		assertAnswer(200, "g-maria", alice("PUT", group + "/members", members));
		// A group cannot be its own member, and the message names the group's id.
		assertAnswer(400, "Invalid value for members: " + group.substring(13), alice("POST", group + "/members", "{\"members\":[" + group.substring(13) + "]}"));
		// Asking for the members of a plain data source is refused with 400.
		assertAnswer(400, "is not a group", alice("GET", pg + "/members", null));
	}

	@Test
	void theModelIsCreatedInTheBackgroundAndExported() throws Exception {
		String pg = dataSource("m-pg", 1);
		assertAnswer(200, "{\"status\":\"none\"}", alice("GET", pg + "/model/creation", null));
		// The POST only starts the creation and answers "creating" with 201.
		assertAnswer(201, "{\"status\":\"creating\"}", alice("POST", pg + "/model/creation", ""));
		// Polls every 100 ms for at most 20 s while the status is still "creating". If the time
		// runs out, the assertion below fails, because it expects "ready".
		long end = System.currentTimeMillis() + 20000;
		while (alice("GET", pg + "/model/creation", null).body().contains("creating") && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertAnswer(200, "{\"status\":\"ready\"}", alice("GET", pg + "/model/creation", null));
		HttpResponse<String> model = alice("GET", pg + "/model/export", null);
		assertEquals("{\"odata_mapping_v3\":{\"schemas\":[{\"name\":\"public\"}]}}", model.body());
		// The export is sent as an attachment named after the data source, here "m-pg.json".
		assertEquals("attachment; filename=\"m-pg.json\"", model.headers().firstValue("Content-Disposition").orElse(""));
		// The OData listing includes the access URI built from the request's base URL and the data
		// source name.
		assertAnswer(200, "\"name\":\"m-pg\",\"dataStore\":1,\"isGroup\":false,\"description\":\"\",\"odataVersion\":\"4\",\"odataAccessUri\":\"http://127.0.0.1:"
				+ port + "/api/odata4/m-pg\"", alice("GET", "/_datasources?isodata=true", null));
	}

	@Test
	void theDriverFileIsStoredAndExported() throws Exception {
		String maria = dataSource("d-maria", 2);
		// The file content is the Base64 of {"a":1}. Both the PUT and the GET answer exactly the
		// JSON that was sent.
		String file = "{\"driverProperty\":\"Config\",\"fileContentBase64\":\"" + Base64.getEncoder().encodeToString("{\"a\":1}".getBytes()) + "\"}";
		assertAnswer(200, file, alice("PUT", maria + "/driverfiles", file));
		assertAnswer(200, file, alice("GET", maria + "/driverfiles", null));
	}

	@Test
	void aSharedDataSourceIsListedForBoth() throws Exception {
		String pg = dataSource("s-pg", 1);
		// Shares the data source with bob, and the answer lists the user names it is shared with.
		assertAnswer(200, "{\"users\":[\"bob\"]}", alice("PUT", pg + "/permissions", "{\"users\":[\"bob\"]}"));
		assertAnswer(200, "{\"users\":[\"bob\"]}", alice("GET", pg + "/permissions", null));
		// In bob's listing the data source is flagged as shared by another user.
		assertAnswer(200, "\"name\":\"s-pg\",\"dataStore\":1,\"isGroup\":false,\"description\":\"\",\"sharedByAnotherUser\":true",
				call("GET", "/datasources", "bob:bob-pw", null));
		// admin lists alice's simple data sources, and the same data source is flagged as shared
		// with another user.
		assertAnswer(200, "\"name\":\"s-pg\",\"dataStore\":1,\"isGroup\":false,\"description\":\"\",\"sharedWithAnotherUser\":true",
				call("GET", "/_datasources?user=alice&type=simple", "admin:admin", null));
	}

	@Test
	void theLogsOfADataSourceAreItsLines() throws Exception {
		String maria = dataSource("l-maria", 2);
		// The result of the test is not checked. It is run only so that a "Data source tested"
		// line appears in the logs.
		alice("POST", maria + "/test", "");
		String logs = alice("GET", maria + "/logs", null).body();
		assertTrue(logs.contains("Data source created[user=alice]") && logs.contains("Data source tested[user=alice]"), logs);
		// Every line is tagged with this data source's id, so no other data source's lines appear.
		assertTrue(logs.lines().allMatch(line -> line.contains("[dataSourceId=" + maria.substring(13) + "]")), logs);
	}

	/** Each branch of GetDataSourceRequestValidator, through the Spring listing. */
	@Test
	void theListingsFiltersAreChecked() throws Exception {
		// A case-insensitive type and an isodata of Yes are accepted, as is member on its own.
		assertAnswer(200, "{\"dataSources\":[", alice("GET", "/_datasources?type=SIMPLE&isodata=Yes", null));
		assertAnswer(200, "{\"dataSources\":[", alice("GET", "/_datasources?type=group&isodata=true", null));
		assertAnswer(200, "{\"dataSources\":[", alice("GET", "/_datasources?member=5", null));
		// Each pair holds a query and the text the error must show. member=0 fails as "0<=0",
		// member cannot be combined with type or isodata, and group with isodata false is refused.
		// "no" appears as "false", so isodata is turned into a boolean before the checks.
		String[][] refused = { { "colour=red", "colour" }, { "type=view", "view" }, { "isodata=maybe", "maybe" }, { "member=5&type=group", "5 & group" },
				{ "member=5&isodata=no", "5 & false" }, { "member=0", "0<=0" }, { "type=group&isodata=false", "group & false" } };
		for (String[] query : refused) {
			// The whole body must match exactly, code included, not just a fragment.
			assertAnswer(400, "{\"error\":{\"code\":222206910,\"message\":\"Invalid query: " + query[1] + "\"}}", alice("GET", "/_datasources?" + query[0], null));
		}
	}

	@Test
	void failuresAnswerWithTheCodesError() throws Exception {
		HttpResponse<String> anonymous = call("GET", "/datasources", null, null);
		assertAnswer(401, "\"code\":222206007", anonymous);
		assertTrue(anonymous.headers().firstValue("WWW-Authenticate").orElse("").startsWith("BASIC realm="));
		// The listing route also demands credentials and answers the same 401 code.
		assertAnswer(401, "\"code\":222206007", call("GET", "/_datasources", null, null));
		assertAnswer(400, "The field url is required.", alice("POST", "/datasources", "{\"name\":\"nourl\",\"dataStore\":1}"));
		assertAnswer(404, "Data source 999 not found.", alice("GET", "/datasources/999", null));
		assertAnswer(404, "Data source 999 not found.", alice("DELETE", "/datasources/999", null));
		assertAnswer(404, "Invalid URL: /nothing", alice("GET", "/nothing", null));
		// The test route takes only POST, so a GET answers 405 with the path relative to
		// /api/mgmt.
		assertAnswer(405, "Method GET is not allowed for /datasources/1/test.", alice("GET", "/datasources/1/test", null));
	}
}
