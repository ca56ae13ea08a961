/*
 * Tests the OData v4 service of alice's data source pg end to end: reading the service document,
 * metadata, queries and single entities, then writing and the filter's refusals. The data source
 * is made lazily by the first odata call, whatever test runs first, and is then shared by all. The
 * refusal test takes all of alice's connection slots for pg to get a 429 and gives them back in
 * finally. The error serializers are also called directly on an in-memory stream.
 */
package com.ellefen.cloudservice.odata.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import com.ellefen.cloudservice.ServerTest;
import com.ellefen.cloudservice.servlets.ConnectionSlot;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ServiceException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import org.apache.olingo.commons.api.ex.ODataError;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The OData v4 service of alice's data source pg, a PostgreSQL database of the test with the
 * tables customers and orders (a foreign key to customers), through the application started in
 * account-database mode; alice's role grants the OData permission 7.
 */
class JdbcServletTest extends ServerTest {

	/**
	 * The serial keys number the rows in insert order, so Ada and Bo are customers 1 and 2 and the
	 * orders are 1 to 4; the queries below rely on these ids.
	 */
	@BeforeAll
	static void databases() throws Exception {
		db.user(2, 1, "alice", "alice-pw");
		db.role(2, "OData users", 7, 2);
		createPostgresDatabase();
		executePostgres(db.name, "CREATE TABLE customers (id serial PRIMARY KEY, name varchar(80) NOT NULL);"
				+ "CREATE TABLE orders (id serial PRIMARY KEY, customer_id integer NOT NULL REFERENCES customers(id), item varchar(60), price numeric(10,2));"
				+ "INSERT INTO customers (name) VALUES ('Ada'), ('Bo');"
				+ "INSERT INTO orders (customer_id, item, price) VALUES (1, 'pen', 2.50), (1, 'desk', 120.00), (2, 'lamp', 35.90), (2, 'ink', 8.75)");
	}

	private HttpResponse<String> call(String method, String path, String user, String body) throws Exception {
		return send(method, path, body, "Content-Type", "application/json", "Authorization", user == null ? null : basic(user));
	}

	/**
	 * Static because JUnit makes a new instance for each test, so pg is created only once for the
	 * class.
	 */
	static boolean created;

	/** alice's call to the service of pg, which the first call makes through the management API. */
	private HttpResponse<String> odata(String method, String path, String body) throws Exception {
		if (!created) {
			created = true;
			assertEquals(201, call("POST", "/api/mgmt/datasources", "alice:alice-pw", "{\"name\":\"pg\",\"dataStore\":1,\"url\":\"jdbc:postgresql://127.0.0.1:5432/"
					+ db.name + "\",\"user\":\"ellefen\",\"password\":\"ellefen\"}").statusCode());
		}
		// Spaces become %20 so queries can be written readably; no other character is encoded.
		return call(method, "/api/odata4/pg" + path.replace(" ", "%20"), "alice:alice-pw", body);
	}

	@Test
	void theTablesAreRead() throws Exception {
		assertAnswer(200, "\"value\":[{\"name\":\"customers\",\"url\":\"customers\"},{\"name\":\"orders\",\"url\":\"orders\"}]", odata("GET", "/", null));
		assertAnswer(200, "<EntityType Name=\"order\"><Key><PropertyRef Name=\"id\"/></Key>", odata("GET", "/$metadata", null));
		// By price descending the order is desk 120.00, lamp 35.90, ink 8.75, pen 2.50. Skipping 1
		// and taking 2 leaves lamp (3) and ink (4), and the key id stays beside the selected item.
		assertAnswer(200, "\"value\":[{\"@odata.id\":\"orders(3)\",\"id\":3,\"item\":\"lamp\"},{\"@odata.id\":\"orders(4)\",\"id\":4,\"item\":\"ink\"}]",
				odata("GET", "/orders?$top=2&$skip=1&$orderby=price desc&$select=item", null));
		// Orders over 10 other than pen are desk (120.00) and lamp (35.90), so the count is 2.
		assertAnswer(200, "\"@odata.count\":2,\"value\":[{\"id\":2,\"customer_id\":1,\"item\":\"desk\",\"price\":120.00},{\"id\":3,",
				odata("GET", "/orders?$filter=price gt 10 and not (item eq 'pen')&$count=true", null));
		assertAnswer(200, "\"id\":1,\"name\":\"Ada\"}", odata("GET", "/customers(1)", null));
	}

	@Test
	void anEntityIsCreatedUpdatedAndDeleted() throws Exception {
		HttpResponse<String> created = odata("POST", "/orders", "{\"customer_id\":2,\"item\":\"stool\",\"price\":19.99}");
		assertAnswer(201, "\"customer_id\":2,\"item\":\"stool\",\"price\":19.99}", created);
		// Takes the digits after "id": from the created body; @odata.id has a quoted value, so it
		// does not match.
		String entity = "/orders(" + created.body().replaceAll(".*\"id\":(\\d+),.*", "$1") + ")";
		assertEquals(204, odata("PATCH", entity, "{\"price\":17.50}").statusCode());
		assertAnswer(200, "\"item\":\"stool\",\"price\":17.50}", odata("GET", entity, null));
		assertEquals(204, odata("DELETE", entity, null).statusCode());
		assertAnswer(404, "No entity has this key.", odata("GET", entity, null));
		// Customer 9 does not exist, and the database's foreign key message comes back as a 400.
		assertAnswer(400, "violates foreign key constraint", odata("POST", "/orders", "{\"customer_id\":9,\"item\":\"rug\"}"));
	}

	/** The filter's refusals (401 as JSON or XML, 429 while alice's slots are taken) and the OData errors. */
	@Test
	void refusalsAndErrorsAreAnswered() throws Exception {
		// With $format=json the refusal is JSON; without it, as in the call after, it is XML.
		HttpResponse<String> json = call("GET", "/api/odata4/pg/orders?$format=json", null, null);
		assertAnswer(401, "{\"error\":{\"code\":222206007,\"message\":\"Authentication failed.\"}}", json);
		assertEquals(1, json.headers().allValues("WWW-Authenticate").size());
		assertAnswer(401, "<code>222206007</code>", call("GET", "/api/odata4/pg/orders", "alice:wrong", null));
		// Makes sure pg exists before its slot is acquired.
		odata("GET", "/", null);
		Environment env = Environment.getInstance();
		// Taking every permit leaves none for the next request, which must then be refused with
		// 429.
		ConnectionSlot slot = env.getDataSourceManagerNotifier().acquire("alice", "pg");
		int permits = env.getODataSettings().getMaxSemaphorePermits();
		try {
			// a request answered may not have left its slot yet
			for (int i = 0, tries = 0; i < permits; tries++) {
				try {
					slot.enter();
					i++;
				} catch (ServiceException e) {
					assertTrue(tries < 100, "a slot stays taken");
					Thread.sleep(50);
				}
			}
			assertAnswer(429, "\"code\":222208832", odata("GET", "/orders?$format=json", null));
		} finally {
			// Every permit taken is given back even when an assertion fails, so later requests are
			// not refused.
			for (int i = 0; i < permits; i++) {
				slot.leave();
			}
			Environment.release();
		}
		assertEquals(200, odata("GET", "/orders", null).statusCode());
		assertAnswer(404, "{\"error\":{\"code\":222206001,\"message\":\"User alice has no access to data source nopg.\"}}",
				call("GET", "/api/odata4/nopg/?$format=json", "alice:alice-pw", null));
		assertAnswer(404, "Cannot find EntitySet, Singleton, ActionImport or FunctionImport with name 'invoices'.", odata("GET", "/invoices", null));
		assertAnswer(400, "The property 'cost', used in a query expression, is not defined", odata("GET", "/orders?$filter=cost gt 10", null));

		// The < shows the escaping: kept as it is in JSON, written as &lt; in XML.
		ODataError error = new ODataError().setCode("222206011").setMessage("a < b");
		assertEquals("{\"error\":{\"code\":\"222206011\",\"message\":\"a < b\"}}", serialized(error, true));
		assertTrue(serialized(error, false).endsWith("<code>222206011</code><message>a &lt; b</message></error>"), serialized(error, false));
	}

	/**
	 * Writes the error into a ServletOutputStream that only collects bytes in memory: it is always
	 * ready and ignores the listener. The bytes are read back as UTF-8.
	 */
	private static String serialized(ODataError error, boolean json) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ServletOutputStream out = new ServletOutputStream() {
			@Override
			public void write(int b) {
				bytes.write(b);
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setWriteListener(WriteListener listener) {
			}
		};
		if (json) {
			JdbcServlet.serializeErrorAsJson(error, out);
		} else {
			JdbcServlet.serializeErrorAsXml(error, out);
		}
		return bytes.toString(StandardCharsets.UTF_8);
	}
}
