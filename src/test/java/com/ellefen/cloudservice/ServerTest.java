package com.ellefen.cloudservice;

import static org.junit.jupiter.api.Assertions.*;

import com.ellefen.cloudservice.servlets.EncryptorDecryptor;
import com.ellefen.cloudservice.servlets.Environment;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.annotation.DirtiesContext;

/**
 * Base of the tests through the application started in account-database mode: each test class
 * gets a fresh AccountDatabase (db) with a copy of home/ under root, which the class's own
 * {@code @BeforeAll} may fill or change before the application starts; and the helpers those
 * tests share for HTTP requests, answers, the PostgreSQL server of .ci/run and data source
 * passwords. The application trusts X-Forwarded-For from 127.0.0.1, as behind a proxy on this
 * machine, so that a test can name the client's address.
 */
@SpringBootTest(classes = SpringBootstrapApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
		properties = { "server.forward-headers-strategy=native", "server.tomcat.remoteip.internal-proxies=127\\\\.0\\\\.0\\\\.1" })
@DirtiesContext
public abstract class ServerTest {

	protected static final String POSTGRES = "jdbc:postgresql://127.0.0.1:5432/";

	@TempDir
	protected static Path root;

	protected static AccountDatabase db;

	/** Whether the class made the PostgreSQL database of db's name (createPostgresDatabase). */
	private static boolean postgresDatabase;

	@LocalServerPort
	protected int port;

	@BeforeAll
	protected static void startAccountDatabase() throws Exception {
		db = new AccountDatabase(root);
		db.useAsCatalinaHome();
	}

	@AfterAll
	protected static void dropAccountDatabase() throws Exception {
		if (postgresDatabase) {
			postgresDatabase = false;
			executePostgres("postgres", "DROP DATABASE IF EXISTS " + db.name + " WITH (FORCE)");
		}
		System.clearProperty("catalina.home");
		System.clearProperty("catalina.base");
		db.close();
	}

	/** The request to the application (path below its root), with the headers as name, value, ...; a header without value is left out. */
	protected HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		for (int i = 0; i < headers.length; i += 2) {
			if (headers[i + 1] != null) {
				request.header(headers[i], headers[i + 1]);
			}
		}
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** The Authorization header of "user:password". */
	protected static String basic(String credentials) {
		return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}

	protected static void assertAnswer(int status, String part, HttpResponse<String> response) {
		assertEquals(status, response.statusCode(), response.body());
		assertTrue(response.body().contains(part), response.body());
	}

	/** The value of the first field of this name in a JSON answer (a string's without its quotes). */
	protected static String field(String name, HttpResponse<String> response) {
		Matcher m = Pattern.compile("\"" + name + "\":\"?([^\",}]+)").matcher(response.body());
		assertTrue(m.find(), response.statusCode() + " " + response.body());
		return m.group(1);
	}

	/** The first id of a JSON answer. */
	protected static long id(HttpResponse<String> response) {
		return Long.parseLong(field("id", response));
	}

	/** A connection to the PostgreSQL database of this name, through the driver itself, as AccountDatabase connects. */
	protected static Connection postgres(String database) throws Exception {
		Properties p = new Properties();
		p.setProperty("user", "ellefen");
		p.setProperty("password", "ellefen");
		return ((Driver) Class.forName("org.postgresql.Driver").getDeclaredConstructor().newInstance()).connect(POSTGRES + database, p);
	}

	/** Runs the SQL on the PostgreSQL database of this name. */
	protected static void executePostgres(String database, String sql) throws Exception {
		try (Connection c = postgres(database); Statement st = c.createStatement()) {
			st.execute(sql);
		}
	}

	/** Makes the PostgreSQL database of db's name, which is dropped after the class's tests. */
	protected static void createPostgresDatabase() throws Exception {
		executePostgres("postgres", "CREATE DATABASE " + db.name);
		postgresDatabase = true;
	}

	/** The server's session timeout once the broadcast of a change reached it (within 10 s). */
	protected static int sessionTimeout(int expected) throws Exception {
		Environment environment = Environment.getInstance();
		try {
			int timeout = 0;
			for (int i = 0; i < 100 && (timeout = environment.getMeterSettings().getSessionTimeout()) != expected; i++) {
				Thread.sleep(100);
			}
			return timeout;
		} finally {
			// the server's own reference stops it when it shuts down
			Environment.release();
		}
	}

	/** The password encrypted as the running server's key manager encrypts a data source's. */
	protected static String encrypted(String password) throws Exception {
		Environment env = Environment.getInstance();
		try {
			EncryptorDecryptor encryptor = env.getEncryptorPool().take();
			try {
				return encryptor.encrypt(password, encryptor.getKeyString());
			} finally {
				env.getEncryptorPool().add(encryptor);
			}
		} finally {
			Environment.release();
		}
	}
}
