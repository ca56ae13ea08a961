/*
 * Exercises the configuration tool's command functions. They take their arguments as one
 * comma-separated string and report failures as returned text starting with "ToolError:" rather
 * than by throwing. The tests cover argument lists that are too short, a delete whose connection
 * fails, and password encryption with and without an AuthKey. resetKey clears the process-wide key
 * set by OnPremiseEncryption.init after each test, so no key carries over.
 */
package com.ellefen.ddcloud.opconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.opaccessor.shared.OnPremiseEncryption;
import com.ellefen.opaccessor.shared.PropertyPasswordEncryption;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConfigCommandsTest {

	@AfterEach
	void resetKey() {
		OnPremiseEncryption.init(null);
	}

	@Test
	void argumentListsWithoutTheirRequiredFieldsAreRefused() {
		// Two fields are too few for a delete, and connectFromAuthArgs refuses an empty first
		// field.
		assertTrue(ConfigCommands.deleteConnectorCommand("id,auth").startsWith("ToolError: Invalid argument list"));
		assertTrue(ConfigCommands.connectFromAuthArgs(",auth").startsWith("ToolError: Invalid argument list"));
		// three fields: a proxy host without its port
		assertTrue(ConfigCommands.checkUniqueLabelFromArgs("id,auth,proxyhost").startsWith("ToolError: Invalid argument list"));
	}

	@Test
	void deleteWithCommaArgumentsReachesTheServer() throws Exception {
		int closedPort;
		// Binding a server socket and closing it at once leaves a loopback port with nothing
		// listening, so the connection attempt fails quickly.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = s.getLocalPort();
		}
		// Empty fields keep their positions: "localhost:port" is the eighth field and "device-1"
		// the ninth.
		String result = ConfigCommands.deleteConnectorCommand("id,auth,,,,,,localhost:" + closedPort + ",device-1");
		// The error names the host and port, which shows the delete parsed its arguments and got
		// as far as connecting.
		assertTrue(result.startsWith("ToolError:") && result.contains("localhost:" + closedPort), result);
	}

	@Test
	void encryptKeepsEscapedCommaAndDecryptsUnderItsAuthKey() throws Exception {
		// The first field is the AuthKey. The backslash-escaped comma does not split the password,
		// and the decrypted value keeps the backslash.
		String encrypted = ConfigCommands.encryptPassword("key-1,a\\,b");
		OnPremiseEncryption.init("key-1");
		assertEquals("a\\,b", PropertyPasswordEncryption.decrypt(encrypted));

		String base64 = Base64.getEncoder().encodeToString("pässwort".getBytes(StandardCharsets.UTF_8));
		OnPremiseEncryption.init(null);
		// With no key set, the Base64 variant decodes the UTF-8 bytes and encrypts under the
		// keyless key, so the umlaut survives.
		String keyless = ConfigCommands.encryptBase64Password(base64);
		assertEquals("pässwort", PropertyPasswordEncryption.decrypt(keyless));

		// A key field followed by a value that is not Base64 gives exactly this error text.
		assertEquals("ToolError: Illegal Base64 value, Parameter: password", ConfigCommands.encryptBase64Password("key,*not base64*"));
	}
}
