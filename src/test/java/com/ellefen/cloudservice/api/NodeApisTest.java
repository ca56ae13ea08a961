/*
 * Exercises the internal login-record API, the node-to-node persist API and stored swagger
 * documents against a running application. Its @BeforeAll runs after the base class has copied
 * home, so it can write a free port into the copied update.properties before the application
 * starts, and the persist calls then aim at that port. The chunk test ties both APIs together. It
 * takes a continuation from the SQL session routes and fetches that chunk as a client would. It
 * then asks the persist route for the same chunk and expects identical bytes.
 */
package com.ellefen.cloudservice.api;

import static org.junit.jupiter.api.Assertions.*;

import com.ellefen.cloudservice.CloudSqlClient;
import com.ellefen.cloudservice.ServerTest;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The internal API, the node-to-node API on the internal port and the swagger documents, through
 * the application started in account-database mode (with the home's GoogleAnalytics settings).
 */
class NodeApisTest extends ServerTest {

	static int internalPort;

	final HttpClient http = HttpClient.newHttpClient();

	@BeforeAll
	static void freeInternalPort() throws Exception {
		// Binding port 0 lets the system pick a free port, and closing the socket leaves that port
		// for the application to bind.
		try (ServerSocket free = new ServerSocket(0)) {
			internalPort = free.getLocalPort();
		}
		Path properties = root.resolve("update.properties");
		// Only the digits after the key are replaced, so the key must already be in the copied
		// file.
		Files.writeString(properties, Files.readString(properties).replaceAll("MUSTANG_INTERNAL_API_PORT=\\d+", "MUSTANG_INTERNAL_API_PORT=" + internalPort));
	}

	private HttpResponse<String> internal(String method, String path, String body, boolean signedIn) throws Exception {
		// A null Authorization value makes send leave the header out, which gives the signed-out
		// request.
		return send(method, "/api/internal" + path, body, "Content-Type", "application/json", "Authorization", signedIn ? basic("admin:admin") : null);
	}

	private HttpResponse<byte[]> persist(int onPort, String route, String token, String topic, String body) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + onPort + "/api/persist/" + route))
				.POST(HttpRequest.BodyPublishers.ofString(body)).header("Content-Type", "application/json");
		if (token != null) {
			request.header("ddcloud-das-token", token);
		}
		if (topic != null) {
			request.header("ddcloud-das-topic", topic);
		}
		return http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	private static String dasToken() throws Exception {
		// The first DasToken row; the assertion fails when the table is empty.
		String token = db.query("SELECT Token FROM DasToken");
		assertNotNull(token);
		return token;
	}

	@Test
	void internalCallersKeepLoginRecords() throws Exception {
		HttpResponse<String> created = internal("POST", "/login", "{\"user\":\"admin\",\"csid\":\"cs-1\",\"webuiid\":\"web-1\"}", true);
		assertEquals(201, created.statusCode(), created.body());
		// The PUT answers with the login records of that csid it updated, here the one just made,
		// with id 1.
		assertEquals("{\"logins\":[{\"loginId\":1,\"policies\":{\"idle\":5}}]}",
				internal("PUT", "/policies?csid=cs-1", "{\"policies\":{\"idle\":5}}", true).body());
		assertEquals("{\"logins\":[{\"loginId\":1,\"user\":\"admin\",\"csid\":\"cs-1\",\"webuiid\":\"web-1\"}]}",
				internal("GET", "/login?user=admin&webuiid=web-1", null, true).body());
		assertEquals(204, internal("DELETE", "/login?loginid=1", null, true).statusCode());
		// After the delete, the lookup answers with an error code in the body instead of the
		// record.
		assertTrue(internal("GET", "/login?loginid=1", null, true).body().contains("222207417"));
		assertEquals(401, internal("GET", "/login?loginid=1", null, false).statusCode());
	}

	@Test
	void anotherNodeFetchesAStoredChunkOnTheInternalPort() throws Exception {
		// Data source 5 points back at the account database itself, with a password encrypted so
		// the server can connect with it.
		db.execute("INSERT INTO DataSource (Id, UserId, DataStoreId, Name, URL, UserName, Password) VALUES "
				+ "(5, 1, 2, 'accounts', 'jdbc:mariadb://127.0.0.1:3306/" + db.name + "', 'ellefen', '" + encrypted("ellefen") + "')");
		CloudSqlClient client = new CloudSqlClient("http://127.0.0.1:" + port);
		// fetchLimit=2 splits the answer into chunks so that a continuation appears.
		client.options = "fetchLimit=2";
		client.login("admin", "admin", "accounts");
		// Following is turned off after login so the last line is the CONTINUATION line, whose
		// fields 1 to 3 are the execution, stream and sequence ids.
		client.follow = false;
		List<String> first = client.execute("SELECT Name FROM Permission ORDER BY Id");
		String[] chunk = first.get(first.size() - 1).split(" ");
		// The chunk is fetched raw with the session token, so its bytes can be compared with the
		// persist answer.
		HttpResponse<byte[]> continued = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/cloudservice/CloudSql/continue?exec_id="
				+ chunk[1] + "&stream_id=" + chunk[2] + "&seq_id=" + chunk[3])).header("Authorization", client.token).build(), HttpResponse.BodyHandlers.ofByteArray());
		HttpResponse<byte[]> fetched = persist(internalPort, "fetch_chunk", dasToken(), null, "{\"dataSourceId\":5,\"sessionId\":\"" + client.token
				+ "\",\"executionId\":" + chunk[1] + ",\"streamId\":" + chunk[2] + ",\"sequenceId\":" + chunk[3] + ",\"sessionTimeout\":60}");
		assertEquals(200, fetched.statusCode());
		assertArrayEquals(continued.body(), fetched.body());
	}

	@Test
	void theNodeToNodeApiRefusesOtherPortsTokensAndRoutes() throws Exception {
		String token = dasToken();
		String chunk = "{\"dataSourceId\":5,\"sessionId\":\"none\",\"executionId\":0}";
		// A valid token is refused on the public port; on the internal port, a wrong token gets
		// 403, and an unknown route or topic gets 404.
		assertEquals(403, persist(port, "fetch_chunk", token, null, chunk).statusCode());
		assertEquals(403, persist(internalPort, "fetch_chunk", "wrong", null, chunk).statusCode());
		assertEquals(404, persist(internalPort, "fetch_chunks", token, null, chunk).statusCode());
		assertEquals(404, persist(internalPort, "internal_request", token, "fetch_everything", "").statusCode());
		// With a valid token on the internal port, this body is refused as invalid with an error
		// code in the JSON.
		HttpResponse<byte[]> invalid = persist(internalPort, "fetch_chunk", token, null, chunk);
		assertEquals(400, invalid.statusCode());
		assertTrue(new String(invalid.body(), StandardCharsets.UTF_8).contains("\"code\":\"222206054\""));
	}

	@Test
	void aStoredSwaggerDocumentIsServedByItsToken() throws Exception {
		String document = "{\"openapi\":\"3.0.0\",\"paths\":{}}";
		// The content is stored gzip-compressed, and the route is expected to serve it
		// decompressed.
		ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
			out.write(document.getBytes(StandardCharsets.UTF_8));
		}
		try (Connection c = db.connect(); PreparedStatement ps = c.prepareStatement("INSERT INTO StoredContent (Token, Content) VALUES ('doc', ?)")) {
			ps.setBytes(1, gzipped.toByteArray());
			ps.executeUpdate();
		}
		assertEquals(document, send("GET", "/api/swagger/odata4?token=doc", null).body());
		assertEquals(404, send("GET", "/api/swagger/odata4?token=other", null).statusCode());
	}
}
