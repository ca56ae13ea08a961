/*
 * Checks how OnPremiseProperties loads the connector's settings. The OP_USER and OP_PASSWORD
 * environment values override the file's credentials. Driver info from versioninfo.json goes into
 * the registration payload. A device id is made on the first load and saved to the file. A handler
 * attached around the constructor captures its log, so the test can check the settings are logged
 * without the password, and a second load must give the same device id.
 */
package com.ellefen.opaccessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Needs OP_USER=test-user and OP_PASSWORD=test-password, which the pom gives the tests. */
class OnPremisePropertiesTest {

	private static final Logger logger = Logger.getLogger("test.onpremise");

	/**
	 * Reads the file with plain Properties to see what was actually written, not what
	 * OnPremiseProperties reports.
	 */
	private static Properties load(Path file) throws Exception {
		Properties p = new Properties();
		try (FileReader r = new FileReader(file.toFile())) {
			p.load(r);
		}
		return p;
	}

	@Test
	void environmentGivesCredentialsAndDeviceIdIsMadeOnce(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("OnPremise.properties");
		// The file carries its own ClientID and Auth, so the test can show that the environment
		// values win.
		Files.writeString(file, "ClientID=file-user\nAuth=file-password\nConnectorLabel=lab\n");
		Path versionInfo = dir.resolve("versioninfo.json");
		Files.writeString(versionInfo, "{\"driverInfo\":[{\"filename\":\"pg.jar\",\"className\":\"org.pg.Driver\",\"version\":\"42\"}]}");

		StringBuilder logged = new StringBuilder();
		Handler handler = new Handler() {
			// Only the message text is collected, not its parameters.
			public void publish(LogRecord record) { logged.append(record.getMessage()); }
			public void flush() {}
			public void close() {}
		};
		logger.addHandler(handler);
		OnPremiseProperties props = new OnPremiseProperties(file.toString(), versionInfo.toString(), logger);
		// The logger is static and shared across tests, so the handler is removed right after
		// construction.
		logger.removeHandler(handler);
		// The label must appear in the log and the file's password must not.
		assertTrue(logged.toString().contains("ConnectorLabel=lab") && !logged.toString().contains("file-password"), logged.toString());
		assertEquals("test-user", props.getProperty("ClientID"));
		assertEquals("test-password", props.getProperty("Auth"));
		assertTrue(props.getRegistrationPayload().contains("\"filename\":\"pg.jar\""), props.getRegistrationPayload());

		String deviceId = props.getProperty("DeviceId");
		assertNotNull(deviceId);
		// Reloading from disk confirms that the first load wrote DeviceId.
		Properties saved = load(file);
		assertEquals(deviceId, saved.getProperty("DeviceId"));
		// values from the environment stay out of the file
		assertNull(saved.getProperty("Auth"));
		assertNull(saved.getProperty("ClientID"));

		// A second instance reads the saved id instead of making a new one.
		assertEquals(deviceId, new OnPremiseProperties(file.toString(), versionInfo.toString(), logger).getProperty("DeviceId"));
	}
}
