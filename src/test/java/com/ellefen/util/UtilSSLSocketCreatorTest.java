/*
 * Runs TLS connections against an echo server whose certificate names only dns:localhost. start
 * calls the JDK's keytool to make, for "server" and for "other", a PKCS12 key pair, its exported
 * certificate and a JKS trust store holding only that certificate, then serves TLS on the loopback
 * with server.p12. Each test picks the client's trust store, server.jks trusting the echo server
 * and other.jks not, and checks host name checking, switching validation off, a trust store held
 * in a UtilMemoryStore with a forced protocol and cipher suite, and TLS inside a CONNECT proxy
 * tunnel.
 */
package com.ellefen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilSSLSocketCreatorTest {

	/**
	 * One password serves keytool and both the key store and trust store settings of server and
	 * client.
	 */
	static final String PASS = "changeit";

	@TempDir
	static Path dir;

	static ServerSocket tls;

	/** A PKCS12 key store for the server (certificate for dns:localhost), and JKS trust stores. */
	@BeforeAll
	static void start() throws Exception {
		for (String name : new String[] { "server", "other" }) {
			// The EC P-256 key matches the ECDSA cipher suite forced in the memory-store test; a
			// validity of 2 days covers a test run.
			keytool("-genkeypair", "-alias", name, "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=" + name,
					"-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", store(name + ".p12"));
			keytool("-exportcert", "-alias", name, "-keystore", store(name + ".p12"), "-file", store(name + ".cer"));
			keytool("-importcert", "-noprompt", "-alias", name, "-file", store(name + ".cer"), "-storetype", "JKS",
					"-keystore", store(name + ".jks"));
		}
		Properties server = new Properties();
		server.setProperty("KEYSTORE", store("server.p12"));
		server.setProperty("KEYSTOREPASSWORD", PASS);
		// A free port on the loopback, as in LoopbackServers.listen; the echo threads run until
		// stop closes the server socket.
		tls = LoopbackServers.echo(UtilSSLSocketCreator.createSSLContext(false, server).getServerSocketFactory()
				.createServerSocket(0, 50, InetAddress.getLoopbackAddress()));
	}

	@AfterAll
	static void stop() throws Exception {
		tls.close();
	}

	static String store(String file) {
		return dir.resolve(file).toString();
	}

	static void keytool(String... args) throws Exception {
		// Runs the keytool of the JVM that runs the tests, so no PATH lookup is involved;
		// -storepass comes first and applies to every command.
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-storepass", PASS));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// The output is read fully before waitFor, so keytool cannot stall on a full pipe, and it
		// becomes the assertion message if the exit code is not 0.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
	}

	static Properties trusting(String trustStore) {
		Properties p = new Properties();
		p.setProperty("TRUSTSTORE", store(trustStore));
		p.setProperty("TRUSTSTOREPASSWORD", PASS);
		return p;
	}

	@Test
	void validatedConnectionChecksTheHostName() throws Exception {
		Properties p = trusting("server.jks");
		try (Socket s = UtilSocketCreator.getSSLSocket("localhost", tls.getLocalPort(), p)) {
			assertInstanceOf(SSLSocket.class, s);
			assertEquals("ping", UtilSocketCreatorTest.roundTrip(s, "ping"));
		}
		// The certificate names dns:localhost only.
		UtilException e = assertThrows(UtilException.class,
				() -> UtilSocketCreator.getSSLSocket("127.0.0.1", tls.getLocalPort(), p));
		assertEquals(1045, e.getReason());

		p.setProperty("HNICVERIFICATION", "false");
		// With HNICVERIFICATION false the same name mismatch is accepted and the socket opens.
		UtilSocketCreator.getSSLSocket("127.0.0.1", tls.getLocalPort(), p).close();
	}

	@Test
	void trustStoreDecidesUnlessValidationIsOff() throws Exception {
		Properties p = trusting("other.jks");
		UtilException e = assertThrows(UtilException.class,
				() -> UtilSocketCreator.getSSLSocket("localhost", tls.getLocalPort(), p));
		// other.jks does not hold the server's certificate, so the connection fails with reason
		// 1039.
		assertEquals(1039, e.getReason());

		p.setProperty("VALIDATESERVERCERTIFICATE", "false");
		try (Socket s = UtilSocketCreator.getSSLSocket("127.0.0.1", tls.getLocalPort(), p)) {
			assertEquals("ping", UtilSocketCreatorTest.roundTrip(s, "ping"));
		}
	}

	@Test
	void connectOptionsWithTheTrustStoreInTheMemoryStore() throws Exception {
		UtilMemoryStore memory = new UtilMemoryStore();
		// The trust store is named by a key in the memory store rather than a file path, and the
		// store travels inside the Properties under MEMORY_STORE_PROPERTY_NAME.
		memory.addOrReplace("mem/trust.jks", Files.readAllBytes(dir.resolve("server.jks")));
		Properties p = new Properties();
		p.setProperty("TRUSTSTORE", "mem/trust.jks");
		p.setProperty("TRUSTSTOREPASSWORD", PASS);
		p.put(UtilMemoryStore.MEMORY_STORE_PROPERTY_NAME, memory);
		p.setProperty("CRYPTOPROTOCOLVERSION", "TLSv1.2");
		p.setProperty("ENABLECIPHERSUITES", "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256");
		p.setProperty("SECURERANDOMALGORITHM", "SHA1PRNG");
		p.setProperty("MULTISUBNETFAILOVER", "true");
		try (Socket s = UtilSocketCreator.getSSLSocket("localhost", tls.getLocalPort(), p)) {
			assertEquals("TLSv1.2", ((SSLSocket) s).getSession().getProtocol());
			assertEquals("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", ((SSLSocket) s).getSession().getCipherSuite());
		}
	}

	@Test
	void tlsRunsInsideTheProxyTunnel() throws Exception {
		try (ServerSocket proxy = LoopbackServers.listen()) {
			List<String> requests = LoopbackServers.connectProxy(proxy, 200);
			Properties p = trusting("server.jks");
			p.setProperty("PROXYHOST", "127.0.0.1");
			p.setProperty("PROXYPORT", String.valueOf(proxy.getLocalPort()));
			try (Socket s = UtilSocketCreator.getSSLSocket("localhost", tls.getLocalPort(), p)) {
				assertEquals("ping", UtilSocketCreatorTest.roundTrip(s, "ping"));
			}
			// Closing the TLS socket closes the tunnel under it.
			for (int i = 0; i < 50 && requests.size() < 2; i++)
				Thread.sleep(100);
			// The tunnel was requested for the host name, not an address, at the echo server's
			// port, and the proxy saw the client's side end.
			assertEquals(List.of("CONNECT localhost:" + tls.getLocalPort() + " HTTP/1.1", "closed"), requests);
		}
	}
}
