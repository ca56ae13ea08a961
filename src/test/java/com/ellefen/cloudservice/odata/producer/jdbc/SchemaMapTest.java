/*
 * Checks that the older schema map refuses bad maps in both of its forms, called directly with no
 * server. Each case must throw an ODataProducerException with status 400 and the expected code.
 * assertAll runs every case and reports every failure together.
 */
package com.ellefen.cloudservice.odata.producer.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import org.junit.jupiter.api.Test;
import org.odata4j.exceptions.ODataProducerException;

/**
 * The errors of the older schema map (odata.producer.jdbc.SchemaMap) in its two forms, read
 * outside a server (where the first form is read too): each a 400 with the service's code.
 */
class SchemaMapTest {

	/**
	 * The map is passed as the failure message so a failing case can be told apart.
	 */
	private static void assertError(String code, String map) {
		ODataProducerException e = assertThrows(ODataProducerException.class, () -> new SchemaMap().init(new StringReader(map)), map);
		assertEquals(400, e.getHttpStatus().getStatusCode(), map);
		assertEquals(code, e.getOError().getCode(), map);
	}

	@Test
	void badMapsAreRefused() {
		// The trailing comma in the third v2 case makes it a table map that cannot be read.
		assertAll(
				// v2: an unknown key, no schemas, a table map that is no JSON object
				() -> assertError("222206342", "{\"odata_mapping_v2\": {\"schemas\": [], \"extra\": 1}}"),
				() -> assertError("222206325", "{\"odata_mapping_v2\": {}}"),
				() -> assertError("222206324", "{\"odata_mapping_v2\": {\"schemas\": [{\"tables\": {\"orders\": {\"ODataAlias\": \"Order\",}}}]}}"),
				// v1: an unknown key, a table list that is no array, a table mapping without name
				() -> assertError("222206342", "{\"schemaName\": \"s\", \"tables\": []}"),
				() -> assertError("222206323", "{\"includedTables\": \"orders\"}"),
				() -> assertError("222206325", "{\"tableMapping\": [{\"entityName\": \"Order\"}]}"),
				// JSON that cannot be read
				() -> assertError("222206323", "{\"odata_mapping_v2\" {"));
	}
}
