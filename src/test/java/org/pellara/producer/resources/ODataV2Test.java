package org.pellara.producer.resources;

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
import java.sql.Driver;
import java.sql.Statement;
import java.util.Base64;
import java.util.Properties;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.annotation.DirtiesContext;

/**
 * The OData v2 service (/api/odata) of alice's data source pg, a PostgreSQL database of the test,
 * through the application started in account-database mode; alice's role grants permission 7.
 */
@SpringBootTest(classes = SpringBootstrapApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@DirtiesContext
class ODataV2Test {

	@TempDir
	static Path root;

	static AccountDatabase db;

	@LocalServerPort
	int port;

	@BeforeAll
	static void databases() throws Exception {
		db = new AccountDatabase(root);
		db.useAsCatalinaHome();
		db.execute("INSERT INTO Users (Id, TenantId, Name, Password) VALUES (2, 1, 'alice', '" + PluginAuth.hash("alice-pw") + "')");
		db.execute("INSERT INTO Role (Id, TenantId, Name) VALUES (2, 1, 'OData users')");
		db.execute("INSERT INTO RolePermission (RoleId, PermissionId) VALUES (2, 7)");
		db.execute("INSERT INTO UserRole (UserId, RoleId) VALUES (2, 2)");
		try (Connection c = postgres("postgres"); Statement st = c.createStatement()) {
			st.execute("CREATE DATABASE " + db.name);
		}
		try (Connection c = postgres(db.name); Statement st = c.createStatement()) {
			st.execute("CREATE TABLE orders (id integer PRIMARY KEY, item varchar(60), price numeric(10,2), shipped date);"
					+ "INSERT INTO orders VALUES (1, 'pen', 2.50, NULL), (2, 'desk', 120.00, '2024-03-01')");
		}
	}

	@AfterAll
	static void drop() throws Exception {
		System.clearProperty("catalina.home");
		System.clearProperty("catalina.base");
		try (Connection c = postgres("postgres"); Statement st = c.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS " + db.name + " WITH (FORCE)");
		}
		db.close();
	}

	static Connection postgres(String database) throws Exception {
		Properties p = new Properties();
		p.setProperty("user", "ellefen");
		p.setProperty("password", "ellefen");
		return ((Driver) Class.forName("org.postgresql.Driver").getDeclaredConstructor().newInstance()).connect("jdbc:postgresql://127.0.0.1:5432/" + database, p);
	}

	private HttpResponse<String> call(String method, String path, String body) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
				.header("Content-Type", "application/json")
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice-pw".getBytes(StandardCharsets.UTF_8)))
				.build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	private static void assertAnswer(String part, HttpResponse<String> response) {
		assertEquals(200, response.statusCode(), response.body());
		assertTrue(response.body().contains(part), response.body());
	}

	@Test
	void theServiceDocumentAndAnEntityAreRead() throws Exception {
		assertEquals(201, call("POST", "/api/mgmt/datasources", "{\"name\":\"pg\",\"dataStore\":1,\"url\":\"jdbc:postgresql://127.0.0.1:5432/"
				+ db.name + "\",\"user\":\"ellefen\",\"password\":\"ellefen\"}").statusCode());
		assertAnswer("xml:base=\"http://localhost:" + port + "/api/odata/pg/\"", call("GET", "/api/odata/pg", null));
		assertAnswer("<collection href=\"orders\">", call("GET", "/api/odata/pg", null));
		assertAnswer("\"EntitySets\" : [\n\"orders\"\n]", call("GET", "/api/odata/pg?$format=json", null));
		assertAnswer("\"id\" : 1, \"item\" : \"pen\", \"price\" : \"2.50\", \"shipped\" : null", call("GET", "/api/odata/pg/orders(1)?$format=json", null));
	}
}
