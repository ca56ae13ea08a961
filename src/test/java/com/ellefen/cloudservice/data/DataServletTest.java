/*
 * Drives the data service's routes as the administrator: HTTP forwarding, file listing, reading,
 * writing and deleting, and the data store profile list. A local HttpServer stands in as the
 * target of forwarded requests. A temporary folder holds the files. The last test checks the
 * answers for missing credentials, a wrong method, a missing file, a body that is not JSON and a
 * target that cannot be reached.
 */
package com.ellefen.cloudservice.data;

import static org.junit.jupiter.api.Assertions.*;

import com.ellefen.cloudservice.ServerTest;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The data service of the application started in account-database mode, as the administrator.
 */
class DataServletTest extends ServerTest {

	/**
	 * JUnit makes a fresh, empty folder for each test, so the file listings see only what that
	 * test wrote.
	 */
	@TempDir
	Path dir;

	private HttpResponse<String> call(String method, String path, String user, String body) throws Exception {
		// A null user gives a null Authorization value, and refusals uses that for its call
		// without credentials.
		return send(method, path, body, "Content-Type", "application/octet-stream", "Authorization", user == null ? null : basic(user));
	}

	private HttpResponse<String> admin(String method, String path, String body) throws Exception {
		return call(method, path, "admin:admin", body);
	}

	private static void assertBody(int status, String body, HttpResponse<String> response) {
		assertEquals(status, response.statusCode(), response.body());
		assertEquals(body, response.body());
	}

	@Test
	void httpMakesTheDescribedRequest() throws Exception {
		// Port 0 takes a free port. The target echoes the method, the Authorization and X-A
		// headers and the body, and answers 201 with X-Target, so the test sees how the request
		// was built and that status and headers pass back.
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
			// Method 1 is sent as POST, as the echo shows. The target gets a Basic header built
			// from authUser and authPassword, plus the listed header and the payload as its body.
			HttpResponse<String> post = admin("POST", "/http", "{\"method\":1,\"url\":\"" + url + "\",\"authType\":\"Basic\",\"authUser\":\"bob\","
					+ "\"authPassword\":\"pw\",\"headers\":[{\"name\":\"X-A\",\"value\":\"1\"}],\"payload\":{\"a\":2}}");
			assertBody(201, "POST Basic Ym9iOnB3 1 {\"a\":2}", post);
			assertEquals("yes", post.headers().firstValue("X-Target").orElse(null));
			// The same call given as query parameters with method 3 arrives as a GET with neither
			// header and an empty body.
			assertBody(201, "GET null null ", admin("GET", "/http?method=3&url=" + url, null));
		} finally {
			// Stopping in finally keeps the target from outliving a failed assertion.
			target.stop(0);
		}
	}

	@Test
	void fileListsAFolderAndReadsAFile() throws Exception {
		Files.createDirectory(dir.resolve("sub"));
		Files.writeString(dir.resolve("a.csv"), "1,2");
		Files.writeString(dir.resolve("b.txt"), "text");
		// The *.csv filter keeps a.csv and drops b.txt, and sub is still listed because
		// allowSubDir is set.
		assertBody(200, "{\"files\":[{\"name\":\"a.csv\",\"isDirectory\":false},{\"name\":\"sub\",\"isDirectory\":true}]}",
				admin("POST", "/file", "{\"baseDir\":\"" + dir + "\",\"listFiles\":true,\"filenameFilter\":\"*.csv\",\"allowSubDir\":true}"));
		assertBody(200, "text", admin("GET", "/file?baseDir=" + dir + "&path=b.txt", null));
	}

	@Test
	void opcListsTheLoadedDataStoreProfiles() throws Exception {
		// With no driver class every loaded profile is listed; with one, only the matching profile
		// is listed.
		assertBody(200, "{\"profiles\":[\"PostgreSQL\",\"MariaDB\",\"Group\"]}", admin("POST", "/opc", "{}"));
		assertBody(200, "{\"profiles\":[\"MariaDB\"]}", admin("POST", "/opc", "{\"driverClass\":\"org.mariadb.jdbc.Driver\"}"));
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
		// /opc takes only POST, so a GET is answered as an invalid URL.
		assertBody(400, "{\"error\":{\"code\":222208803,\"message\":\"Invalid URL: /opc\"}}", admin("GET", "/opc", null));
		HttpResponse<String> missing = admin("DELETE", "/file?baseDir=" + dir + "&path=none.txt", null);
		// The failure of the delete comes back as a 500 whose body names its exception.
		assertEquals(500, missing.statusCode());
		assertTrue(missing.body().contains("\"code\":222208805") && missing.body().contains("NoSuchFileException"), missing.body());
		HttpResponse<String> notJson = admin("POST", "/file", "nope");
		assertEquals(500, notJson.statusCode());
		assertTrue(notJson.body().contains("\"code\":222208804"), notJson.body());
		// A target on port 1 that cannot be reached gives a 500 with its own code.
		HttpResponse<String> refused = admin("POST", "/http", "{\"method\":3,\"url\":\"http://127.0.0.1:1/\"}");
		assertEquals(500, refused.statusCode());
		assertTrue(refused.body().contains("\"code\":222208806"), refused.body());
	}
}
