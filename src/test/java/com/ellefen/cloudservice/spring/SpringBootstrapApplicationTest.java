/*
 * Boots the whole Spring application on a random port, on a copy of the home folder in a temporary
 * directory, and sends one request to an unknown CloudSql path. @BeforeAll runs before the Spring
 * context is built for the test instance. The copied folder and the catalina.home property are
 * therefore in place when the application starts. @DirtiesContext drops the context after the
 * class so no other test reuses it.
 */
package com.ellefen.cloudservice.spring;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.annotation.DirtiesContext;

/**
 * The application started on a copy of the shipped home folder, as README's command starts it.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@DirtiesContext
class SpringBootstrapApplicationTest {

	@TempDir
	static Path root;

	@LocalServerPort
	int port;

	@BeforeAll
	static void home() throws IOException {
		// Copies "home" from the working directory, so anything the application writes goes to a
		// throwaway copy.
		FileUtils.copyDirectory(new File("home"), root.toFile());
		// As a system property, catalina.home stays set for the rest of the JVM.
		System.setProperty("catalina.home", root.resolve("das/server").toString());
	}

	@Test
	void cloudSqlAnswersAnUnknownPathAndTheTraceIdComesBack() throws Exception {
		// The Trace-ID header is sent so the response can be checked for echoing it back.
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/cloudservice/CloudSql/nothing"))
				.header("Trace-ID", "trace-10").build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		assertEquals(404, response.statusCode());
		// trim drops any trailing line break from the plain-text body.
		assertEquals("Invalid URL for GET", response.body().trim());
		assertEquals("trace-10", response.headers().firstValue("Trace-ID").orElse(null));
	}
}
