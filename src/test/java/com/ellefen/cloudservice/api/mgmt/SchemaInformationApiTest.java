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
 * The schema information and the OData model of alice's data sources (routes 20-28) on a
 * PostgreSQL database of the test with the schemas sales (customers, orders) and hr (employees),
 * through the application started in account-database mode.
 */
@SpringBootTest(classes = SpringBootstrapApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@DirtiesContext
class SchemaInformationApiTest {

	static final String MODEL = "{\"odata_mapping_v3\":{\"schemas\":[{\"name\":\"sales\",\"tables\":{\"customers\":{\"ODataAlias\":\"Customer\"},"
			+ "\"orders\":{\"ODataAlias\":\"Order\"}}}]}}";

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
		try (Connection c = postgres("postgres"); Statement st = c.createStatement()) {
			st.execute("CREATE DATABASE " + db.name);
		}
		try (Connection c = postgres(db.name); Statement st = c.createStatement()) {
			st.execute("CREATE SCHEMA sales; CREATE SCHEMA hr;"
					+ "CREATE TABLE sales.customers (id integer PRIMARY KEY, name varchar(80) NOT NULL);"
					+ "CREATE TABLE sales.orders (id integer PRIMARY KEY, customer_id integer REFERENCES sales.customers(id), total numeric(10,2));"
					+ "CREATE INDEX orders_total ON sales.orders (total);"
					+ "CREATE TABLE hr.employees (id integer PRIMARY KEY)");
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

	/** Through the driver itself, as AccountDatabase does. */
	static Connection postgres(String database) throws Exception {
		Properties p = new Properties();
		p.setProperty("user", "ellefen");
		p.setProperty("password", "ellefen");
		return ((Driver) Class.forName("org.postgresql.Driver").getDeclaredConstructor().newInstance()).connect("jdbc:postgresql://127.0.0.1:5432/" + database, p);
	}

	private HttpResponse<String> alice(String method, String path, String body, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/mgmt" + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
				.header("Content-Type", "application/json")
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice-pw".getBytes(StandardCharsets.UTF_8)));
		for (int i = 0; i < headers.length; i += 2) {
			request.header(headers[i], headers[i + 1]);
		}
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	private static void assertAnswer(int status, String part, HttpResponse<String> response) {
		assertEquals(status, response.statusCode(), response.body());
		assertTrue(response.body().contains(part), response.body());
	}

	/** Makes alice's data source on the test's database, with the user and password or none; gives its path. */
	private String dataSource(String name, boolean credentials) throws Exception {
		HttpResponse<String> created = alice("POST", "/datasources", "{\"name\":\"" + name + "\",\"dataStore\":1,\"url\":\"jdbc:postgresql://127.0.0.1:5432/"
				+ db.name + "\"" + (credentials ? ",\"user\":\"ellefen\",\"password\":\"ellefen\"}" : "}"));
		assertEquals(201, created.statusCode(), created.body());
		return "/datasources/" + created.body().replaceAll("^\\{\"id\":(\\d+),.*", "$1");
	}

	@Test
	void theSchemasTablesColumnsIndexesAndKeysAreRead() throws Exception {
		String pg = dataSource("schemas", true);
		assertAnswer(200, "{\"name\":\"hr\"},{\"name\":\"information_schema\"},{\"name\":\"pg_catalog\"},{\"name\":\"public\"},{\"name\":\"sales\"}",
				alice("GET", pg + "/schemas", null));
		assertAnswer(200, "{\"tables\":[{\"name\":\"customers\",\"type\":\"TABLE\"},{\"name\":\"orders\",\"type\":\"TABLE\"}]}",
				alice("GET", pg + "/schemas/sales/tables", null));
		String orders = pg + "/schemas/sales/tables/orders";
		assertAnswer(200, "{\"name\":\"total\",\"dataType\":\"numeric\",\"columnSize\":10,\"scale\":2,\"isNullable\":true,\"isAutoIncrement\":false,"
				+ "\"isGenerated\":false}", alice("GET", orders + "/columns", null));
		assertAnswer(200, "{\"indexes\":[{\"name\":\"orders_pkey\",\"unique\":true,\"columns\":[\"id\"]},{\"name\":\"orders_total\",\"unique\":false,"
				+ "\"columns\":[\"total\"]}]}", alice("GET", orders + "/indexes", null));
		assertAnswer(200, "{\"primaryKey\":{\"name\":\"orders_pkey\",\"columns\":[\"id\"]},\"foreignKeys\":[{\"name\":\"orders_customer_id_fkey\","
				+ "\"columns\":[\"customer_id\"],\"referencedSchema\":\"sales\",\"referencedTable\":\"customers\",\"referencedColumns\":[\"id\"]}]}",
				alice("GET", orders + "/keys", null));
		assertAnswer(404, "Table invoices not found in schema sales.", alice("GET", pg + "/schemas/sales/tables/invoices/keys", null));
		String bare = dataSource("bare", false);
		assertAnswer(400, "Unable to connect to data source bare", alice("GET", bare + "/schemas/hr/tables", null));
		assertAnswer(200, "{\"tables\":[{\"name\":\"employees\",\"type\":\"TABLE\"}]}",
				alice("GET", bare + "/schemas/hr/tables", null, "datasourceuser", "ellefen", "datasourcepassword", "ellefen"));
	}

	@Test
	void theModelIsStoredReplacedAndDeleted() throws Exception {
		String pg = dataSource("model", true);
		assertAnswer(201, MODEL, alice("POST", pg + "/model", MODEL));
		assertAnswer(200, MODEL, alice("GET", pg + "/model", null));
		assertAnswer(200, "{\"status\":\"ready\"}", alice("GET", pg + "/model/creation", null));
		assertAnswer(200, "{\"ODataAlias\":\"SalesOrder\"}", alice("PUT", pg + "/model/tables/orders", "{\"ODataAlias\":\"SalesOrder\"}"));
		assertAnswer(200, "\"orders\":{\"ODataAlias\":\"SalesOrder\"}", alice("GET", pg + "/model/sales", null));
		assertEquals(204, alice("DELETE", pg + "/model/tables/orders", null).statusCode());
		assertAnswer(404, "Table orders is not in the OData model", alice("GET", pg + "/model/tables/orders", null));
		assertEquals(204, alice("DELETE", pg + "/model", null).statusCode());
		assertAnswer(404, "has no OData model", alice("GET", pg + "/model", null));
		assertAnswer(200, "{\"status\":\"none\"}", alice("GET", pg + "/model/creation", null));
	}

	/** SchemaMap's errors, and a table the data source does not have, answered as the API's errors; the model stays as it was. */
	@Test
	void aRefusedModelGivesItsError() throws Exception {
		String pg = dataSource("refused", true);
		alice("POST", pg + "/model", MODEL);
		String[][] refused = {
				{ "{\"odata_mapping_v4\":{\"schemas\":[]}}", "222206342", "Unknown schema map key: odata_mapping_v4" },
				{ "{\"odata_mapping_v2\":{\"singularSuffix\":\"_x\",\"schemas\":[]}}", "222206342", "Unknown schema map key: singularSuffix" },
				{ "{\"odata_mapping_v3\":{\"entityNameMode\":\"shout\",\"schemas\":[]}}", "222206342", "Unknown schema map key: shout" },
				{ "{\"odata_mapping_v3\":{\"singularSuffix\":\"a b\",\"schemas\":[]}}", "222206342", "Unknown schema map key: a b" },
				{ "{\"odata_mapping_v3\":{\"guidAsString\":true}}", "222206325", "The schema map has no schemas key." },
				{ "{\"odata_mapping_v3\":{\"timeAsString\":\"yes\",\"schemas\":[]}}", "222206324", "Unable to read the schema map: " },
				{ "{\"odata_mapping_v3\":{\"schemas\":[{\"name\":\"s\",\"tables\":{\"t\":{\"alias\":\"T\"}}}]}}", "222206324", "Unrecognized field \\\"alias\\\"" },
				{ "{\"odata_mapping_v3\":{\"schemas\":[", "222206324", "Unable to read the schema map: " },
				{ "{\"odata_mapping_v3\":{\"schemas\":[{\"name\":\"hr\",\"tables\":{\"orders\":{}}}]}}", "222206718", "Table orders not found in schema hr." } };
		for (String[] model : refused) {
			HttpResponse<String> answer = alice("POST", pg + "/model", model[0]);
			assertAnswer(400, "{\"error\":{\"code\":" + model[1] + ",\"message\":\"", answer);
			assertAnswer(400, model[2], answer);
		}
		assertAnswer(400, "Table invoices not found in schema sales.", alice("PUT", pg + "/model/tables/invoices", "{}"));
		assertAnswer(200, MODEL, alice("GET", pg + "/model", null));
	}
}
