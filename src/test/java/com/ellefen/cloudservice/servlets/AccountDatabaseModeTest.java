/*
 * Starts and stops the Environment singleton on a temporary account database used as catalina
 * home. The tests check the chosen stores, the started threads, log lines, data-source lookup, the
 * retry on a missing table and the refusal of a bad data store profile. Each test makes its
 * database in @BeforeEach and drops it, together with the two catalina properties, in @AfterEach.
 * Every started Environment is released before its test ends.
 */
package com.ellefen.cloudservice.servlets;

import static org.junit.jupiter.api.Assertions.*;

import com.ellefen.cloud.message.LoginToken;
import com.ellefen.cloudservice.AccountDatabase;
import jakarta.servlet.ServletException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start and stop in account-database mode on a database made from home/accountdb.sql, with
 * the shipped home/accountdb settings.
 */
class AccountDatabaseModeTest {

	/**
	 * JUnit provides a fresh directory for each test and deletes it afterwards.
	 */
	@TempDir
	Path root;

	AccountDatabase db;

	@BeforeEach
	void database() throws Exception {
		db = new AccountDatabase(root);
		db.useAsCatalinaHome();
	}

	@AfterEach
	void drop() throws Exception {
		// These properties are JVM-wide and are cleared so no later test starts on this removed
		// home.
		System.clearProperty("catalina.home");
		System.clearProperty("catalina.base");
		db.close();
	}

	private void profile(String id) throws Exception {
		// A profile in the accountdb datastores folder adds a data store, with the id given here,
		// to those in the database.
		Path dir = Files.createDirectories(db.home.resolve("accountdb/datastores/sales/sales"));
		Files.writeString(dir.resolve("profile.xml"), "<DataStore id=\"" + id + "\" name=\"Sales\"/>");
	}

	private static Set<Thread> threads() {
		// A mutable copy of the live threads, so two snapshots can be subtracted.
		return new HashSet<>(Thread.getAllStackTraces().keySet());
	}

	@Test
	void startsOnTheAccountDatabaseAndFindsADataSource() throws Exception {
		profile("7");
		Set<Thread> before = threads();
		Environment env = Environment.getInstance();
		// Threads present after the start but not before are the ones the start began.
		Set<Thread> started = threads();
		started.removeAll(before);
		try {
			assertFalse(env.localMode);
			assertInstanceOf(JdbcPoolSessionStore.class, env.getSessionStore());
			assertInstanceOf(PoolCacheBackend.class, env.getCacheManager());
			// Ids 1 to 3 come from the database and 7 from the profile written above.
			assertEquals(Map.of(1, "PostgreSQL", 2, "MariaDB", 3, "Group", 7, "Sales"), env.getDataStoreConfigs().entrySet().stream()
					.collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getName())));
			// the driver's own cleanup thread lives as long as the driver
			started.removeIf(t -> t.getName().startsWith("mysql-cj"));
			assertTrue(started.stream().map(Thread::getName).collect(Collectors.toSet())
					.containsAll(Set.of("TokenMaintenance", "ConnectionMaintenance", "SystemTimer")), started.toString());
			String log = db.log();
			assertTrue(log.contains("Account DB pool: 1 connections open (min 1, max 5)"), log);
			assertTrue(log.contains("System limits: {1=1, 2=10}"), log);

			// The data source manager reads the user's data source and decrypts its password.
			EncryptorDecryptor encryptor = env.getEncryptorPool().take();
			// Encrypting with the pool's own key string lets the data source manager decrypt it
			// below.
			String secret = encryptor.encrypt("s3cret", encryptor.getKeyString());
			// The encryptor goes back so the pool is not left one short.
			env.getEncryptorPool().add(encryptor);
			db.execute("INSERT INTO DataSource (UserId, DataStoreId, Name, URL, UserName, Password) VALUES "
					+ "(1, 1, 'pg', 'jdbc:postgresql://127.0.0.1/sales', 'sales', '" + secret + "')");
			LoginToken login = new LoginToken();
			login.setUserID("admin");
			login.setDataSource("pg");
			ServiceSource source = env.getDataSourceManager().findDataSource(login, env.systemContext("[test]"), env);
			assertEquals("jdbc:postgresql://127.0.0.1/sales", source.getProperties().getProperty("URL"));
			assertEquals("s3cret", source.getProperties().getProperty("Password"));
			login.setDataSource("nothing");
			// An unknown data source name gives null, not an exception.
			assertNull(env.getDataSourceManager().findDataSource(login, env.systemContext("[test]"), env));
		} finally {
			Environment.release();
		}
		// After release, each started thread must end within five seconds of its join.
		for (Thread t : started) {
			t.join(5000);
			assertFalse(t.isAlive(), t.getName() + " still runs");
		}
	}

	@Test
	void aMissingTableIsTriedAgainUntilItIsThere() throws Exception {
		db.execute("DROP TABLE SystemLimit");
		// Short retries keep the wait brief; the delay is restored in finally so later tests see
		// the usual one.
		Environment.setRetryDelay(100);
		CompletableFuture<Environment> start = CompletableFuture.supplyAsync(() -> {
			try {
				return Environment.getInstance();
			} catch (ServletException e) {
				throw new IllegalStateException(e);
			}
		});
		try {
			long end = System.currentTimeMillis() + 20000;
			// Polls for up to twenty seconds until the first failed attempt shows in the log.
			while (!db.log().contains("Unable to get system limits") && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			assertTrue(db.log().contains("Unable to get system limits, most likely due to a database problem"), db.log());
			// The start is still blocked retrying; it has not failed.
			assertFalse(start.isDone());
			// made whole under another name, so a retry never reads it empty
			db.execute("CREATE TABLE NewLimit (Id INT NOT NULL PRIMARY KEY, Value BIGINT NOT NULL)");
			db.execute("INSERT INTO NewLimit VALUES (1, 1), (2, 3)");
			db.execute("RENAME TABLE NewLimit TO SystemLimit");
			// A retry finds the renamed table and the start completes.
			assertTrue(start.get(30, TimeUnit.SECONDS).isInitialized());
		} finally {
			Environment.setRetryDelay(1000);
			Environment.release();
		}
	}

	@Test
	void aDataStoreProfileWithoutANumericIdStopsTheStart() throws Exception {
		profile("seven");
		ServletException ex = assertThrows(ServletException.class, Environment::getInstance);
		// The cause names the profile's path and its id.
		assertTrue(String.valueOf(ex.getCause()).contains("sales/sales/profile.xml (id seven)"), String.valueOf(ex.getCause()));
		assertTrue(db.log().contains("Error initializing API requirements"));
	}
}
