/*
 * Signs in through authentication services of three kinds, each created or changed over the admin
 * API. The sign-ins go through CloudSqlClient against the data source maria, and every external
 * user is mapped in ExternalAuthUser to one internal user. An in-memory LDAP server and a small
 * HTTP checker are started once for the class and stopped after it. The MariaDB data-source row is
 * rewritten before each test. The last test leaves HTTP aside: it calls the definition classes'
 * init directly inside a system context of the running environment and checks which JSON they
 * refuse.
 */
package com.ellefen.cloudservice.plugins.auth;

import static org.junit.jupiter.api.Assertions.*;

import com.ellefen.cloudservice.CloudSqlClient;
import com.ellefen.cloudservice.ServerTest;
import com.ellefen.cloudservice.plugins.auth.hdp.AuthDefinition;
import com.ellefen.cloudservice.plugins.auth.javaplugin.AuthDefinitionJavaPlugin;
import com.ellefen.cloudservice.plugins.auth.ldap.AuthDefinitionLDAP;
import com.ellefen.cloudservice.plugins.auth.rest.AuthDefinitionRest;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.util.JsonUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Supplier;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Sign-ins through authentication services of the application started in account-database mode:
 * each service is made through the admin API, its users map to the internal user dana (role with
 * the JDBC permission 5, owner of the MariaDB data source maria). The LDAP server (UnboundID's,
 * in memory) and the REST service run on 127.0.0.1 for the test.
 */
class AuthServiceTest extends ServerTest {

	/**
	 * The whole answer of CloudSqlClient.login for a successful sign-in and for a refused one. The
	 * lists are compared in full, not by part.
	 */
	static final List<String> SIGNED_IN = List.of("SESSION_TOKEN <token>");
	static final List<String> REFUSED = List.of("ERROR 28000 Authentication failed.");

	static InMemoryDirectoryServer ldap;
	static HttpServer rest;

	@BeforeAll
	static void servers() throws Exception {
		db.user(2, 1, "dana", null);
		db.role(2, "SQL users", 5, 2);
		// Each row maps an external name within one service to the internal user. eve is accepted
		// by the plugin but has no row, which the Java plugin test relies on.
		db.execute("INSERT INTO ExternalAuthUser (ExternalUser, AuthSource, InternalUser) VALUES "
				+ "('bob', 'java', 'dana'), ('kim', 'java', 'dana'), ('d2ctest', 'java', 'dana'), ('lee', 'ldap', 'dana'), ('rita', 'rest', 'dana')");

		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// Port 0 lets the system choose a free port. The definitions read it back through
		// getListenPort.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		ldap = new InMemoryDirectoryServer(config);
		// The base entry must exist before an entry can be added beneath it.
		ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		ldap.add("dn: uid=lee,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: lee", "cn: Lee", "sn: Lee", "userPassword: lee-pw");
		ldap.startListening();

		// 200 {"result":{"status":"OK"}} for rita's name and password with the service's key, else 401
		rest = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The handler compares the body byte for byte, so the service must send exactly this JSON,
		// in this field order, with the X-Key header and the query svc=checker.
		rest.createContext("/check", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			boolean ok = body.equals("{\"user\":\"rita\",\"password\":\"rita-pw\"}") && "svc-key".equals(exchange.getRequestHeaders().getFirst("X-Key"))
					&& "svc=checker".equals(exchange.getRequestURI().getQuery());
			byte[] answer = ("{\"result\":{\"status\":\"" + (ok ? "OK" : "DENIED") + "\"}}").getBytes(StandardCharsets.UTF_8);
			// The length is given up front, so the answer carries a Content-Length. close ends the
			// exchange.
			exchange.sendResponseHeaders(ok ? 200 : 401, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		rest.start();
	}

	@AfterAll
	static void stop() throws Exception {
		// stop(0) stops without waiting for open exchanges, and shutDown(true) also closes the
		// LDAP listener's connections.
		rest.stop(0);
		ldap.shutDown(true);
	}

	/** dana's data source, its password encrypted as the running server's key manager does. */
	@BeforeEach
	void dataSource() throws Exception {
		// REPLACE rewrites row 1 before every test. The password is encrypted by the running
		// server's own encryptor pool, so the server can decrypt it.
		db.execute("REPLACE INTO DataSource (Id, UserId, DataStoreId, Name, URL, UserName, Password) VALUES "
				+ "(1, 2, 2, 'maria', 'jdbc:mariadb://127.0.0.1:3306/" + db.name + "', 'ellefen', '" + encrypted("ellefen") + "')");
	}

	/** Makes (POST) or changes (PUT to /{id}) a service through the admin API; its id. */
	private String service(String method, String path, String name, int type, String definition) throws Exception {
		// definition is inserted as raw JSON, not as a string, so callers pass a complete JSON
		// object.
		String body = "{\"name\":\"" + name + "\",\"authTypeId\":" + type + ",\"authDefinition\":" + definition + "}";
		HttpResponse<String> response = send(method, "/api/admin/auth/services" + path, body, "Authorization", basic("admin:admin"));
		// POST answers 201 and PUT answers 200; either one is accepted.
		assertTrue(response.statusCode() == 201 || response.statusCode() == 200, response.body());
		return String.valueOf(id(response));
	}

	private List<String> login(String service, String user, String password) throws Exception {
		// A new client for each login, so no session carries over between sign-ins. authService
		// picks the service by its name.
		CloudSqlClient client = new CloudSqlClient("http://127.0.0.1:" + port);
		client.authService = service;
		return client.login(user, password, "maria");
	}

	/** The sample plugin's users; an accepted user the service does not map is refused; a change of the service takes effect. */
	@Test
	void aJavaPluginServiceSignsInTheUsersOfItsAttributes() throws Exception {
		// The prefix is left open after "attributes": so each call appends its own user map and
		// closing brace.
		String sample = "{\"className\":\"com.ellefen.cloudservice.plugins.auth.javaplugin.JavaAuthPluginSample\",\"attributes\":";
		String id = service("POST", "", "java", 2, sample + "{\"bob\":\"bob-pw\",\"eve\":\"eve-pw\"}}");
		assertEquals(SIGNED_IN, login("java", "bob", "bob-pw"));
		assertEquals(REFUSED, login("java", "bob", "wrong"));
		// A null password must be refused just like a wrong one.
		assertEquals(REFUSED, login("java", "bob", null));
		assertEquals(REFUSED, login("java", "eve", "eve-pw"));
		// The PUT replaces the whole attribute map, so bob, who is no longer listed, is refused
		// two lines later.
		service("PUT", "/" + id, "java", 2, sample + "{\"kim\":\"kim-pw\"}}");
		assertEquals(SIGNED_IN, login("java", "kim", "kim-pw"));
		assertEquals(REFUSED, login("java", "bob", "bob-pw"));
		// The replace turns the prefix into a definition with only className, for example
		// {"className":"...JavaAuthPluginSample"}. The user d2ctest is mapped, but the service
		// without attributes refuses it.
		service("PUT", "/" + id, "java", 2, sample.replace(",\"attributes\":", "}"));
		assertEquals(REFUSED, login("java", "d2ctest", "d2ctest"));
	}

	@Test
	void anLdapServiceBindsAsTheUser() throws Exception {
		// The user name is put in place of ${user} to form the bind DN, so lee binds as
		// uid=lee,dc=example,dc=com with the given password.
		service("POST", "", "ldap", 3, "{\"attributes\":{\"targetUrl\":\"ldap://127.0.0.1:" + ldap.getListenPort()
				+ "\",\"securityAuthentication\":\"simple\",\"securityPrincipal\":\"uid=${user},dc=example,dc=com\"}}");
		assertEquals(SIGNED_IN, login("ldap", "lee", "lee-pw"));
		assertEquals(REFUSED, login("ldap", "lee", "wrong"));
		// An empty password must be refused as well. In LDAP a simple bind with a DN and an empty
		// password counts as an unauthenticated bind rather than a failed one.
		assertEquals(REFUSED, login("ldap", "lee", ""));
	}

	@Test
	void aRestServiceAsksTheServiceAndADefinitionWithoutAFieldFails() throws Exception {
		// The definition is left open so that a ResponseCode can be appended or left out. PostBody
		// is escaped twice, once for Java and once for JSON, and ResponseValue holds the quoted
		// JSON string "OK".
		String definition = "{\"URL\":\"http://127.0.0.1:" + rest.getAddress().getPort() + "/check\",\"Method\":\"POST\",\"ContentType\":\"application/json\","
				+ "\"PostBody\":\"{\\\"user\\\":\\\"${user}\\\",\\\"password\\\":\\\"${password}\\\"}\",\"ServiceUser\":\"checker\",\"ServicePassword\":\"svc-key\","
				+ "\"QueryParams\":[{\"QueryParameter\":\"svc\",\"Value\":\"checker\"}],\"HTTPHeaders\":[{\"Header\":\"X-Key\",\"Value\":\"svc-key\"}],"
				+ "\"ResponsePath\":\"/result/status\",\"ResponseValue\":\"\\\"OK\\\"\"";
		service("POST", "", "rest", 6, definition + ",\"ResponseCode\":200}");
		assertEquals(SIGNED_IN, login("rest", "rita", "rita-pw"));
		assertEquals(REFUSED, login("rest", "rita", "wrong"));
		// The second service has the same definition but no ResponseCode.
		service("POST", "", "norescode", 6, definition + "}");
		assertTrue(login("norescode", "rita", "rita-pw").get(0).startsWith("ERROR HY000 Unable to process the request: java.lang.NullPointerException"));
	}

	/** Each definition's JSON that lacks a required field or has one of the wrong kind. */
	@Test
	void definitionsThatDoNotParseFailWith222206058() throws Exception {
		// getInstance is paired with release in the finally block, so the running server keeps its
		// own reference to the environment.
		Environment env = Environment.getInstance();
		ThreadLocalContext context = env.systemContext("test");
		try {
			ObjectMapper mapper = new ObjectMapper();
			String rest = "{\"ResponseCode\":200,\"ResponsePath\":\"/ok\",\"ResponseValue\":\"true\",\"URL\":\"http://127.0.0.1/${serviceuser}\","
					+ "\"ServiceUser\":\"u\",\"ServicePassword\":\"p\",\"ContentType\":\"text/plain\",\"Method\":\"GET\",\"PostBody\":\"\"";
			// kinds and definitions are paired by index: two bad definitions each for the Java
			// plugin, LDAP and REST types. For REST, one leaves out Method and one has a query
			// parameter without a Value.
			List<Supplier<AuthDefinition>> kinds = List.of(AuthDefinitionJavaPlugin::new, AuthDefinitionJavaPlugin::new, AuthDefinitionLDAP::new,
					AuthDefinitionLDAP::new, AuthDefinitionRest::new, AuthDefinitionRest::new);
			List<String> definitions = List.of("{\"attributes\":{}}", "{\"className\":\"a.B\",\"attributes\":[]}", "{\"targetUrl\":\"ldap://127.0.0.1\"}",
					"{\"attributes\":{\"otherAttributes\":\"x\"}}", rest.replace("\"Method\":\"GET\",", "") + "}",
					rest + ",\"QueryParams\":[{\"QueryParameter\":\"q\"}]}");
			for (int i = 0; i < kinds.size(); i++) {
				AuthDefinition definition = kinds.get(i).get();
				String json = definitions.get(i);
				// Each init must throw ServiceException with error code 222206058. The JSON is the
				// failure message.
				ServiceException e = assertThrows(ServiceException.class, () -> definition.init(mapper, json, context), json);
				assertEquals(222206058, e.getErrorCode(), json);
			}

			AuthDefinitionRest parsed = new AuthDefinitionRest();
			parsed.init(mapper, rest + ",\"QueryParams\":[{\"QueryParameter\":\"q\",\"Value\":\"1\"},{\"QueryParameter\":\"r\",\"Value\":\"2\"}],"
					+ "\"HTTPHeaders\":[{\"Header\":\"h\",\"Value\":\"v\"}]}", context);
			assertEquals("http://127.0.0.1/u", parsed.url);
			// toString writes the definition back as JSON with QueryParams in their given order,
			// so index 1 is the second parameter, r.
			assertEquals("r", JsonUtil.parse(parsed.toString()).at("/QueryParams/1/QueryParameter").asText());
		} finally {
			Environment.release();
		}
	}
}
