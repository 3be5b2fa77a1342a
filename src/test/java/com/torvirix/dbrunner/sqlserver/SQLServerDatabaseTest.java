/*
 * Runs SQLServerDatabase against connections from the jdbc:sqlserver-standin: driver, which keeps
 * each named database in an in-memory H2 database in MSSQLServer mode and answers the SQL
 * Server-only syntax itself. Each test that runs SQL builds its own database by name, so tables
 * don't leak between tests. The URL test and the equality test only read the built URL and compare
 * instances.
 */
package com.torvirix.dbrunner.sqlserver;

import static com.torvirix.dbrunner.TestDb.allClosed;
import static com.torvirix.dbrunner.TestDb.binder;
import static com.torvirix.dbrunner.TestDb.bulk;
import static com.torvirix.dbrunner.TestDb.query;
import static com.torvirix.dbrunner.TestDb.tracked;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvirix.dbrunner.AScriptRunner;
import com.torvirix.dbrunner.IScriptRunner;
import com.torvirix.dbrunner.RecordingReporter;
import com.torvirix.dbrunner.SQLOptions;
import com.torvirix.dbrunner.SQLPlanType;
import com.torvirix.dbrunner.table.Column;
import com.torvirix.dbrunner.table.ColumnMapping;
import com.torvirix.dbrunner.table.ColumnType;
import com.torvirix.dbrunner.table.DataType;
import com.torvirix.dbrunner.table.ITable;
import com.torvirix.dbrunner.table.ITableOperator;
import com.torvirix.dbrunner.table.ScriptOptions;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * SQLServerDatabase on the stand-in SQL Server from stubs/.
 */
class SQLServerDatabaseTest {

	/**
	 * Only the URL argument is set. The driver maps the name after the prefix to an H2 database
	 * that stays open for the JVM's life, so tables made through one connection are seen by the
	 * next.
	 */
	static SQLServerDatabase database(String name) {
		return new SQLServerDatabase(new SQLServerDatabaseConfig(null, null, null, false, null, "jdbc:sqlserver-standin:" + name, null));
	}

	@Test
	void runsTheScriptBatchByBatchAtGoLines() throws Exception {
		SQLServerDatabase db = database("batches");
		RecordingReporter reporter = new RecordingReporter();
		// This is four batches, split at GO in either case; the N'go;' literal is not a split
		// point. The third batch fails on a missing table, and the fourth still runs, as the two
		// stored values show.
		db.executeScript(new StringReader("CREATE TABLE t (id INT, s NVARCHAR(20))\nGO\nINSERT INTO t VALUES (1, N'go;')\n"
				+ "go\nINSERT INTO nowhere VALUES (1)\nGO\nINSERT INTO t VALUES (2, N'b')"), "", List.of(reporter), new SQLOptions());
		assertEquals(4, reporter.started.size());
		// The failed batch is reported with its trailing blank line.
		assertEquals(List.of("INSERT INTO nowhere VALUES (1)\n\n"), reporter.failed);
		assertEquals("go;|b|", query(db, "", "SELECT s FROM t ORDER BY id"));

		// Neither the parse-only run nor the estimated-plan run stores its row: the last assertion
		// has no c and no d.
		db.executeScript(new StringReader("INSERT INTO t VALUES (3, N'c')"), "", new SQLOptions.Builder().parseOnly(true).build());
		db.executeScript(new StringReader("INSERT INTO t VALUES (4, N'd')"), "", new SQLOptions.Builder().generateQueryPlan(SQLPlanType.ESTIMATED).build());
		List<Integer> prepared = new ArrayList<>();
		// The prepare callback gets the zero-based batch index, once per batch.
		db.executeScript(new StringReader("INSERT INTO t VALUES (5, N'e')\nGO\nINSERT INTO t VALUES (6, N'f')"), "",
				new SQLOptions.Builder().prepareStatement((i, ps) -> prepared.add(i)).build());
		assertEquals(List.of(0, 1), prepared);
		// A runner set to a lower-case delimiter still splits at the upper-case GO line, since
		// both rows 7 and 8 arrive.
		AScriptRunner<?> lowerCase = (AScriptRunner<?>) db.createRunner("", null);
		lowerCase.setDelimiter("go");
		db.executeScript(new StringReader("INSERT INTO t VALUES (7, N'g')\nGO\nINSERT INTO t VALUES (8, N'h')"), lowerCase, "", List.of(), new SQLOptions());
		assertEquals("go;|b|e|f|g|h|", query(db, "", "SELECT s FROM t ORDER BY id"));
	}

	@Test
	void reportsDatabasesSessionsAndTransactions() throws Exception {
		SQLServerDatabase db = database("sessions");
		// The driver answers master..sysdatabases from H2's schemata, and PUBLIC is H2's default
		// schema.
		assertTrue(db.checkConnection());
		assertTrue(db.getDatabases().contains("PUBLIC"), db.getDatabases().toString());

		IScriptRunner runner = db.createRunner("", null);
		// The runner's session id must match H2's own SESSION_ID() on that same connection.
		try (ResultSet rs = runner.getConnection().createStatement().executeQuery("SELECT SESSION_ID()")) {
			rs.next();
			assertEquals(rs.getString(1), runner.getSessionId());
		}
		// The transaction opened in the second batch stays open because the same runner, and so
		// its connection, is passed to the next executeScript; the COMMIT there ends it.
		db.executeScript(new StringReader("CREATE TABLE tx (id INT)\nGO\nBEGIN TRANSACTION;\nINSERT INTO tx VALUES (1)"), runner, "", List.of(), new SQLOptions());
		assertEquals(1, runner.openTransactions());
		db.executeScript(new StringReader("COMMIT"), runner, "", List.of(), new SQLOptions());
		assertEquals(0, runner.openTransactions());
		assertTrue(runner.isAlive());
		runner.closeConnection();
	}

	@Test
	void tableOperatorCreatesOpensFillsScriptsAndRemovesTables() throws Exception {
		SQLServerDatabase db = database("tables");
		ITableOperator operator = db.getDatabaseOperator().getTableOperator();
		// No insert below supplies id, so its values 1, 2 and 3 come from the database.
		List<Column> columns = List.of(new Column("id", new ColumnType(DataType.INT, Optional.empty(), Optional.empty(), true)),
				new Column("name", new ColumnType(DataType.VARCHAR, 50, 0)), new Column("note", ColumnType.TEXT),
				new Column("born", ColumnType.DATETIME), new Column("score", ColumnType.FLOAT),
				new Column("amount", new ColumnType(DataType.NUMERIC, 10, 2)));
		ITable table = operator.openOrCreate("", "people", null, columns);
		// NUMERIC(10, 2) prints only its length of 10; the 2 reads back through getPrecision.
		assertEquals(List.of("INT", "VARCHAR (50)", "TEXT", "DATETIME", "FLOAT", "NUMERIC (10)"),
				table.getColumns().stream().map(c -> c.getStandardType().get().toString()).toList());
		assertEquals(Optional.of(2), table.getColumns().get(5).getStandardType().get().getPrecision());
		// Opening with an empty column list finds the existing six columns rather than creating
		// anything.
		assertEquals(6, operator.openOrCreate("", "people", null, List.of()).getColumns().size());
		List<Statement> statements = new ArrayList<>();
		// This second database records every statement its connections create, so the check below
		// can show that open() closed all of them.
		new SQLServerDatabase(new SQLServerDatabaseConfig(null, null, null, false, null, "jdbc:sqlserver-standin:tables", null)) {
			@Override
			public Connection createConnection(String database, Object options) throws SQLException {
				return tracked(super.createConnection(database, options), statements);
			}
		}.getDatabaseOperator().getTableOperator().open("", "people", null);
		assertTrue(allClosed(statements));

		List<Object[]> rows = new ArrayList<>();
		// The apostrophe tests quoting in scripts, and the second row tests nulls and a midnight
		// timestamp.
		rows.add(new Object[] { "Ann", "it's", Timestamp.valueOf("2001-02-03 04:05:06.007"), 12345678.91, 12.25 });
		rows.add(new Object[] { null, null, Timestamp.valueOf("2001-02-03 00:00:00"), null, null });
		operator.insert(table, columns.subList(1, 6), binder(rows));
		// The bulk insert fills only name and score, so row 3 has null in the other columns.
		operator.insert(table, new ArrayList<>(List.of(new ColumnMapping(columns.get(1), 1), new ColumnMapping(columns.get(4), 4))),
				bulk(List.<Object[]>of(new Object[] { "Bo", 2.5 })));
		String all = "SELECT CONCAT(id, '/', name, '/', note, '/', born, '/', score, '/', amount) FROM ";
		String people = query(db, "", all + "people ORDER BY id");
		// CONCAT turns nulls into empty text, and the FLOAT 12345678.91 prints as 1.234567891E7.
		assertEquals("1/Ann/it's/2001-02-03 04:05:06.007/1.234567891E7/12.25|2///2001-02-03 00:00:00//|3/Bo///2.5/|", people);

		// The table script, replayed after TRUNCATE, must rebuild the same rows, so it has to
		// carry their data.
		ByteArrayOutputStream tableScript = new ByteArrayOutputStream();
		operator.script(table, tableScript, new ScriptOptions());
		operator.truncate(table);
		assertEquals("", query(db, "", all + "people"));
		db.executeScript(new StringReader(tableScript.toString(StandardCharsets.UTF_8)), "", new SQLOptions());
		assertEquals(people, query(db, "", all + "people ORDER BY id"));

		ITable copy = operator.create("", "people_copy", null, columns);
		ScriptOptions options = new ScriptOptions();
		// A script made from a bare ResultSet has no table of its own, so the target name is
		// given, bracketed as SQL Server writes it.
		options.setTableName("[people_copy]");
		ByteArrayOutputStream copyScript = new ByteArrayOutputStream();
		try (Connection c = db.createConnection("", null); ResultSet rs = c.createStatement().executeQuery("SELECT * FROM people")) {
			operator.script(rs, copyScript, options);
		}
		db.executeScript(new StringReader(copyScript.toString(StandardCharsets.UTF_8)), "", new SQLOptions());
		assertEquals(people, query(db, "", all + "people_copy ORDER BY id"));

		// delete() empties people_copy but keeps the table, while drop() removes people, so one
		// sysobjects entry remains.
		operator.truncate(table);
		operator.delete(copy);
		assertEquals("0|0|", query(db, "", "SELECT COUNT(*) FROM people UNION ALL SELECT COUNT(*) FROM people_copy"));
		operator.drop(table);
		assertEquals("1|", query(db, "", "SELECT COUNT(*) FROM sysobjects WHERE name IN ('people', 'people_copy')"));
	}

	@Test
	void buildsAMicrosoftUrlWhenNoneIsSet() {
		SQLServerDatabase db = new SQLServerDatabase(new SQLServerDatabaseConfig("db.example", "sa", "pw", false, null, null, null));
		// With no URL set, one is built from host, user and password. The application name
		// defaults to DBRunner.
		assertEquals("jdbc:sqlserver://db.example;databaseName=;user=sa;password=pw;lastUpdateCount=false;selectMethod=direct;"
				+ "responseBuffering=adaptive;applicationName=DBRunner", db.getConnectionUrl());
		SQLServerDatabase ad = new SQLServerDatabase(new SQLServerDatabaseConfig("db.example", null, null, true, "App", null, null));
		// With the integrated-security flag set, the URL asks for integrated security, and the
		// given application name ends it.
		assertTrue(ad.getConnectionUrl().contains(";integratedSecurity=true;") && ad.getConnectionUrl().endsWith(";applicationName=App"));
	}

	@Test
	void databasesFromEqualConfigsAreEqual() {
		// Equality follows the config: the same seven values give equal databases, and changing
		// only the last one gives unequal ones.
		SQLServerDatabase db = new SQLServerDatabase(new SQLServerDatabaseConfig("db.example", "sa", "pw", false, null, null, "Main"));
		assertEquals(db, new SQLServerDatabase(new SQLServerDatabaseConfig("db.example", "sa", "pw", false, null, null, "Main")));
		assertNotEquals(db, new SQLServerDatabase(new SQLServerDatabaseConfig("db.example", "sa", "pw", false, null, null, "Other")));
	}
}
