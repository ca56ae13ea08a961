/*
 * Checks the public API and the IP white-list filter that guards the admin API and CloudSql. The
 * server's database is seeded once for the whole class: filtering is on, and each resource type
 * allows only 127.0.0.1. Web operations carry token headers built by token, which signs a
 * timestamp and an operation name with HMAC-SHA256 under the key read from the home's
 * environment.xml. A request with an X-Forwarded-For naming another address is expected to be
 * refused. The last test changes a list through the admin API and polls until the running server
 * applies it.
 */
package com.ellefen.cloudservice.api;

import static org.junit.jupiter.api.Assertions.*;

import com.ellefen.cloudservice.CloudSqlClient;
import com.ellefen.cloudservice.ServerTest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The public API's password policy and web operations, and the IP white list filters in front of
 * CloudSql and the admin API, through the application started in account-database mode with IP
 * filtering on: the system's lists of the web UI, the admin API and the data access API let only
 * 127.0.0.1 in.
 */
class PublicApiTest extends ServerTest {

	/**
	 * Runs once before all tests, so the option, the three one-address lists, tenant 60 and its
	 * user are shared by every test in the class.
	 */
	@BeforeAll
	static void database() throws Exception {
		// Without this option row the refusals that several tests below expect would not happen,
		// since the lists only act while filtering is enabled.
		db.execute("INSERT INTO SystemConfigOption (Id, Name, Value) VALUES (1, 'ipFilteringEnabled', 'true')");
		db.execute("INSERT INTO IpWhiteList (ResourceType, StartAddress, EndAddress) VALUES "
				+ "('WEBUI', '127.0.0.1', '127.0.0.1'), ('ADMINAPI', '127.0.0.1', '127.0.0.1'), ('DATAACCESSAPI', '127.0.0.1', '127.0.0.1')");
		db.execute("INSERT INTO Tenant (Id, Name) VALUES (60, 'Sixty')");
		// The user is placed in tenant 60 so that the tenant list added in the last test applies
		// to this user but not to admin.
		db.user(61, 60, "sam", "sam-pw");
	}

	/** The token headers of the operation (null: the IP filter's), signed with the key of the home's HMacKeyManager. */
	private static String[] token(String operation) throws Exception {
		// The key is the hex text of the HMacKeyManager key attribute, and \w+ stops at the
		// closing quote. The assertTrue that follows fails the test if the file has no such
		// attribute.
		Matcher key = Pattern.compile("HMacKeyManager key=\"(\\w+)\"").matcher(Files.readString(db.home.resolve("accountdb/config/environment.xml")));
		assertTrue(key.find());
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(HexFormat.of().parseHex(key.group(1)), "HmacSHA256"));
		// Milliseconds since the epoch, as text. The same string is sent as X-DAS-Timestamp and is
		// part of what is signed, so the server can recompute the signature from the headers.
		String time = String.valueOf(System.currentTimeMillis());
		// The signed text is "<time>:<operation>", for example "<time>:checkWebUIAccess". With a
		// null operation only the time is signed, which is the form the IP filter's tenant and
		// user check takes.
		String signed = Base64.getEncoder().encodeToString(mac.doFinal((operation == null ? time : time + ":" + operation).getBytes(StandardCharsets.UTF_8)));
		// Header names and values alternate. Index 5 holds the operation, so a caller can
		// overwrite it, or overwrite indexes 4 and 5 to swap the webOperation header for another
		// one.
		return new String[] { "X-DAS-Timestamp", time, "X-DAS-Token", signed, "webOperation", operation };
	}

	@Test
	void thePasswordPolicyIsTheSystemTenants() throws Exception {
		db.execute("INSERT INTO PasswordPolicy (TenantId, MinLength, MinUpperCase, MinLowerCase, MinDigits, MinSpecial) VALUES (1, 8, 0, 0, 1, 0)");
		// The policy row belongs to tenant 1. The GET sends no credentials and no token, and still
		// gets the policy.
		assertAnswer(200, "{\"minLength\":8,\"minUpperCase\":0,\"minLowerCase\":0,\"minDigits\":1,\"minSpecial\":0}", send("GET", "/api/public/passwordpolicy", null));
	}

	@Test
	void checkWebUIAccessAnswersByTheWebUiWhiteList() throws Exception {
		assertAnswer(200, "{\"allowAccess\":true}", send("POST", "/api/public/webOperations", "{\"ipAddress\":\"127.0.0.1\"}", token("checkWebUIAccess")));
		assertAnswer(200, "{\"allowAccess\":false}", send("POST", "/api/public/webOperations", "{\"ipAddress\":\"10.0.0.5, 127.0.0.1\"}", token("checkWebUIAccess")));
	}

	@Test
	void getAuthServiceDetailsAnswersTheService() throws Exception {
		assertAnswer(200, "\"name\":\"Internal\"", send("GET", "/api/public/webOperations?authServiceName=Internal", null, token("getAuthServiceDetails")));
	}

	@Test
	void getDriverClassNameAnswersTheDataStoresDriver() throws Exception {
		// Data store 2 is the MariaDB store, so the answer is that store's driver class.
		assertAnswer(200, "{\"driverClassName\":\"org.mariadb.jdbc.Driver\"}", send("GET", "/api/public/webOperations?datastoreId=2", null, token("getDriverClassName")));
	}

	@Test
	void refusedPublicRequests() throws Exception {
		String operations = "/api/public/webOperations";
		// Only the webOperation header is sent, with no timestamp or token, and this is refused
		// with 403 before any lookup.
		assertAnswer(403, "Invalid request.", send("GET", operations + "?datastoreId=2", null, "webOperation", "getDriverClassName"));
		String[] otherOperations = token("checkWebUIAccess");
		// The token was signed for checkWebUIAccess, but the header now names getDriverClassName,
		// so the signature no longer matches the operation and the request gets 403.
		otherOperations[5] = "getDriverClassName";
		assertAnswer(403, "Invalid request.", send("GET", operations + "?datastoreId=2", null, otherOperations));
		// From here on the tokens are signed for the right operation, so each 400 comes from the
		// operation's own argument or name, not from the signature.
		assertAnswer(400, "Invalid value for authServiceName: nope", send("GET", operations + "?authServiceName=nope", null, token("getAuthServiceDetails")));
		assertAnswer(400, "Invalid value for datastoreId: 9", send("GET", operations + "?datastoreId=9", null, token("getDriverClassName")));
		assertAnswer(400, "Invalid value for webOperation: dropTables", send("GET", operations, null, token("dropTables")));
		assertAnswer(400, "Invalid value for ipAddress: not-an-ip", send("POST", operations, "{\"ipAddress\":\"not-an-ip\"}", token("checkWebUIAccess")));
		assertAnswer(404, "Invalid URL: /nothing", send("GET", "/api/public/nothing", null));
		assertAnswer(405, "Method POST is not allowed for /passwordpolicy.", send("POST", "/api/public/passwordpolicy", "{}"));
		assertAnswer(403, "Access from this address is not allowed.", send("GET", "/api/public/passwordpolicy", null, "X-Forwarded-For", "10.0.0.5"));
	}

	@Test
	void ipWhiteListFilterRefusesAnotherOriginatingAddress() throws Exception {
		// From the loopback address, admin passes the ADMINAPI list.
		assertEquals(200, send("GET", "/api/admin/users", null, "Authorization", basic("admin:admin")).statusCode());
		assertAnswer(403, "Access from this address is not allowed.", send("GET", "/api/admin/users", null, "X-Forwarded-For", "10.0.0.5", "Authorization", basic("admin:admin")));
		assertEquals(List.of("ERROR 28000 User admin has no access to data source none."), new CloudSqlClient("http://127.0.0.1:" + port).login("admin", "admin", "none"));
		// The body "x" is never read, because the filter refuses the forwarded address first.
		assertAnswer(403, "Access from this address is not allowed.", send("POST", "/cloudservice/CloudSql/login", "x", "X-Forwarded-For", "10.0.0.5"));
	}

	@Test
	void theTokenHeadersPassTheTenantAndUserCheckAndAnXForwardedForOfNoAddressIsRefused() throws Exception {
		// The token is signed with a null operation, as the filter expects. Indexes 4 and 5 are
		// then replaced with admin's Authorization, so no webOperation header is sent.
		String[] unchecked = token(null);
		unchecked[4] = "Authorization";
		unchecked[5] = basic("admin:admin");
		assertEquals(200, send("GET", "/api/admin/tenants", null, unchecked).statusCode());
		// A forwarded value that is not an address is refused rather than skipped.
		assertAnswer(403, "Access from this address is not allowed.", send("GET", "/api/public/passwordpolicy", null, "X-Forwarded-For", "unknown"));
	}

	@Test
	void ipWhiteListTenantUserFilterRefusesByTheTenantsList() throws Exception {
		// Before any tenant list exists, the user already passes the IP filter and gets the API's
		// 400 for lacking permissions, not 403.
		assertEquals(400, send("GET", "/api/admin/permissions", null, "Authorization", basic("sam:sam-pw")).statusCode());
		assertEquals(201, send("POST", "/api/admin/system/ipfiltering/whitelist",
				"{\"whitelist\":[{\"resourceType\":\"ADMINAPI\",\"tenantId\":60,\"startAddress\":\"10.0.0.0\",\"endAddress\":\"10.0.0.255\"}]}",
				"Content-Type", "application/json", "Authorization", basic("admin:admin")).statusCode());
		// the server reads the lists again when the broadcast of the change reaches it
		HttpResponse<String> sam = null;
		// Polls at most 100 times, 100 ms apart (about 10 s), until the answer is 403. The last
		// answer is kept in the variable so the assertion after the loop reports it.
		for (int i = 0; i < 100 && (sam = send("GET", "/api/admin/permissions", null, "Authorization", basic("sam:sam-pw"))).statusCode() != 403; i++) {
			Thread.sleep(100);
		}
		assertAnswer(403, "Access from this address is not allowed.", sam);
		// admin is not in tenant 60 and still gets through, so the tenant's list applies only to
		// that tenant's users.
		assertEquals(200, send("GET", "/api/admin/permissions", null, "Authorization", basic("admin:admin")).statusCode());
	}
}
