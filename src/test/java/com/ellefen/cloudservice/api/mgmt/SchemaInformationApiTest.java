/*
 * Checks the management API's schema routes and OData model routes for alice's data sources
 * against a PostgreSQL database that the test fills once. The setup makes alice and two schemas,
 * one with a foreign key and an extra index. Each test then makes its own data source through the
 * POST route, so no stored model is shared between tests. All calls go through the alice helper,
 * which adds JSON and alice's Basic credentials.
 */
package com.ellefen.cloudservice.api.mgmt;

import static org.junit.jupiter.api.Assertions.*;

import com.ellefen.cloudservice.ServerTest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The schema information and the OData model of alice's data sources (routes 20-28) on a
 * PostgreSQL database of the test with the schemas sales (customers, orders) and hr (employees),
 * through the application started in account-database mode.
 */
class SchemaInformationApiTest extends ServerTest {

	/**
	 * A valid v3 mapping that gives customers and orders of sales their aliases; it is stored as
	 * the model and must come back unchanged after the refused writes.
	 */
	static final String MODEL = "{\"odata_mapping_v3\":{\"schemas\":[{\"name\":\"sales\",\"tables\":{\"customers\":{\"ODataAlias\":\"Customer\"},"
			+ "\"orders\":{\"ODataAlias\":\"Order\"}}}]}}";

	/**
	 * Runs once for the class, so alice and the database exist before any test makes a data
	 * source. The orders_total index and the foreign key to customers are what the index and key
	 * routes later report.
	 */
	@BeforeAll
	static void databases() throws Exception {
		db.user(2, 1, "alice", "alice-pw");
		createPostgresDatabase();
		executePostgres(db.name, "CREATE SCHEMA sales; CREATE SCHEMA hr;"
				+ "CREATE TABLE sales.customers (id integer PRIMARY KEY, name varchar(80) NOT NULL);"
				+ "CREATE TABLE sales.orders (id integer PRIMARY KEY, customer_id integer REFERENCES sales.customers(id), total numeric(10,2));"
				+ "CREATE INDEX orders_total ON sales.orders (total);"
				+ "CREATE TABLE hr.employees (id integer PRIMARY KEY)");
	}

	/**
	 * Extra headers come as name/value pairs after the fixed ones; for example "datasourceuser",
	 * "ellefen" adds one header. The path is relative to /api/mgmt.
	 */
	private HttpResponse<String> alice(String method, String path, String body, String... headers) throws Exception {
		List<String> all = new ArrayList<>(List.of("Content-Type", "application/json", "Authorization", basic("alice:alice-pw")));
		all.addAll(List.of(headers));
		return send(method, "/api/mgmt" + path, body, all.toArray(new String[0]));
	}

	/** Makes alice's data source on the test's database, with the user and password or none; gives its path. */
	private String dataSource(String name, boolean credentials) throws Exception {
		// The JSON is built by hand; without credentials the object closes right after the url, so
		// the data source holds no user or password.
		HttpResponse<String> created = alice("POST", "/datasources", "{\"name\":\"" + name + "\",\"dataStore\":1,\"url\":\"jdbc:postgresql://127.0.0.1:5432/"
				+ db.name + "\"" + (credentials ? ",\"user\":\"ellefen\",\"password\":\"ellefen\"}" : "}"));
		assertEquals(201, created.statusCode(), created.body());
		return "/datasources/" + id(created);
	}

	@Test
	void theSchemasTablesColumnsIndexesAndKeysAreRead() throws Exception {
		String pg = dataSource("schemas", true);
		// All schemas are listed in name order, the system schemas of PostgreSQL included.
		assertAnswer(200, "{\"name\":\"hr\"},{\"name\":\"information_schema\"},{\"name\":\"pg_catalog\"},{\"name\":\"public\"},{\"name\":\"sales\"}",
				alice("GET", pg + "/schemas", null));
		assertAnswer(200, "{\"tables\":[{\"name\":\"customers\",\"type\":\"TABLE\"},{\"name\":\"orders\",\"type\":\"TABLE\"}]}",
				alice("GET", pg + "/schemas/sales/tables", null));
		String orders = pg + "/schemas/sales/tables/orders";
		// Only the total column is checked: numeric(10,2) gives columnSize 10 and scale 2, and it
		// is nullable since it has no NOT NULL.
		assertAnswer(200, "{\"name\":\"total\",\"dataType\":\"numeric\",\"columnSize\":10,\"scale\":2,\"isNullable\":true,\"isAutoIncrement\":false,"
				+ "\"isGenerated\":false}", alice("GET", orders + "/columns", null));
		assertAnswer(200, "{\"indexes\":[{\"name\":\"orders_pkey\",\"unique\":true,\"columns\":[\"id\"]},{\"name\":\"orders_total\",\"unique\":false,"
				+ "\"columns\":[\"total\"]}]}", alice("GET", orders + "/indexes", null));
		assertAnswer(200, "{\"primaryKey\":{\"name\":\"orders_pkey\",\"columns\":[\"id\"]},\"foreignKeys\":[{\"name\":\"orders_customer_id_fkey\","
				+ "\"columns\":[\"customer_id\"],\"referencedSchema\":\"sales\",\"referencedTable\":\"customers\",\"referencedColumns\":[\"id\"]}]}",
				alice("GET", orders + "/keys", null));
		// An unknown table is a 404 on the read routes, while a model write naming it is a 400.
		assertAnswer(404, "Table invoices not found in schema sales.", alice("GET", pg + "/schemas/sales/tables/invoices/keys", null));
		// Without stored credentials the connection fails with a 400 until the user and password
		// come as the datasourceuser and datasourcepassword headers of the request.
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
		// The creation status reads ready while a model is stored and none once it is deleted.
		assertAnswer(200, "{\"status\":\"ready\"}", alice("GET", pg + "/model/creation", null));
		// The PUT replaces one table's entry, and the schema's model then shows the new alias.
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
		// The first POST stores MODEL, and its answer is not checked.
		String pg = dataSource("refused", true);
		alice("POST", pg + "/model", MODEL);
		// Each row holds a refused body, the error code expected in the answer and a part of the
		// message.
		String[][] refused = {
				{ "{\"odata_mapping_v4\":{\"schemas\":[]}}", "222206342", "Unknown schema map key: odata_mapping_v4" },
				{ "{\"odata_mapping_v2\":{\"singularSuffix\":\"_x\",\"schemas\":[]}}", "222206342", "Unknown schema map key: singularSuffix" },
				{ "{\"odata_mapping_v3\":{\"entityNameMode\":\"shout\",\"schemas\":[]}}", "222206342", "Unknown schema map key: shout" },
				{ "{\"odata_mapping_v3\":{\"singularSuffix\":\"a b\",\"schemas\":[]}}", "222206342", "Unknown schema map key: a b" },
				{ "{\"odata_mapping_v3\":{\"guidAsString\":true}}", "222206325", "The schema map has no schemas key." },
				{ "{\"odata_mapping_v3\":{\"timeAsString\":\"yes\",\"schemas\":[]}}", "222206324", "Unable to read the schema map: " },
				{ "{\"odata_mapping_v3\":{\"schemas\":[{\"name\":\"s\",\"tables\":{\"t\":{\"alias\":\"T\"}}}]}}", "222206324", "Unrecognized field \\\"alias\\\"" },
				{ "{\"odata_mapping_v3\":{\"schemas\":[{\"name\":\"hr\",\"tables\":{\"orders\":{}}}]}}", "222206718", "Table orders not found in schema hr." } };
		for (String[] model : refused) {
			HttpResponse<String> answer = alice("POST", pg + "/model", model[0]);
			// The same answer is checked twice: once for the start of the error object with its
			// code, once for the message part.
			assertAnswer(400, "{\"error\":{\"code\":" + model[1] + ",\"message\":\"", answer);
			assertAnswer(400, model[2], answer);
		}
		assertAnswer(400, "Table invoices not found in schema sales.", alice("PUT", pg + "/model/tables/invoices", "{}"));
		// None of the refused writes changed the stored model.
		assertAnswer(200, MODEL, alice("GET", pg + "/model", null));
	}
}
