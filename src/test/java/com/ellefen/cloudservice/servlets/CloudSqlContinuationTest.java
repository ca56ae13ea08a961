/*
 * Runs CloudSql statements that outlast the session's one-second sync timeout or its fetch limit,
 * so the server answers with continuations. CloudSqlClient either follows them, counting each in
 * continuations, or, with follow off, returns them as CONTINUATION lines. The class setup turns
 * UseWorkerThread on in the shared environment file and adds alice with a role. Each test then
 * starts from a single freshly inserted PostgreSQL source and a new client. The tests cover
 * followed continuations, uploads, cancel and clear, and the persistence manager's chunk files
 * driven through the shared Environment.
 */
package com.ellefen.cloudservice.servlets;

import static org.junit.jupiter.api.Assertions.*;

import com.ellefen.cloud.message.ContinuationToken;
import com.ellefen.cloudservice.CloudSqlClient;
import com.ellefen.cloudservice.ServerTest;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * CloudSql's long results through the application started in account-database mode with
 * UseWorkerThread true: alice's PostgreSQL data source, sessions with a sync timeout of 1 s.
 */
class CloudSqlContinuationTest extends ServerTest {

	/**
	 * The answer for an execution the server no longer holds, whether it was cleared or never
	 * existed.
	 */
	static final String GONE = "ERROR HY000 The result is no longer available.";

	CloudSqlClient client;

	@BeforeAll
	static void databases() throws Exception {
		Path environment = root.resolve("accountdb/config/environment.xml");
		// The replace changes nothing if the file already says true.
		Files.writeString(environment, Files.readString(environment).replace("<UseWorkerThread>false", "<UseWorkerThread>true"));
		createPostgresDatabase();
		db.user(2, 1, "alice", "alice-pw");
		db.execute("INSERT INTO UserRole (UserId, RoleId) VALUES (2, 1)");
	}

	@BeforeEach
	void signIn() throws Exception {
		// Deleting first leaves each test exactly one 'pg' source, with the password encrypted as
		// the server expects.
		db.execute("DELETE FROM DataSource");
		db.execute("INSERT INTO DataSource (UserId, DataStoreId, Name, URL, UserName, Password) VALUES "
				+ "(2, 1, 'pg', '" + POSTGRES + db.name + "', 'ellefen', '" + encrypted("ellefen") + "')");
		client = new CloudSqlClient("http://127.0.0.1:" + port);
		// One second, so a statement that sleeps 1.5 s cannot answer synchronously.
		client.options = "syncTimeout=1";
	}

	@Test
	void aQueryLongerThanTheSyncTimeoutIsContinued() throws Exception {
		client.login("alice", "alice-pw", "pg");
		client.stmtId = 3;
		// pg_sleep(1.5) outlasts the 1 s sync timeout, so the first answer is a continuation that
		// the client follows until both result sets have arrived.
		assertEquals(List.of("RESULT_SET one:4", "ROW 1", "RESULT_SET two:4", "ROW 2"), client.execute("SELECT 1 AS one FROM pg_sleep(1.5)", "SELECT 2 AS two"));
		int continued = client.continuations;
		assertTrue(continued > 0);
		// A quick statement answers at once, so the count stays where the slow statement left it.
		assertEquals(List.of("RESULT_SET three:4", "ROW 3"), client.execute("SELECT 3 AS three"));
		assertEquals(continued, client.continuations);
	}

	@Test
	void aLazyExecutionComesInChunksOfTheFetchLimit() throws Exception {
		client.options += ";fetchLimit=100";
		client.login("alice", "alice-pw", "pg");
		List<String> rows = new ArrayList<>(List.of("RESULT_SET g:4"));
		for (int i = 1; i <= 250; i++) {
			rows.add("ROW " + i);
		}
		// 250 rows with a limit of 100 come as 100 in the first answer, then two continuations
		// carrying 100 and 50.
		assertEquals(rows, client.execute("SELECT g FROM generate_series(1, 250) g"));
		assertEquals(2, client.continuations);
	}

	@Test
	void theUsageRecordHasTheRowsAndBytesTheAnswersCarried() throws Exception {
		client.options += ";fetchLimit=100";
		client.login("alice", "alice-pw", "pg");
		client.execute("SELECT g FROM generate_series(1, 3) g");
		client.execute("SELECT g FROM generate_series(1, 1000) g");
		client.logout();
		String usage = null;
		// Logout writes the usage record after its answer, so the record is polled for up to 50 ×
		// 100 ms. The 1003 rows are the 3 plus the 1000 fetched above.
		for (int i = 0; i < 50 && usage == null; i++) {
			Thread.sleep(100);
			usage = db.query("SELECT CONCAT(RowsFetched, ' ', BytesFetched) FROM UsageRecord");
		}
		assertEquals("1003 4968", usage);
	}

	@Test
	void anExecutionEndsOnCancelClearOrADriversFailure() throws Exception {
		client.login("alice", "alice-pw", "pg");
		// With follow off, the client returns each CONTINUATION line instead of asking for the
		// rest.
		client.follow = false;
		// A text the driver cannot convert to DATE comes back as an internal error, not as a SQL
		// state.
		assertEquals(List.of("ERROR HY000 Internal error:"), client.prepared("SELECT ?::date", Types.DATE, "June 1, 2025"));
		client.stmtId = 7;
		// Sixty seconds is far past the sync timeout, so the only answer is the continuation for
		// execution 7.
		assertEquals(List.of("CONTINUATION 7 0 0"), client.execute("SELECT 1 FROM pg_sleep(60)"));
		assertEquals(List.of(), client.cancel(7));
		// After cancel, asking for the result returns PostgreSQL's cancellation error.
		assertEquals(List.of("ERROR 57014 ERROR: canceling statement due to user request"), client.continuation(7, 0, 0));

		client.stmtId = 8;
		assertEquals(List.of("CONTINUATION 8 0 0"), client.execute("SELECT 1 FROM pg_sleep(60)"));
		// Clear instead discards the execution, which then answers like an id that was never used,
		// such as 99.
		assertEquals(List.of(), client.clear(8, 0));
		assertEquals(List.of(GONE), client.continuation(8, 0, 0));
		assertEquals(List.of(GONE), client.continuation(99, 0, 0));
	}

	@Test
	void anUploadedValueIsAParameter() throws Exception {
		client.login("alice", "alice-pw", "pg");
		// The chunk with sequence 0 of stream 1 in execution 4 is answered with continuations for
		// sequences 0 and 1.
		assertEquals(List.of("CONTINUATION 4 1 0", "CONTINUATION 4 1 1"), client.upload(4, 1, 0, true, "up"));
		assertEquals(List.of("CONTINUATION 4 1 1"), client.upload(4, 1, 1, false, "loaded"));
		ContinuationToken first = new ContinuationToken();
		first.executionId = 4;
		first.streamId = 1;
		// A token naming execution 4 and stream 1 as the parameter makes the server join the
		// chunks, "up" plus "loaded", into "uploaded".
		assertEquals(List.of("PARAMETER_DESCRIPTIONS 12", "RESULT_SET v:12", "ROW uploaded"), client.prepared("SELECT ? AS v", Types.VARCHAR, first));
		// Clearing stream 1 drops the chunks, so the same token is then gone.
		assertEquals(List.of(), client.clear(4, 1));
		assertEquals(List.of(GONE), client.prepared("SELECT ? AS v", Types.VARCHAR, first));
	}

	@Test
	void fileChunksExpire() throws Exception {
		// This is the running server's instance. The release in finally balances this getInstance.
		Environment env = Environment.getInstance();
		try {
			PersistenceManager files = env.getPersistenceManager();
			ThreadLocalContext context = env.systemContext("[test]");
			String session = "expiry-" + System.nanoTime();
			ContinuationToken live = new ContinuationToken();
			ContinuationToken old = new ContinuationToken();
			old.sequenceId = 1;
			long now = System.currentTimeMillis();
			// Live expires a minute from now. While its output stays open, reading it gives null.
			OutputStream open = files.createOutput(context, session, live, now + 60_000, 0);
			assertNull(files.openInput(context, session, live, null, 60_000));
			open.close();
			// Old is written already expired, one millisecond before now, so removeExpired(now)
			// removes only old.
			files.openOutput(context, session, old, now - 1).close();

			files.removeExpired(context, now);
			files.openInput(context, session, live, null, 60_000).close();
			// The removed chunk fails with this error code.
			assertEquals(222206012, assertThrows(ServiceException.class, () -> files.openInput(context, session, old, null, 60_000)).getErrorCode());
			// Old is rewritten to expire 1 ms ahead. After the 2 ms sleep, openInput refuses it on
			// its own, with no removeExpired in between.
			files.openOutput(context, session, old, now + 1).close();
			Thread.sleep(2);
			assertEquals(222206012, assertThrows(ServiceException.class, () -> files.openInput(context, session, old, null, 60_000)).getErrorCode());
			// Clearing live's execution and then removing expired chunks leaves nothing of the
			// session, not even its folder.
			files.clearExecution(context, session, live.executionId);
			files.removeExpired(context, System.currentTimeMillis());
			assertFalse(new File(env.getCacheDir(), session).exists());
		} finally {
			Environment.release();
		}
	}
}
