package com.ellefen.cloudservice.data;

import static org.junit.jupiter.api.Assertions.*;

import com.ellefen.cloudservice.AccountDatabase;
import com.ellefen.cloudservice.spring.SpringBootstrapApplication;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.annotation.DirtiesContext;

/**
 * The data service of the application started in account-database mode, as the administrator.
 */
@SpringBootTest(classes = SpringBootstrapApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@DirtiesContext
class DataServletTest {

	@TempDir
	static Path root;

	@TempDir
	Path dir;

	static AccountDatabase db;

	@LocalServerPort
	int port;

	@BeforeAll
	static void database() throws Exception {
		db = new AccountDatabase(root);
		db.useAsCatalinaHome();
	}

	@AfterAll
	static void drop() throws Exception {
		System.clearProperty("catalina.home");
		System.clearProperty("catalina.base");
		db.close();
	}

	private HttpResponse<String> call(String method, String path, String user, String body) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
				.header("Content-Type", "application/octet-stream");
		if (user != null) {
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
		}
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	private HttpResponse<String> admin(String method, String path, String body) throws Exception {
		return call(method, path, "admin:admin", body);
	}

	private static void assertAnswer(int status, String body, HttpResponse<String> response) {
		assertEquals(status, response.statusCode(), response.body());
		assertEquals(body, response.body());
	}

	@Test
	void httpMakesTheDescribedRequest() throws Exception {
		HttpServer target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		target.createContext("/", exchange -> {
			byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Authorization") + " "
					+ exchange.getRequestHeaders().getFirst("X-A") + " " + new String(exchange.getRequestBody().readAllBytes())).getBytes();
			exchange.getResponseHeaders().add("X-Target", "yes");
			exchange.sendResponseHeaders(201, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		target.start();
		try {
			String url = "http://127.0.0.1:" + target.getAddress().getPort() + "/x";
			HttpResponse<String> post = admin("POST", "/http", "{\"method\":1,\"url\":\"" + url + "\",\"authType\":\"Basic\",\"authUser\":\"bob\","
					+ "\"authPassword\":\"pw\",\"headers\":[{\"name\":\"X-A\",\"value\":\"1\"}],\"payload\":{\"a\":2}}");
			assertAnswer(201, "POST Basic Ym9iOnB3 1 {\"a\":2}", post);
			assertEquals("yes", post.headers().firstValue("X-Target").orElse(null));
			assertAnswer(201, "GET null null ", admin("GET", "/http?method=3&url=" + url, null));
		} finally {
			target.stop(0);
		}
	}

	@Test
	void fileListsAFolderAndReadsAFile() throws Exception {
		Files.createDirectory(dir.resolve("sub"));
		Files.writeString(dir.resolve("a.csv"), "1,2");
		Files.writeString(dir.resolve("b.txt"), "text");
		assertAnswer(200, "{\"files\":[{\"name\":\"a.csv\",\"isDirectory\":false},{\"name\":\"sub\",\"isDirectory\":true}]}",
				admin("POST", "/file", "{\"baseDir\":\"" + dir + "\",\"listFiles\":true,\"filenameFilter\":\"*.csv\",\"allowSubDir\":true}"));
		assertAnswer(200, "text", admin("GET", "/file?baseDir=" + dir + "&path=b.txt", null));
	}

	@Test
	void opcListsTheLoadedDataStoreProfiles() throws Exception {
		assertAnswer(200, "{\"profiles\":[\"PostgreSQL\",\"MariaDB\",\"Group\"]}", admin("POST", "/opc", "{}"));
		assertAnswer(200, "{\"profiles\":[\"MariaDB\"]}", admin("POST", "/opc", "{\"driverClass\":\"org.mariadb.jdbc.Driver\"}"));
	}

	@Test
	void putWritesAndDeleteRemovesAFile() throws Exception {
		String file = "/file?baseDir=" + dir + "&path=new.txt";
		assertEquals(204, admin("PUT", file, "written").statusCode());
		assertEquals("written", Files.readString(dir.resolve("new.txt")));
		assertEquals(204, admin("DELETE", file, null).statusCode());
		assertFalse(Files.exists(dir.resolve("new.txt")));
	}

	@Test
	void refusals() throws Exception {
		assertEquals(401, call("POST", "/opc", null, "{}").statusCode());
		assertAnswer(400, "{\"error\":{\"code\":222208803,\"message\":\"Invalid URL: /opc\"}}", admin("GET", "/opc", null));
		HttpResponse<String> missing = admin("DELETE", "/file?baseDir=" + dir + "&path=none.txt", null);
		assertEquals(500, missing.statusCode());
		assertTrue(missing.body().contains("\"code\":222208805") && missing.body().contains("NoSuchFileException"), missing.body());
		HttpResponse<String> notJson = admin("POST", "/file", "nope");
		assertEquals(500, notJson.statusCode());
		assertTrue(notJson.body().contains("\"code\":222208804"), notJson.body());
		HttpResponse<String> refused = admin("POST", "/http", "{\"method\":3,\"url\":\"http://127.0.0.1:1/\"}");
		assertEquals(500, refused.statusCode());
		assertTrue(refused.body().contains("\"code\":222208806"), refused.body());
	}
}
