/*
 * Drives the admin API over HTTP and checks create, read, change and delete of users, roles,
 * tenants, authentication services and CORS domains, plus a data source's logging level. It also
 * checks the tenant-administrator permission check and the error answers. call prefixes /api/admin
 * and adds Basic credentials; admin fixes those to admin:admin. Each test makes its own rows,
 * takes their ids from the create answer with id, and mostly deletes them again. Expected bodies
 * are matched as fragments of the JSON answer.
 */
package com.ellefen.cloudservice.api.admin;

import static org.junit.jupiter.api.Assertions.*;

import com.ellefen.cloudservice.ServerTest;
import java.net.http.HttpResponse;
import org.junit.jupiter.api.Test;

/**
 * The admin API of the application started in account-database mode, as the administrator of
 * the schema script (admin/admin) and as users the tests make.
 */
class AdminApiTest extends ServerTest {

	/**
	 * user is "name:password". A null user passes null as the header value, which is the anonymous
	 * case that failuresAnswerWithTheCodesError expects to get 401.
	 */
	private HttpResponse<String> call(String method, String path, String user, String body) throws Exception {
		return send(method, "/api/admin" + path, body, "Authorization", user == null ? null : basic(user));
	}

	private HttpResponse<String> admin(String method, String path, String body) throws Exception {
		return call(method, path, "admin:admin", body);
	}

	@Test
	void usersAreMadeReadChangedAndDeleted() throws Exception {
		// No tenant is given in the body, and the answer shows tenantId 1, the tenant of the
		// calling admin.
		HttpResponse<String> created = admin("POST", "/users", "{\"userName\":\"ann\",\"password\":\"a1\",\"roles\":[1]}");
		assertAnswer(201, "\"userName\":\"ann\",\"tenantId\":1,\"roles\":[1]", created);
		String user = "/users/" + id(created);
		// Only userName is sent, and the answer carries the new name.
		assertAnswer(200, "\"userName\":\"anna\"", admin("PUT", user, "{\"userName\":\"anna\"}"));
		assertAnswer(200, "\"tenantName\":\"System\"", admin("GET", user + "?details=true", null));
		// 204 with no body. The next call logs in with the new password a2 to prove the change
		// took effect.
		assertEquals(204, admin("PUT", user + "/password", "{\"password\":\"a2\"}").statusCode());
		assertAnswer(200, "\"userName\":\"anna\"", call("GET", "/users", "anna:a2", null));
		// The answer reports both flags, so disabling leaves locked false.
		assertAnswer(200, "{\"disabled\":true,\"locked\":false}", admin("PUT", user + "/status", "{\"disabled\":true}"));
		// Once disabled, the user's own Basic login is refused with 401 and that code.
		assertAnswer(401, "222206050", call("GET", "/users", "anna:a2", null));
		assertEquals(204, admin("DELETE", user, null).statusCode());
		// After the delete, the 404 message names the same id that the create answer returned.
		assertAnswer(404, "User " + id(created) + " not found.", admin("GET", user, null));
	}

	@Test
	void rolesGrantPermissionsOfThePermissionTable() throws Exception {
		// Permission 21 is the TenantAdministrator row of the permission table that the roles
		// below refer to.
		assertAnswer(200, "{\"id\":21,\"name\":\"TenantAdministrator\"", admin("GET", "/permissions/21", null));
		HttpResponse<String> created = admin("POST", "/roles", "{\"name\":\"Auditors\",\"permissions\":[21]}");
		assertAnswer(201, "\"name\":\"Auditors\",\"tenantId\":1,\"permissions\":[21]", created);
		String role = "/roles/" + id(created);
		// A permission id outside the table is rejected with 400, and the message names the value.
		assertAnswer(400, "Invalid value for permissions: 8", admin("PUT", role, "{\"permissions\":[8]}"));
		assertAnswer(200, "\"description\":\"Read only\"", admin("PUT", role, "{\"description\":\"Read only\"}"));
		assertEquals(204, admin("DELETE", role, null).statusCode());
		assertAnswer(404, "Role " + id(created) + " not found.", admin("GET", role, null));
	}

	@Test
	void tenantsAreMadeChangedAndDeleted() throws Exception {
		HttpResponse<String> created = admin("POST", "/tenants", "{\"name\":\"Initech\"}");
		assertAnswer(201, "\"name\":\"Initech\"", created);
		String tenant = "/tenants/" + id(created);
		assertAnswer(200, "\"description\":\"Printers\"", admin("PUT", tenant, "{\"description\":\"Printers\"}"));
		// Tenant 1 still has users (at least admin), so it cannot be deleted. The new tenant has
		// none and can be.
		assertAnswer(400, "still has users", admin("DELETE", "/tenants/1", null));
		assertEquals(204, admin("DELETE", tenant, null).statusCode());
		assertAnswer(404, "Tenant " + id(created) + " not found.", admin("GET", tenant, null));
	}

	@Test
	void authenticationServicesOfATypeAreMadeAndDeleted() throws Exception {
		// Type 2 is the Java type, and its definition takes a className, as the create below
		// sends.
		assertAnswer(200, "{\"id\":2,\"name\":\"Java\"", admin("GET", "/auth/types", null));
		HttpResponse<String> created = admin("POST", "/auth/services",
				"{\"name\":\"Plugin\",\"authTypeId\":2,\"authDefinition\":{\"className\":\"a.B\"}}");
		assertAnswer(201, "\"authDefinition\":{\"className\":\"a.B\"}", created);
		String service = "/auth/services/" + id(created);
		assertAnswer(200, "\"tenantName\":\"System\"", admin("GET", service + "?details=true", null));
		assertEquals(204, admin("DELETE", service, null).statusCode());
		assertEquals(404, admin("GET", service, null).statusCode());
		// For type 4 the assertionConsumerServicePath must be a URL, so "no url" makes the create
		// fail with 400.
		assertAnswer(400, "must be a URL like", admin("POST", "/auth/services", "{\"name\":\"idp\",\"authTypeId\":4,\"authDefinition\":"
				+ "{\"assertingPartySSOUrl\":\"https://idp\",\"assertingPartyEntityId\":\"idp\",\"assertingPartyCertLoc\":\"c.pem\",\"assertionConsumerServicePath\":\"no url\"}}"));
	}

	@Test
	void corsDomainsAreListedAndDeleted() throws Exception {
		HttpResponse<String> created = admin("POST", "/system/cors/whitelist", "{\"whitelist\":[{\"domain\":\"https://a.example\"}]}");
		// The answer includes the field that was not sent as null, and records the caller's name
		// in lastModifiedBy.
		assertAnswer(201, "\"domain\":\"https://a.example\",\"description\":null,\"lastModifiedBy\":\"admin\"", created);
		String domain = "/system/cors/whitelist/" + id(created);
		assertAnswer(200, "https://a.example", admin("GET", "/system/cors/whitelist", null));
		assertEquals(204, admin("DELETE", domain, null).statusCode());
		assertFalse(admin("GET", "/system/cors/whitelist", null).body().contains("https://a.example"));
		// Deleting an id that was never made answers 404, not 204.
		assertAnswer(404, "White list entry 99 not found.", admin("DELETE", "/system/cors/whitelist/99", null));
	}

	@Test
	void aUsersDataSourceLogsAtTheLevelSet() throws Exception {
		// User 80 owns no data source. It is used at the end to ask for data source 41 under the
		// wrong user.
		db.user(80, 1, "other", null);
		db.execute("INSERT INTO DataSource (Id, UserId, DataStoreId, Name, URL) VALUES (41, 1, 1, 'pg', 'jdbc:postgresql://127.0.0.1/x')");
		assertAnswer(200, "{\"id\":41,\"name\":\"pg\"", admin("GET", "/users/1/datasources", null));
		String logging = "/users/1/datasources/41/logging";
		// The lower-case level "fine" and privacy "AllowSql" are normalised and answered as FINE
		// and AllowSQL.
		assertAnswer(200, "{\"dasLogLevel\":\"FINE\",\"privacyLevel\":\"AllowSQL\"",
				admin("PUT", logging, "{\"dasLogLevel\":\"fine\",\"privacyLevel\":\"AllowSql\",\"driverLogConfig\":[]}"));
		assertAnswer(200, "{\"dasLogLevel\":\"FINE\",\"privacyLevel\":\"AllowSQL\"", admin("GET", logging, null));
		// Data source 41 belongs to user 1, so under user 80 it is not found.
		assertAnswer(404, "Data source 41 of user 80 not found.", admin("GET", "/users/80/datasources/41/logging", null));
	}

	/**
	 * A tenant administrator (permission 21) of tenant 70: the check passes its own permission and
	 * its tenant's users, and refuses a missing permission, another tenant's user and tenant, and
	 * a method the route does not take.
	 */
	@Test
	void thePermissionCheckWantsThePermissionAndTheTenant() throws Exception {
		// The setup makes ta hold permission 21 through role 70 and also be a TenantAdmin of
		// tenant 70. The user plain in the same tenant has neither.
		db.execute("INSERT INTO Tenant (Id, Name) VALUES (70, 'Seventy')");
		db.user(71, 70, "ta", "ta");
		db.user(72, 70, "plain", "plain");
		db.execute("INSERT INTO Role (Id, TenantId, Name) VALUES (70, 70, 'TA')");
		db.execute("INSERT INTO RolePermission (RoleId, PermissionId) VALUES (70, 21)");
		db.execute("INSERT INTO UserRole (UserId, RoleId) VALUES (71, 70)");
		db.execute("INSERT INTO TenantAdmin (UserId, TenantId) VALUES (71, 70)");
		// The listing is limited to tenant 70 and starts with ta (71), followed by plain (72).
		assertAnswer(200, "{\"users\":[{\"id\":71,\"userName\":\"ta\",\"tenantId\":70},{\"id\":72,", call("GET", "/users", "ta:ta", null));
		assertAnswer(200, "\"userName\":\"plain\"", call("GET", "/users/72", "ta:ta", null));
		assertAnswer(400, "\"code\":222208103", call("GET", "/users", "plain:plain", null));
		// Permission 21 does not cover making tenants, so the POST is refused with the permission
		// code.
		assertAnswer(400, "\"code\":222208103", call("POST", "/tenants", "ta:ta", "{\"name\":\"Mine\"}"));
		// A user of another tenant answers 404 rather than the permission code.
		assertAnswer(404, "User 1 not found.", call("GET", "/users/1", "ta:ta", null));
		assertAnswer(400, "\"code\":222208103", call("GET", "/tenants/1", "ta:ta", null));
		// The 405 is given for the route's method, with the path relative to /api/admin.
		assertAnswer(405, "Method DELETE is not allowed for /permissions.", call("DELETE", "/permissions", "ta:ta", null));
	}

	@Test
	void failuresAnswerWithTheCodesError() throws Exception {
		HttpResponse<String> anonymous = call("GET", "/users", null, null);
		// An anonymous request gets 401 with that code, and the next line checks the BASIC
		// challenge header.
		assertAnswer(401, "\"code\":222206007", anonymous);
		assertTrue(anonymous.headers().firstValue("WWW-Authenticate").orElse("").startsWith("BASIC realm="));
		assertAnswer(401, "\"code\":222206007", call("GET", "/users", "admin:wrong", null));
		// A path with more segments than any route answers 404, shown relative to /api/admin.
		assertAnswer(404, "Invalid URL: /users/x/y", admin("GET", "/users/x/y", null));
		assertAnswer(400, "The request body is not valid JSON.", admin("POST", "/tenants", "tenant"));
		assertAnswer(400, "The field password is required.", admin("POST", "/users", "{\"userName\":\"nopassword\"}"));
	}
}
