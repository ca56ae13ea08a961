/*
 * Reads a PostgreSQL database made for the class through the OData v2 service. The tables are
 * created in the public and archive schemas before the application starts. The first data source
 * has no stored model, so its entity set takes the table's name. The second has a stored model
 * that names the archive table by its own entry.
 */
package org.pellara.producer.resources;

import static org.junit.jupiter.api.Assertions.*;

import com.ellefen.cloudservice.ServerTest;
import java.net.http.HttpResponse;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The OData v2 service (/api/odata) of alice's data source pg, a PostgreSQL database of the test,
 * through the application started in account-database mode; alice's role grants permission 7.
 */
class ODataV2Test extends ServerTest {

	@BeforeAll
	static void databases() throws Exception {
		db.user(2, 1, "alice", "alice-pw");
		db.role(2, "OData users", 7, 2);
		// The database must exist before executePostgres can connect to it. The flag it sets makes
		// the base class drop the database after the class's tests.
		createPostgresDatabase();
		// The PostgreSQL driver runs all the semicolon-separated statements of one execute.
		// archive.orders shares its unqualified name with public.orders.
		executePostgres(db.name, "CREATE TABLE orders (id integer PRIMARY KEY, item varchar(60), price numeric(10,2), shipped date);"
				+ "INSERT INTO orders VALUES (1, 'pen', 2.50, NULL), (2, 'desk', 120.00, '2024-03-01');"
				+ "CREATE SCHEMA archive; CREATE TABLE archive.orders (id integer PRIMARY KEY)");
	}

	private HttpResponse<String> call(String method, String path, String body) throws Exception {
		return send(method, path, body, "Content-Type", "application/json", "Authorization", basic("alice:alice-pw"));
	}

	@Test
	void theServiceDocumentAndAnEntityAreRead() throws Exception {
		assertEquals(201, call("POST", "/api/mgmt/datasources", "{\"name\":\"pg\",\"dataStore\":1,\"url\":\"jdbc:postgresql://127.0.0.1:5432/"
				+ db.name + "\",\"user\":\"ellefen\",\"password\":\"ellefen\"}").statusCode());
		assertAnswer(200, "xml:base=\"http://127.0.0.1:" + port + "/api/odata/pg/\"", call("GET", "/api/odata/pg", null));
		assertAnswer(200, "<collection href=\"orders\">", call("GET", "/api/odata/pg", null));
		assertAnswer(200, "<id>http://127.0.0.1:" + port + "/api/odata/pg/orders</id>", call("GET", "/api/odata/pg/orders?$top=1", null));
		// The expected text includes the exact spacing and newlines of the JSON service document.
		assertAnswer(200, "\"EntitySets\" : [\n\"orders\"\n]", call("GET", "/api/odata/pg?$format=json", null));
		// price, a numeric(10,2), maps to Edm.Decimal and comes out as the string "2.50". The null
		// shipped date comes out as null.
		assertAnswer(200, "\"id\" : 1, \"item\" : \"pen\", \"price\" : \"2.50\", \"shipped\" : null", call("GET", "/api/odata/pg/orders(1)?$format=json", null));

		// a table of the same name in a second schema of the stored model is named by its own entry
		long second = id(call("POST", "/api/mgmt/datasources", "{\"name\":\"pg2\",\"dataStore\":1,\"url\":\"jdbc:postgresql://127.0.0.1:5432/"
				+ db.name + "\",\"user\":\"ellefen\",\"password\":\"ellefen\"}"));
		// In the model the archive table is named archive.orders. EntityTypeMapper.mappedTable
		// finds its last dot, matches the prefix archive to the second schema's name, and so uses
		// the plural alias OldOrders.
		assertAnswer(201, "", call("POST", "/api/mgmt/datasources/" + second + "/model", "{\"odata_mapping_v2\":{\"schemas\":["
				+ "{\"name\":\"-\",\"tables\":{\"orders\":{}}},{\"name\":\"archive\",\"tables\":{\"orders\":{\"ODataPluralAlias\":\"OldOrders\"}}}]}}"));
		assertAnswer(200, "<EntitySet Name=\"OldOrders\"", call("GET", "/api/odata/pg2/$metadata", null));
	}
}
