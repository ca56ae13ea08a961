/*
 * Starts and stops the Environment singleton on a temporary home folder with a minimal
 * environment.xml. Before each test, catalina.home and catalina.base point at that folder, and
 * afterwards they are put back as they were. getInstance and release are reference-counted: only
 * the last release stops the threads the start created and closes the log. The log() helper reads
 * every ddcloud.* log file so tests can check what start and stop wrote.
 */
package com.ellefen.cloudservice.servlets;

import static org.junit.jupiter.api.Assertions.*;

import jakarta.servlet.ServletException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Environment.getInstance/release on a home folder made here: home/keystore, home/das/config,
 * home/das/server (catalina.home), as in README.
 */
class EnvironmentTest {

	@TempDir
	Path home;

	private String savedHome;
	private String savedBase;

	@BeforeEach
	void makeHome() throws IOException {
		Files.createDirectories(home.resolve("das/config"));
		Files.createDirectories(home.resolve("das/server/drivers"));
		Files.createDirectories(home.resolve("keystore"));
		// Logging goes to home/logs, which is where log() reads.
		Files.writeString(home.resolve("keystore/hdplogging.properties"), "loggingDir=" + home.resolve("logs"));
		// setProperty returns the previous value, or null if there was none, for restore to put
		// back.
		savedHome = System.setProperty("catalina.home", home.resolve("das/server").toString());
		savedBase = System.setProperty("catalina.base", home.toString());
	}

	@AfterEach
	void restore() {
		restore("catalina.home", savedHome);
		restore("catalina.base", savedBase);
	}

	private static void restore(String name, String value) {
		if (value == null) {
			// System.setProperty rejects a null value, so a property that was not set before is
			// cleared instead.
			System.clearProperty(name);
		} else {
			System.setProperty(name, value);
		}
	}

	/**
	 * Local data sources, file execution persistence, local session persistence and no meter. The
	 * extra text goes just before the closing tag.
	 */
	private void writeEnvironment(String extra) throws IOException {
		Files.writeString(home.resolve("das/config/environment.xml"),
				"<Environment><DataSourceManager type=\"local\"/><ExecutionPersistence type=\"file\"/>"
				+ "<Session><Persistence type=\"local\"/></Session><MeterManager type=\"none\"/>" + extra
				+ "</Environment>");
	}

	private String log() throws IOException {
		StringBuilder text = new StringBuilder();
		// listFiles returns null when the folder is missing, which the assertion then reports.
		File[] files = home.resolve("logs").toFile().listFiles((d, name) -> name.startsWith("ddcloud."));
		assertNotNull(files, "no logging folder");
		for (File f : files) {
			text.append(Files.readString(f.toPath()));
		}
		return text.toString();
	}

	@Test
	void startsInLocalModeAndStopsWithTheLastRelease() throws Exception {
		// UseWorkerThread comes right after the end of Plugins: it must still be read.
		writeEnvironment("<Plugins><KeyManager/></Plugins><UseWorkerThread>false</UseWorkerThread>");
		// The thread snapshot taken before the start tells apart the threads the environment
		// starts.
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());

		Environment env = Environment.getInstance();
		// The second getInstance returns the same instance and adds a second reference, so
		// stopping takes two releases.
		assertSame(env, Environment.getInstance());
		assertTrue(env.isInitialized());
		assertTrue(env.localMode);
		assertFalse(env.isUseWorkerThread());
		assertInstanceOf(FilePersistenceManager.class, env.getPersistenceManager());
		assertInstanceOf(LocalSessionStore.class, env.getSessionStore());
		assertEquals(home.resolve("keystore").toFile().getCanonicalPath(), env.getKeystoreDir());
		Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
		started.removeAll(before);
		assertTrue(started.stream().anyMatch(t -> t.getName().equals("DAS Clock")), started.toString());

		Environment.release();
		assertTrue(started.stream().allMatch(Thread::isAlive), "one release of two stopped the server");

		Environment.release();
		for (Thread t : started) {
			// Each started thread gets up to 5 s to end after the last release.
			t.join(5000);
			assertFalse(t.isAlive(), t.getName() + " still runs");
		}
		env.getLogger().info("after the stop");
		String log = log();
		assertTrue(log.contains("Successfully Initiated Logging Directory"), log);
		assertTrue(log.contains("Persistence Cache Cleanup Thread has stopped"), log);
		// Logging after the stop must not write to the log files again.
		assertFalse(log.contains("after the stop"), "a closed log file was opened again");
	}

	@Test
	void unknownElementFailsTheStartAndAMendedFileStarts() throws Exception {
		writeEnvironment("<Bogus/>");
		// The unknown element fails the start with a ServletException whose cause names the
		// element, and the failure is logged.
		ServletException ex = assertThrows(ServletException.class, Environment::getInstance);
		assertTrue(String.valueOf(ex.getCause()).contains("Unknown element Bogus"), String.valueOf(ex.getCause()));
		assertTrue(log().contains("Error reading environment file"));

		// After the failed start, a valid file starts normally, so the failure left no instance
		// behind.
		writeEnvironment("");
		Environment env = Environment.getInstance();
		assertTrue(env.isInitialized());
		Environment.release();
	}

	@Test
	void withoutInstallFolderTheKeystoreIsBesideTheDasHome() throws Exception {
		// No das/server folder: <catalina.home>/../.. does not exist, so there is no install folder.
		FileUtils.deleteDirectory(home.resolve("das/server").toFile());
		writeEnvironment("");
		Environment env = Environment.getInstance();
		try {
			assertEquals(home.resolve("keystore").toFile().getCanonicalPath(), env.getKeystoreDir());
			// The logging folder comes from hdplogging.properties even without an install folder.
			assertEquals(home.resolve("logs").toString(), env.getLoggingDir());
		} finally {
			Environment.release();
		}
	}
}
