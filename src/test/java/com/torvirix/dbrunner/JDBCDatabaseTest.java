/*
 * Tests the generic JDBC provider, and the DB2 and Oracle ones, on in-memory H2 databases, and the
 * script options on SQLite files. Each test builds its own database from a URL through
 * TestDb.config. It reads results back with TestDb.query, which joins the first column of each row
 * with '|', and with RecordingReporter, which keeps the commands reported as started, finished or
 * failed. The H2 URLs carry DB_CLOSE_DELAY=-1 so that a named in-memory database outlives the
 * connection that made it, and later connections see the same tables.
 */
package com.torvirix.dbrunner;

import static com.torvirix.dbrunner.TestDb.allClosed;
import static com.torvirix.dbrunner.TestDb.config;
import static com.torvirix.dbrunner.TestDb.query;
import static com.torvirix.dbrunner.TestDb.tracked;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvirix.dbrunner.db2.DB2Database;
import com.torvirix.dbrunner.jdbc.JDBCDatabase;
import com.torvirix.dbrunner.oracle.OracleDatabase;
import com.torvirix.dbrunner.sqlite.SQLiteDatabase;

import java.io.StringReader;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The generic JDBC provider on H2, and the script options on SQLite, whose runner splits scripts.
 */
class JDBCDatabaseTest {

	/**
	 * Distinct names give each test its own in-memory database, so the tests share no tables.
	 */
	static JDBCDatabase h2(String name) {
		return new JDBCDatabase(config("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1"));
	}

	/**
	 * Counts the rows of t through the runner itself, so the count shows t as that runner's
	 * connection sees it, uncommitted work included.
	 */
	static String count(AScriptRunner<?> runner) throws SQLException {
		try (ResultSet rs = runner.executeQuery("SELECT COUNT(*) FROM t")) {
			rs.next();
			return rs.getString(1);
		}
	}

	@Test
	void runsTheWholeScriptInOneCallWithItsLineBreaks() throws Exception {
		JDBCDatabase db = h2("whole");
		// Mixes \r\n, \n and a lone \r, with a line break inside one INSERT. The reporter must
		// receive this exact text as one command, so the generic runner passes the script whole
		// and unchanged.
		String script = "CREATE TABLE t (id INT);\r\nINSERT INTO t VALUES (1);\nINSERT INTO t\rVALUES (2);\r\n\n";
		RecordingReporter reporter = new RecordingReporter();
		db.executeScript(new StringReader(script), "", List.of(reporter), new SQLOptions());
		assertEquals(List.of(script), reporter.started);
		assertEquals("1|2|", query(db, null, "SELECT id FROM t ORDER BY id"));
	}

	@Test
	void listsDatabasesChecksConnectionsAndClosesSessions() throws Exception {
		JDBCDatabase db = h2("sessions");
		// H2 names the catalog after the database, in upper or lower case
		assertEquals(List.of("SESSIONS"), db.getDatabases().stream().map(String::toUpperCase).toList());
		// SQLite is expected to list just the single DEFAULT_NO_DATABASE entry.
		assertEquals(List.of(ADatabase.DEFAULT_NO_DATABASE), new SQLiteDatabase(config("jdbc:sqlite::memory:")).getDatabases());
		assertTrue(db.checkConnection());
		// No driver takes this URL, so checkConnection must return false rather than throw.
		assertFalse(new JDBCDatabase(config("jdbc:nodriver:x")).checkConnection());

		// The checkConnection above left a runner cached under the empty name. closeAllSessions
		// must close that runner and empty the cache. The next checkConnection fills the cache
		// again with a runner whose current database is the H2 catalog.
		IScriptRunner cached = db.scriptRunners.get("");
		db.closeAllSessions();
		assertFalse(cached.isAlive());
		assertTrue(db.scriptRunners.isEmpty());
		assertTrue(db.checkConnection());
		assertEquals("SESSIONS", db.scriptRunners.get("").getCurrentDatabase().toUpperCase());
	}

	@Test
	void db2LogsInWithTheConfigUserAndClosesTheStatementsOfItsLookups() throws Exception {
		String url = "jdbc:h2:mem:db2_login;MODE=DB2;DB_CLOSE_DELAY=-1";
		// Creates the DB2-mode database with the user admin and the password secret, so the config
		// without a user below is refused.
		DriverManager.getConnection(url, "admin", "secret").close();
		assertFalse(new DB2Database(config(url)).checkConnection());
		List<Statement> statements = new ArrayList<>();
		// Wraps every connection this database makes, so the test can check afterwards that the
		// statements of the connection check and of the current-database lookup were closed.
		// allClosed also returns false when no statement was made at all.
		DB2Database db = new DB2Database(new DatabaseServerConfig(null, "admin", "secret", url, null)) {
			@Override
			public Connection createConnection(String database, Object options) throws SQLException {
				return tracked(super.createConnection(database, options), statements);
			}
		};
		assertTrue(db.checkConnection());
		db.createRunner("", null).getCurrentDatabase();
		assertTrue(allClosed(statements));
	}

	@Test
	void scriptOptionsAndErrorsDecideWhatRuns(@TempDir Path dir) throws Exception {
		SQLiteDatabase db = new SQLiteDatabase(config("jdbc:sqlite:" + dir.resolve("options.db")));
		db.executeScript(new StringReader("CREATE TABLE t (id INT)"), "", new SQLOptions());
		// With parseOnly set, the INSERT must not run, so t stays empty.
		db.executeScript(new StringReader("INSERT INTO t VALUES (1)"), "", new SQLOptions.Builder().parseOnly(true).build());
		assertEquals("", query(db, null, "SELECT id FROM t"));

		String failing = "INSERT INTO nowhere VALUES (1);\nINSERT INTO t VALUES (2);";
		RecordingReporter stopped = new RecordingReporter();
		// The first statement fails and ends the run, so the second INSERT is never started and t
		// stays empty.
		db.executeScript(new StringReader(failing), "", List.of(stopped), new SQLOptions.Builder().setStopBatchesAtFirstError(true).build());
		assertEquals(List.of("INSERT INTO nowhere VALUES (1)"), stopped.started);
		assertEquals("", query(db, null, "SELECT id FROM t"));

		RecordingReporter goesOn = new RecordingReporter();
		// Without the option, the failure is reported and the run goes on. Every started command
		// is also reported finished, and the second INSERT lands. The same script run with no
		// reporter list throws SQLException instead.
		db.executeScript(new StringReader(failing), "", List.of(goesOn), new SQLOptions());
		assertEquals(List.of("INSERT INTO nowhere VALUES (1)"), goesOn.failed);
		assertEquals(goesOn.started, goesOn.finished);
		assertEquals("2|", query(db, null, "SELECT id FROM t"));
		assertThrows(SQLException.class, () -> db.executeScript(new StringReader(failing), "", new SQLOptions()));

		SQLOptions cancelling = new SQLOptions();
		// The reporter cancels the shared options as a statement starts. Neither INSERT of the
		// first run lands, and the second run on the already cancelled options inserts nothing
		// either. reportCancelled is counted only once over both runs.
		RecordingReporter canceller = new RecordingReporter() {
			@Override
			public void reportScriptStarted(String command, Statement statement) {
				cancelling.cancel();
			}
		};
		db.executeScript(new StringReader("INSERT INTO t VALUES (3);\nINSERT INTO t VALUES (4);"), "", List.of(canceller), cancelling);
		db.executeScript(new StringReader("INSERT INTO t VALUES (5)"), "", List.of(canceller), cancelling);
		assertEquals(1, canceller.cancelled);
		assertEquals("2|", query(db, null, "SELECT id FROM t"));
	}

	@Test
	void rollsBackUncommittedWorkOnlyWhenAsked() throws Exception {
		// Oracle's runner on H2 sends one statement at a time, so the first one's work stays open
		OracleDatabase db = new OracleDatabase(config("jdbc:h2:mem:rollback;MODE=Oracle;DB_CLOSE_DELAY=-1"));
		db.executeScript(new StringReader("CREATE TABLE t (id INT)"), "", new SQLOptions());
		AScriptRunner<?> runner = (AScriptRunner<?>) db.createRunner("", null);
		runner.setAutoCommit(false);
		String failing = "INSERT INTO t VALUES (1);\nINSERT INTO nowhere VALUES (2);";
		// With the default options, the failure rolls back the still open first INSERT, so the
		// count is 0. Once rollbackAllUncommitedTransactions is false, that INSERT survives and
		// the count is 1.
		assertThrows(SQLException.class, () -> runner.runScript(new StringReader(failing), List.of(), new SQLOptions()));
		assertEquals("0", count(runner));
		SQLOptions keep = new SQLOptions.Builder().rollbackAllUncommitedTransactions(false).build();
		assertThrows(SQLException.class, () -> runner.runScript(new StringReader(failing), List.of(), keep));
		assertEquals("1", count(runner));
		runner.closeConnection();
	}

	@Test
	void labelsFallBackAndEqualityFollowsTheProviderName() {
		// The label is the serverLabel when it is non-empty, with an empty label counting as
		// missing. Otherwise it is user@server, with nothing printed for a null server. Without a
		// user it is the URL.
		assertEquals("dev", new JDBCDatabase(new DatabaseServerConfig("srv", "u", null, "jdbc:x", "dev")).getLabel());
		assertEquals("u@srv", new JDBCDatabase(new DatabaseServerConfig("srv", "u", null, "jdbc:x", "")).getLabel());
		assertEquals("u@", new JDBCDatabase(new DatabaseServerConfig(null, "u", null, "jdbc:x", null)).getLabel());
		assertEquals("jdbc:x", new JDBCDatabase(new DatabaseServerConfig("s", null, null, "jdbc:x", null)).getLabel());

		// A JDBCDatabase and a SQLiteDatabase on the same config compare equal and hash alike,
		// while a different label makes two databases unequal.
		assertEquals(new JDBCDatabase(config("jdbc:x")), new SQLiteDatabase(config("jdbc:x")));
		assertEquals(new JDBCDatabase(config("jdbc:x")).hashCode(), new SQLiteDatabase(config("jdbc:x")).hashCode());
		assertNotEquals(new JDBCDatabase(config("jdbc:x")), new JDBCDatabase(new DatabaseServerConfig(null, null, null, "jdbc:x", "dev")));
	}
}
