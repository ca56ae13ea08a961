/*
 * Signs users in to CloudSql sessions, runs statements, prepared statements, transactions and a
 * catalog change through CloudSqlClient, and checks the answers as text lines. It also checks the
 * session and usage rows the server writes. The class setup turns IP filtering on, makes two
 * MariaDB databases and a PostgreSQL one, and gives alice a role while carol gets none. Before
 * each test, the data sources are rewritten and the IP white list is emptied and reloaded into the
 * running server, so no test inherits another's list. Logout's side effects land after its answer,
 * so they are read through settled.
 */
package com.ellefen.cloudservice.servlets;

import static org.junit.jupiter.api.Assertions.*;

import com.ellefen.cloud.message.TransactionMessages;
import com.ellefen.cloud.message.TxModeMessage;
import com.ellefen.cloudservice.CloudSqlClient;
import com.ellefen.cloudservice.ServerTest;
import java.sql.Types;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * CloudSql's SQL sessions through the application started in account-database mode: the user
 * alice (role with the JDBC permission 5) owns a MariaDB and a PostgreSQL data source, carol
 * owns one without any permission. PostgreSQL is the one .ci/run starts on 127.0.0.1:5432.
 */
class CloudSqlSessionTest extends ServerTest {

	CloudSqlClient client;

	@BeforeAll
	static void databases() throws Exception {
		// With filtering on, the IpWhiteList rows inserted later are enforced at sign-in.
		db.execute("INSERT INTO SystemConfigOption (Id, Name, Value) VALUES (1, 'ipFilteringEnabled', 'true')");
		// The maria source points at _a. The session test switches its catalog to _b.
		db.execute("CREATE DATABASE " + db.name + "_a");
		db.execute("CREATE DATABASE " + db.name + "_b");
		createPostgresDatabase();
		db.user(2, 1, "alice", "alice-pw");
		db.user(3, 1, "carol", "carol-pw");
		// Only this role gives alice access. Carol, without it, is refused.
		db.role(2, "SQL users", 5, 2);
	}

	@AfterAll
	static void drop() throws Exception {
		db.execute("DROP DATABASE " + db.name + "_a");
		db.execute("DROP DATABASE " + db.name + "_b");
	}

	/** The data sources, their password encrypted as the running server's key manager does. */
	@BeforeEach
	void dataSources() throws Exception {
		client = new CloudSqlClient("http://127.0.0.1:" + port);
		String secret = encrypted("ellefen");
		// Emptying and reloading the list undoes the one the refusal test adds, whatever the test
		// order.
		db.execute("DELETE FROM DataSource");
		db.execute("DELETE FROM IpWhiteList");
		whiteListsChanged();
		db.execute("INSERT INTO DataSource (UserId, DataStoreId, Name, URL, UserName, Password) VALUES "
				+ "(2, 2, 'maria', 'jdbc:mariadb://127.0.0.1:3306/" + db.name + "_a', 'ellefen', '" + secret + "'), "
				+ "(2, 1, 'pg', '" + POSTGRES + db.name + "', 'ellefen', '" + secret + "'), "
				+ "(3, 1, 'pg', '" + POSTGRES + db.name + "', 'ellefen', '" + secret + "')");
	}

	/** The server reads the IP white lists again, as on WHITELIST_CHANGED. */
	private static void whiteListsChanged() throws Exception {
		Environment env = Environment.getInstance();
		try {
			env.getWhitelistManager().load(env.systemContext("[CloudSqlSessionTest]"));
		} finally {
			Environment.release();
		}
	}

	private long count(String sql) throws Exception {
		return Long.parseLong(db.query(sql));
	}

	/** The count once it is the one expected, or after 5 s: logout records the usage and ends the session after its answer. */
	private long settled(String sql, long expected) throws Exception {
		// Polls at most 50 times, 100 ms apart, then returns the last count whether it matched or
		// not, so a failing assertion shows the real value.
		for (int i = 0; i < 50 && count(sql) != expected; i++) {
			Thread.sleep(100);
		}
		return count(sql);
	}

	@Test
	void aSessionRunsStatementsAndATransactionAndLogsOutWithItsUsage() throws Exception {
		// A successful sign-in persists exactly one session row.
		assertEquals(List.of("SESSION_TOKEN <token>"), client.login("alice", "alice-pw", "maria"));
		assertEquals(1, count("SELECT COUNT(*) FROM PersistedSession"));
		assertEquals(List.of("ROW_COUNT 0"), client.execute("CREATE TABLE fruit (id INT, name VARCHAR(20), picked DATE)"));
		// MariaDB's driver converts no string to a DATE
		assertEquals(List.of("PARAMETER_DESCRIPTIONS 1111 1111 1111 1111 1111", "ROW_COUNT 2"), client.prepared("INSERT INTO fruit VALUES (?, ?, ?), (?, ?, NULL)",
				Types.INTEGER, 1, Types.VARCHAR, "apple", Types.DATE, "2025-06-01", Types.INTEGER, 2, Types.VARCHAR, "pear"));

		TxModeMessage begin = new TxModeMessage();
		begin.setTxMode(1);
		// Statements inside the begun transaction run normally until the rollback below.
		assertEquals(List.of(), client.transaction(begin));
		assertEquals(List.of("ROW_COUNT 1", "RESULT_SET name:12", "ROW plum"),
				client.execute("UPDATE fruit SET name = 'plum' WHERE id = 2", "SELECT name FROM fruit WHERE id = 2"));
		assertEquals(List.of(), client.transaction(TransactionMessages.ROLLBACK));
		// The rollback undid the update, so row 2 is pear again. Column type 91 is Types.DATE, and
		// the NULL inserted for row 2 reads back as null.
		assertEquals(List.of("RESULT_SET id:4 name:12 picked:91", "ROW 1, apple, 2025-06-01", "ROW 2, pear, null"), client.execute("SELECT id, name, picked FROM fruit ORDER BY id"));

		// The catalog call switches the session's database, which SELECT DATABASE() then reports.
		assertEquals(List.of(), client.catalog(db.name + "_b"));
		assertEquals(List.of("RESULT_SET DATABASE():12", "ROW " + db.name + "_b"), client.execute("SELECT DATABASE()"));

		assertEquals(List.of(), client.logout());
		assertEquals(0, settled("SELECT COUNT(*) FROM PersistedSession", 0));
		// Ten requests: login, CREATE, the insert, begin, the update with select, rollback, the
		// fruit select, catalog, SELECT DATABASE() and logout.
		assertEquals(10, settled("SELECT SUM(Requests) FROM UsageRecord", 10));
		assertEquals(List.of("ERROR HY000 The request has no session token, or its session does not exist."), client.execute("SELECT 1"));
	}

	@Test
	void refusedSignInsAndStatementErrorsComeBackAsErrors() throws Exception {
		assertEquals(List.of("ERROR 28000 Authentication failed."), client.login("alice", "wrong", "pg"));
		assertEquals(List.of("ERROR 28000 User alice has no access to data source nothing."), client.login("alice", "alice-pw", "nothing"));
		// Carol owns a source but has no role, and her sign-in is refused with this message.
		assertEquals(List.of("ERROR HY000 Invalid user name or password for user carol."), client.login("carol", "carol-pw", "pg"));
		db.execute("INSERT INTO IpWhiteList (ResourceType, TenantId, UserId, StartAddress, EndAddress) VALUES ('DATAACCESSAPI', 1, 2, '10.0.0.0', '10.0.0.255')");
		whiteListsChanged();
		assertEquals(List.of("ERROR HY000 Access from this address is not allowed."), client.login("alice", "alice-pw", "pg"));
		db.execute("UPDATE IpWhiteList SET StartAddress = '127.0.0.1', EndAddress = '127.0.0.1'");
		whiteListsChanged();
		// None of the refused sign-ins left a session behind.
		assertEquals(0, count("SELECT COUNT(*) FROM PersistedSession"));

		// A client that never signed in sends no session token at all.
		assertEquals(List.of("ERROR HY000 The request has no session token, or its session does not exist."),
				new CloudSqlClient("http://127.0.0.1:" + port).execute("SELECT 1"));

		assertEquals(List.of("SESSION_TOKEN <token>"), client.login("alice", "alice-pw", "pg"));
		List<String> answer = client.execute("SELECT 1 AS one", "SELECT * FROM no_such_table");
		assertEquals(List.of("RESULT_SET one:4", "ROW 1"), answer.subList(0, 2));
		// A failing later statement still comes after the first statement's rows, as the third
		// line.
		assertTrue(answer.get(2).startsWith("ERROR 42P01 ERROR: relation \"no_such_table\" does not exist"), answer.toString());
		// unlike MariaDB's driver, PostgreSQL's tells the parameter types
		assertEquals(List.of("PARAMETER_DESCRIPTIONS 4", "RESULT_SET ?column?:4", "ROW 2"), client.prepared("SELECT ? + 1", Types.INTEGER, 1));

		// Unlike logout, removeSession ends the session without writing a usage record, so the
		// count stays the same.
		long usage = count("SELECT COUNT(*) FROM UsageRecord");
		assertEquals(List.of(), client.removeSession());
		assertEquals(List.of("ERROR HY000 The request has no session token, or its session does not exist."), client.execute("SELECT 1"));
		assertEquals(usage, count("SELECT COUNT(*) FROM UsageRecord"));
	}

	@Test
	void theBuildInParenthesesIsLeftOutOfAVersion() {
		// The build in parentheses is dropped with or without a space before it, so both forms
		// give the same number.
		assertEquals(30054570000L, CloudSql.toLongVersion("3.1.4457.0(B0012)"));
		assertEquals(30054570000L, CloudSql.toLongVersion("3.1.4457.0 (B0012)"));
	}
}
