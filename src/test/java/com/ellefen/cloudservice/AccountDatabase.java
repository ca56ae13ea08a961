/*
 * Builds a throwaway MariaDB database for one test class, together with a copy of the home
 * directory whose account-database configuration points at that database. The constructor copies
 * home without its logs, rewrites the database name in environment.xml, creates the database over
 * a server-level connection, and then runs the schema script one statement at a time. The helpers
 * after it each open their own connection to the new database. useAsCatalinaHome must run before
 * the application starts so that it reads the copy. close drops the database over a server-level
 * connection again.
 */
package com.ellefen.cloudservice;

import com.ellefen.cloudservice.plugins.auth.PluginAuth;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import org.apache.commons.io.FileUtils;

/**
 * A database of this machine's MariaDB (user ellefen, as .ci/run makes it) built from
 * home/accountdb.sql for one test, and a copy of home/ whose account-database environment.xml
 * points at it. close() drops the database.
 */
public final class AccountDatabase implements AutoCloseable {

	/**
	 * This URL names no database; connect puts the database name between it and the credentials,
	 * while the constructor and close use it bare.
	 */
	static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
	static final String CREDENTIALS = "?user=ellefen&password=ellefen";

	/**
	 * The nanoTime suffix keeps each instance's database distinct on a shared server, and the name
	 * holds only letters, digits and underscores, so it goes into CREATE, DROP and URLs unquoted.
	 */
	public final String name = "ellefen_test_" + System.nanoTime();
	/** The copy of home/: its catalina.home is accountdb/server. */
	public final Path home;

	public AccountDatabase(Path root) throws IOException, SQLException {
		home = root;
		// logs is skipped so that log() only reads what this run's server writes.
		FileUtils.copyDirectory(new File("home"), root.toFile(), f -> !f.getName().equals("logs"));
		Path environment = root.resolve("accountdb/config/environment.xml");
		// Only the database name between the slash and the query string changes; the rest of the
		// URL stays as copied.
		Files.writeString(environment, Files.readString(environment).replace("/ellefen_cloud?", "/" + name + "?"));
		// The database must exist before the script can run in it, so this connection names no
		// database.
		try (Connection c = open(SERVER + CREDENTIALS); Statement st = c.createStatement()) {
			st.execute("CREATE DATABASE " + name);
		}
		// Whole-line SQL comments are blanked first, so a semicolon inside a comment cannot split
		// a statement.
		String script = Files.readString(Path.of("home/accountdb.sql")).replaceAll("(?m)^--.*$", "");
		// Statements split only at a semicolon that ends a line, so a semicolon followed by more
		// text on its line stays inside its statement; each statement runs on its own connection
		// through execute.
		for (String sql : script.split(";\\s*\n")) {
			if (!sql.isBlank()) {
				execute(sql);
			}
		}
	}

	public Connection connect() throws SQLException {
		return open(SERVER + name + CREDENTIALS);
	}

	/** Through the driver itself: a stopped server deregisters the drivers from DriverManager. */
	static Connection open(String url) throws SQLException {
		try {
			return ((Driver) Class.forName("com.mysql.cj.jdbc.Driver").getDeclaredConstructor().newInstance()).connect(url, new Properties());
		} catch (ReflectiveOperationException e) {
			throw new SQLException(e);
		}
	}

	public void execute(String sql) throws SQLException {
		try (Connection c = connect(); Statement st = c.createStatement()) {
			st.execute(sql);
		}
	}

	/** A user of the tenant with the password hashed as PluginAuth checks it; none when null. */
	public void user(long id, long tenant, String name, String password) throws SQLException {
		execute("INSERT INTO Users (Id, TenantId, Name, Password) VALUES (" + id + ", " + tenant + ", '" + name + "', "
				+ (password == null ? "NULL" : "'" + PluginAuth.hash(password) + "'") + ")");
	}

	/** A role of the tenant System (1) that grants the permission, held by the user. */
	public void role(long id, String name, int permission, long user) throws SQLException {
		// The inserts run in this order so the role row exists before the permission and
		// membership rows that refer to it.
		execute("INSERT INTO Role (Id, TenantId, Name) VALUES (" + id + ", 1, '" + name + "')");
		execute("INSERT INTO RolePermission (RoleId, PermissionId) VALUES (" + id + ", " + permission + ")");
		execute("INSERT INTO UserRole (UserId, RoleId) VALUES (" + user + ", " + id + ")");
	}

	/** The first value of the query's first row, as text; null when it has no row. */
	public String query(String sql) throws SQLException {
		try (Connection c = connect(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** Sets catalina.home (and catalina.base, which Environment requires) to this home. */
	public void useAsCatalinaHome() {
		// catalina.home points into accountdb/server, while catalina.base is the root of the copy.
		System.setProperty("catalina.home", home.resolve("accountdb/server").toString());
		System.setProperty("catalina.base", home.toString());
	}

	/** The server's log so far. */
	public String log() throws IOException {
		StringBuilder text = new StringBuilder();
		// listFiles gives null while the logs directory does not exist yet, and that case yields
		// an empty string; files are appended in whatever order listFiles returns.
		File[] files = home.resolve("logs").toFile().listFiles((d, n) -> n.startsWith("ddcloud."));
		for (File f : files == null ? new File[0] : files) {
			text.append(Files.readString(f.toPath()));
		}
		return text.toString();
	}

	@Override
	public void close() throws SQLException {
		try (Connection c = open(SERVER + CREDENTIALS); Statement st = c.createStatement()) {
			// IF EXISTS keeps a second close from failing.
			st.execute("DROP DATABASE IF EXISTS " + name);
		}
	}
}
