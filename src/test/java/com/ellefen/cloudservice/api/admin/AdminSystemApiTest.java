/*
 * Exercises the admin API's system routes as admin:admin: limits, configuration options, system
 * resources, connector audit records, tenant password policies and IP white-list entries, and
 * their error answers. The admin helper always sends Basic admin credentials with a JSON
 * Content-Type. Several tests insert rows straight into the database with db.execute and then read
 * them back through the API. The effect of a limit on the running server is checked through
 * sessionTimeout.
 */
package com.ellefen.cloudservice.api.admin;

import static org.junit.jupiter.api.Assertions.*;

import com.ellefen.cloudservice.ServerTest;
import java.net.http.HttpResponse;
import org.junit.jupiter.api.Test;

/**
 * The admin API's limits, configuration, system resources, connector audit, password policy and
 * IP white list routes of the application started in account-database mode, as the administrator.
 */
class AdminSystemApiTest extends ServerTest {

	private HttpResponse<String> admin(String method, String path, String body) throws Exception {
		return send(method, "/api/admin" + path, body, "Authorization", basic("admin:admin"), "Content-Type", "application/json");
	}

	@Test
	void aLimitSetIsTheOneTheServerUses() throws Exception {
		// The default limits include limit 2, maxConnections with the value 10.
		assertAnswer(200, "{\"id\":2,\"name\":\"maxConnections\",\"value\":10}", admin("GET", "/limits", null));
		// The PUT sets limit 3 and answers with the new value, 120.
		assertAnswer(200, "{\"id\":3,\"name\":\"sessionTimeout\",\"value\":120}", admin("PUT", "/limits/3", "{\"value\":120}"));
		// The running server uses the value that was just set, not only the stored row.
		assertEquals(120, sessionTimeout(120));
		// POST only sets a limit that is unset, so after the PUT the limit is refused as already
		// set.
		assertAnswer(400, "Limit 3 is already set.", admin("POST", "/limits/3", "{\"value\":60}"));
		assertEquals(204, admin("DELETE", "/limits/3", null).statusCode());
		// Once the limit is deleted, the server falls back to 3600.
		assertEquals(3600, sessionTimeout(3600));
	}

	@Test
	void aConfigurationOptionIsChanged() throws Exception {
		db.execute("INSERT INTO SystemConfigOption (Id, Name, Value) VALUES (1, 'supportEmail', 'a@example.com')");
		// The body is a list of id and value pairs, and the answer lists the changed options.
		assertAnswer(200, "{\"id\":1,\"name\":\"supportEmail\",\"value\":\"b@example.com\"}",
				admin("PUT", "/system/configuration", "{\"configuration\":[{\"id\":1,\"value\":\"b@example.com\"}]}"));
		assertAnswer(200, "\"value\":\"b@example.com\"", admin("GET", "/system/configuration", null));
	}

	@Test
	void aSystemResourceIsListedAndFetched() throws Exception {
		db.execute("INSERT INTO SystemResource (Id, Name, ContentType, Data) VALUES (5, 'notes.txt', 'text/plain', 'install notes')");
		// size 13 is the length of "install notes" (7 + 1 + 5 characters).
		assertAnswer(200, "{\"id\":5,\"name\":\"notes.txt\",\"contentType\":\"text/plain\",\"size\":13}", admin("GET", "/system/resources", null));
		// The fetch answers the raw data with its stored content type, not JSON.
		HttpResponse<String> data = admin("GET", "/system/resources/5", null);
		assertEquals("install notes", data.body());
		assertEquals("text/plain", data.headers().firstValue("Content-Type").orElse(""));
	}

	@Test
	void connectorAuditRecordsAreListedByTheirFields() throws Exception {
		// The list is empty before the insert, so no other test in this class may add audit rows
		// first.
		assertAnswer(200, "{\"records\":[]}", admin("GET", "/connectoraudit", null));
		db.execute("INSERT INTO ConnectorAudit (Id, DeviceId, UserName, Status, Registered, DriverInfo, Recorded) VALUES "
				+ "(1, 'd1', 'ann', 'OK', 1, 'pg', 0), (2, 'd2', 'bob', 'failed', 0, NULL, 0)");
		// Both filters must match: only row 2 has UserName bob and Registered 0. The next line
		// checks that d1 is absent.
		HttpResponse<String> bob = admin("GET", "/connectoraudit?username=bob&registered=false", null);
		assertAnswer(200, "\"deviceId\":\"d2\"", bob);
		assertFalse(bob.body().contains("d1"), bob.body());
		// Registered 1 is answered as true, and Recorded 0 as the epoch in ISO form with
		// milliseconds.
		assertAnswer(200, "\"registered\":true,\"recorded\":\"1970-01-01T00:00:00.000Z\",\"driverInfo\":\"pg\"", admin("GET", "/connectoraudit/1", null));
	}

	@Test
	void aPasswordIsCheckedAgainstItsTenantsPolicy() throws Exception {
		db.execute("INSERT INTO Tenant (Id, Name) VALUES (60, 'Sixty')");
		db.user(61, 60, "sam", "s");
		// Only minLength and minDigits are sent, and the other minimums are answered as 0.
		assertAnswer(200, "{\"minLength\":8,\"minUpperCase\":0,\"minLowerCase\":0,\"minDigits\":1,\"minSpecial\":0}",
				admin("PUT", "/tenants/60/passwordpolicy", "{\"minLength\":8,\"minDigits\":1}"));
		// "abcdefgh" has the required 8 characters but no digit, so the message names minDigits:
		// 1. "abcdefg1" below meets both rules.
		assertAnswer(400, "The password does not meet the password policy (minDigits: 1).", admin("PUT", "/users/61/password", "{\"password\":\"abcdefgh\"}"));
		assertEquals(204, admin("PUT", "/users/61/password", "{\"password\":\"abcdefg1\"}").statusCode());
		// Tenant 1's policy is separate from tenant 60's and keeps minLength 0.
		assertAnswer(200, "\"minLength\":0", admin("GET", "/tenants/1/passwordpolicy", null));
	}

	@Test
	void anIpWhiteListEntryCountsTheVersion() throws Exception {
		HttpResponse<String> created = admin("POST", "/system/ipfiltering/whitelist",
				"{\"whitelist\":[{\"resourceType\":\"webui\",\"startAddress\":\"10.0.0.1\",\"endAddress\":\"10.0.0.9\"}]}");
		// The lower-case "webui" is stored and answered as WEBUI.
		assertAnswer(201, "\"resourceType\":\"WEBUI\",\"startAddress\":\"10.0.0.1\",\"endAddress\":\"10.0.0.9\"", created);
		String entry = "/system/ipfiltering/whitelist/" + id(created);
		// After the one POST in this test the version reads 1.
		assertAnswer(200, "{\"version\":1}", admin("GET", "/system/ipfiltering/whitelist/version", null));
		// The edit date is not the epoch, so the time of the change was recorded.
		assertFalse(admin("GET", "/system/ipfiltering/whitelist/editdate", null).body().contains("1970"));
		assertEquals(204, admin("DELETE", entry, null).statusCode());
		assertAnswer(404, "IP white list entry " + id(created) + " not found.", admin("GET", entry, null));
	}

	@Test
	void failuresAnswerWithTheCodesError() throws Exception {
		assertAnswer(404, "Limit 9 not found.", admin("GET", "/limits/9", null));
		assertAnswer(400, "Limit 1 cannot be deleted.", admin("DELETE", "/limits/1", null));
		assertAnswer(400, "Invalid value for value: -1", admin("PUT", "/limits/4", "{\"value\":-1}"));
		assertAnswer(400, "The request body is not valid JSON.", admin("PUT", "/limits/4", "four"));
		db.execute("INSERT INTO SystemConfigOption (Id, Name, Value) VALUES (2, 'banner', 'old')");
		// The batch holds a valid id 2 and an unknown id 99, and the whole batch fails with 404.
		assertAnswer(404, "Configuration option 99 not found.",
				admin("PUT", "/system/configuration", "{\"configuration\":[{\"id\":2,\"value\":\"new\"},{\"id\":99,\"value\":\"x\"}]}"));
		// Option 2 is still "old", so no change from the failed batch was kept.
		assertAnswer(200, "{\"id\":2,\"name\":\"banner\",\"value\":\"old\"}", admin("GET", "/system/configuration", null));
		assertAnswer(404, "System resource 99 not found.", admin("GET", "/system/resources/99", null));
		assertAnswer(404, "Audit record 99 not found.", admin("GET", "/connectoraudit/99", null));
		assertAnswer(400, "Invalid value for registered: maybe", admin("GET", "/connectoraudit?registered=maybe", null));
		assertAnswer(404, "Tenant 99 not found.", admin("GET", "/tenants/99/passwordpolicy", null));
		assertAnswer(400, "Invalid value for minLength: -2", admin("PUT", "/tenants/1/passwordpolicy", "{\"minLength\":-2}"));
		String whitelist = "/system/ipfiltering/whitelist";
		assertAnswer(400, "Invalid value for resourceType: FTP", admin("POST", whitelist, "{\"whitelist\":[{\"resourceType\":\"FTP\",\"startAddress\":\"10.0.0.1\"}]}"));
		// An end address below the start address is refused, and the message names the end.
		assertAnswer(400, "Invalid value for endAddress: 10.0.0.1",
				admin("POST", whitelist, "{\"whitelist\":[{\"resourceType\":\"WEBUI\",\"startAddress\":\"10.0.0.9\",\"endAddress\":\"10.0.0.1\"}]}"));
		assertAnswer(400, "Invalid value for tenantId: 99",
				admin("POST", whitelist, "{\"whitelist\":[{\"resourceType\":\"WEBUI\",\"tenantId\":99,\"startAddress\":\"10.0.0.1\"}]}"));
		assertAnswer(404, "IP white list entry 99 not found.", admin("DELETE", whitelist + "/99", null));
		// An entry path takes no POST, so the answer is 405.
		assertEquals(405, admin("POST", whitelist + "/99", "{}").statusCode());
	}
}
