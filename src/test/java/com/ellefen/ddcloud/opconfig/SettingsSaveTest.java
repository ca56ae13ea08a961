/*
 * Checks that the configuration tool's saves land in files under a temporary base directory. Each
 * test starts from a two-line OnPremise.properties and puts a fresh ServerSettings into the static
 * CloudServiceClient.settings, which the code under test reads. clear() sets it back to null so no
 * test sees another's settings. One test saves properties; the other drives the resource tab from
 * loading server.xml to saving it.
 */
package com.ellefen.ddcloud.opconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.ddcloud.opconfig.tabs.ResourceSettingsTab;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The configuration tool's saves into a base directory made here. */
class SettingsSaveTest {

	@TempDir
	Path base;

	@BeforeEach
	void settings() throws Exception {
		Files.writeString(base.resolve("OnPremise.properties"), "DeviceId=dev-1\nCloudConnectorService=svc\n");
		CloudServiceClient.settings = new ServerSettings(base.resolve("OnPremise.properties").toString(), true);
	}

	@AfterEach
	void clear() {
		CloudServiceClient.settings = null;
	}

	@Test
	void propertiesSaveReplacesTheFile() throws Exception {
		ServerSettings settings = CloudServiceClient.settings;
		// The loaded Properties object is changed in place, and saveProperties writes out that
		// same object.
		settings.getProperties().setProperty("ProxyHost", "proxy.local");
		assertTrue(settings.saveProperties());

		Properties saved = new Properties();
		try (FileReader r = new FileReader(base.resolve("OnPremise.properties").toFile())) {
			saved.load(r);
		}
		assertEquals("proxy.local", saved.getProperty("ProxyHost"));
		// The key that was already in the file survives the save.
		assertEquals("dev-1", saved.getProperty("DeviceId"));
		// A successful save leaves no ".new" or ".old" file next to the properties file.
		assertFalse(new File(base.toFile(), "OnPremise.properties.new").exists());
		assertFalse(new File(base.toFile(), "OnPremise.properties.old").exists());
	}

	@Test
	void resourceTabWritesServerXmlFromTheTemplate() throws Exception {
		Path conf = Files.createDirectories(base.resolve("OPDAS/server/conf"));
		// The live server.xml holds the current values: shutdown port -1 and maxThreads 200.
		Files.writeString(conf.resolve("server.xml"), "<Server port=\"-1\"><Connector port=\"0\" maxThreads=\"200\"/></Server>");
		Files.createDirectories(base.resolve("install"));
		// The template under install holds placeholders that the save fills in.
		Files.writeString(base.resolve("install/server.xml"),
				"<Server port=\"$OP_SHUTDOWN_PORT$\"><Connector port=\"0\" maxThreads=\"$OP_SERVER_MAX_THREADS$\"/></Server>");

		ResourceSettingsTab tab = new ResourceSettingsTab();
		// Four nulls are enough to build the tab's fields, which must exist before loadDriverInfo
		// fills them.
		tab.createPanel(null, null, null, null);
		tab.loadDriverInfo(CloudServiceClient.settings.getProperties());
		// The field shows maxThreads read from the live server.xml.
		assertEquals("200", tab.concurrentRequestsField.getText());

		tab.concurrentRequestsField.setText("300");
		// isFinal is true once a field has been edited. After reset it is false again, as the last
		// check shows.
		assertTrue(tab.isFinal());
		assertTrue(tab.save());
		tab.reset();

		// The saved file is the template with both placeholders filled: the shutdown port keeps -1
		// from the live file, and maxThreads takes 300 from the field.
		assertEquals("<Server port=\"-1\"><Connector port=\"0\" maxThreads=\"300\"/></Server>", Files.readString(conf.resolve("server.xml")));
		assertFalse(Files.exists(conf.resolve("server.xml.old")));
		assertFalse(tab.isFinal());
	}
}
