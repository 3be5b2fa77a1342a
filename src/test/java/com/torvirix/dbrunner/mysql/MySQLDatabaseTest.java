/*
 * Tests MySQLDatabase against a live server whose address and credentials come from system
 * properties, with local defaults. The tests rely on the databases dbrunner and dbrunner_other
 * existing beforehand. Each test drops and recreates its own tables there, then checks results
 * through TestDb.query on fresh connections. Runs are checked for sending scripts whole, picking
 * the database per run, building a URL, reporting sessions and open transactions, and creating,
 * filling and removing tables through the table operator.
 */
package com.torvirix.dbrunner.mysql;

import static com.torvirix.dbrunner.TestDb.binder;
import static com.torvirix.dbrunner.TestDb.bulk;
import static com.torvirix.dbrunner.TestDb.config;
import static com.torvirix.dbrunner.TestDb.query;
import static com.torvirix.dbrunner.TestDb.setting;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvirix.dbrunner.DatabaseServerConfig;
import com.torvirix.dbrunner.IScriptRunner;
import com.torvirix.dbrunner.RecordingReporter;
import com.torvirix.dbrunner.SQLOptions;
import com.torvirix.dbrunner.table.Column;
import com.torvirix.dbrunner.table.ColumnMapping;
import com.torvirix.dbrunner.table.ColumnType;
import com.torvirix.dbrunner.table.DataType;
import com.torvirix.dbrunner.table.ITable;
import com.torvirix.dbrunner.table.ITableOperator;

import java.io.StringReader;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * MySQLDatabase against the MariaDB server that the test command starts.
 */
class MySQLDatabaseTest {

	static final String SERVER = setting("mysql.server", "localhost:3306");
	static final String USER = setting("mysql.user", "dbrunner");
	static final String PASSWORD = setting("mysql.password", "dbrunner");
	/**
	 * Puts the credentials in the query string; a later test builds a URL with them in the
	 * user-info part and no query at all.
	 */
	static final String URL = "jdbc:mysql://" + SERVER + "/dbrunner?user=" + USER + "&password=" + PASSWORD;

	/**
	 * JUnit creates a new instance of the class for each test method, so each test gets its own
	 * database object.
	 */
	final MySQLDatabase db = new MySQLDatabase(config(URL));

	@Test
	void runsTheWholeScriptInOneCallOnAUrlWithAndWithoutQuery() throws Exception {
		RecordingReporter reporter = new RecordingReporter();
		String script = "DROP TABLE IF EXISTS whole;\nCREATE TABLE whole (id INT);\nINSERT INTO whole VALUES (1);\nINSERT INTO whole VALUES (2);\n";
		db.executeScript(new StringReader(script), "", List.of(reporter), new SQLOptions());
		// The reporter gets the whole script as one command, so all four statements go to the
		// server in a single call.
		assertEquals(List.of(script), reporter.started);
		assertEquals("1|2|", query(db, "", "SELECT id FROM whole ORDER BY id"));

		// Even without a query string, both INSERTs of the next script must run.
		MySQLDatabase noQuery = new MySQLDatabase(config("jdbc:mysql://" + USER + ":" + PASSWORD + "@" + SERVER + "/dbrunner"));
		noQuery.executeScript(new StringReader("INSERT INTO whole VALUES (3);\nINSERT INTO whole VALUES (4);"), "", new SQLOptions());
		assertEquals("1|2|3|4|", query(db, "", "SELECT id FROM whole ORDER BY id"));
	}

	@Test
	void runsInTheNamedDatabaseOnItsOwnAndOnACreatedRunner() throws Exception {
		// Naming dbrunner_other makes the script run there even though the URL names dbrunner, as
		// the DATABASE() value stored in the table shows.
		db.executeScript(new StringReader("DROP TABLE IF EXISTS named;\nCREATE TABLE named AS SELECT DATABASE() AS d"), "dbrunner_other", new SQLOptions());
		assertEquals("dbrunner_other|", query(db, "", "SELECT d FROM dbrunner_other.named"));

		IScriptRunner runner = db.createRunner("", null);
		// A runner made for the default database is switched to dbrunner_other by this call and
		// stays there afterwards.
		db.executeScript(new StringReader("DROP TABLE IF EXISTS on_runner;\nCREATE TABLE on_runner AS SELECT DATABASE() AS d"), runner, "dbrunner_other", List.of(), new SQLOptions());
		assertEquals("dbrunner_other|", query(db, "", "SELECT d FROM dbrunner_other.on_runner"));
		assertEquals("dbrunner_other", runner.getCurrentDatabase());
		runner.closeConnection();
	}

	@Test
	void listsDatabasesAndChecksConnections() throws Exception {
		assertTrue(db.getDatabases().containsAll(List.of("dbrunner", "dbrunner_other")), db.getDatabases().toString());
		assertTrue(db.checkConnection());
		assertFalse(new MySQLDatabase(config(URL + "wrong")).checkConnection());
	}

	@Test
	void buildsTheUrlFromServerUserAndPasswordWhenNoneIsSet() throws Exception {
		MySQLDatabase built = new MySQLDatabase(new DatabaseServerConfig(SERVER, USER, PASSWORD, null, null));
		// With no URL set, the URL is built from the server alone plus allowMultiQueries=true. The
		// credentials are not in it, yet the connection below is still valid.
		assertEquals("jdbc:mysql://" + SERVER + "?allowMultiQueries=true", built.getConnectionUrl());
		// The built URL names no database, so the script names dbrunner itself.
		built.executeScript(new StringReader("DROP TABLE IF EXISTS built;\nCREATE TABLE built (id INT);\nINSERT INTO built VALUES (7);"), "dbrunner", new SQLOptions());
		assertEquals("7|", query(db, "", "SELECT id FROM built"));
		assertTrue(built.createConnection(null, null).isValid(1));
	}

	@Test
	void reportsSessionIdAndOpenTransactions() throws Exception {
		db.executeScript(new StringReader("DROP TABLE IF EXISTS tx;\nCREATE TABLE tx (id INT) ENGINE=InnoDB"), "", new SQLOptions());
		IScriptRunner runner = db.createRunner("dbrunner", null);
		// getSessionId must equal the server's CONNECTION_ID() on the runner's own connection.
		try (ResultSet rs = runner.getConnection().createStatement().executeQuery("SELECT CONNECTION_ID()")) {
			rs.next();
			assertEquals(rs.getString(1), runner.getSessionId());
		}
		SQLOptions keepOpen = new SQLOptions.Builder().rollbackAllUncommitedTransactions(false).build();
		// With the rollback turned off, the INSERT stays uncommitted after the run, so
		// openTransactions counts one until the COMMIT run.
		runner.runScript(new StringReader("START TRANSACTION;\nINSERT INTO tx VALUES (1);"), List.of(), keepOpen);
		assertEquals(1, runner.openTransactions());
		runner.runScript(new StringReader("COMMIT"), List.of(), keepOpen);
		Thread.sleep(200); // the server refreshes INNODB_TRX at most every 100 ms
		assertEquals(0, runner.openTransactions());
		runner.closeConnection();
	}

	@Test
	void tableOperatorCreatesOpensFillsAndRemovesTables() throws Exception {
		db.executeScript(new StringReader("DROP TABLE IF EXISTS items"), "dbrunner", new SQLOptions());
		ITableOperator operator = db.getDatabaseOperator().getTableOperator();
		List<Column> columns = List.of(new Column("id", ColumnType.INT), new Column("name", new ColumnType(DataType.VARCHAR, 50, 0)),
				new Column("note", ColumnType.TEXT), new Column("data", ColumnType.VARBINARY), new Column("big", ColumnType.LONG));
		ITable table = operator.openOrCreate("dbrunner", "items", null, columns);
		// Names are wrapped in backticks, with any inner backtick doubled.
		assertEquals("`it``em`", db.getDatabaseOperator().getQuotedIdentifier("it`em"));
		// Reading the table back gives standard types for INT, VARCHAR and LONG. The TEXT and
		// VARBINARY columns come back UNSUPPORTED, though information_schema shows them created as
		// longtext and longblob.
		assertEquals(List.of("INT", "VARCHAR", "UNSUPPORTED", "UNSUPPORTED", "LONG"),
				table.getColumns().stream().map(c -> c.getStandardType().get().getType().name()).toList());
		assertEquals("longtext|longblob|", query(db, "", "SELECT data_type FROM information_schema.columns WHERE table_schema = 'dbrunner'"
				+ " AND table_name = 'items' AND column_name IN ('note', 'data') ORDER BY column_name DESC"));
		assertEquals(50, table.getColumns().get(1).getStandardType().get().getLength().get());
		// Opening the existing table with an empty column list reads back all five stored columns.
		assertEquals(5, operator.openOrCreate("dbrunner", "items", null, List.of()).getColumns().size());

		List<Object[]> rows = new ArrayList<>();
		rows.add(new Object[] { 1, "one" });
		rows.add(new Object[] { 2, null });
		// Binds the first two values of each row; the null name is stored as SQL NULL and comes
		// back from query as the text null.
		operator.insert(table, columns.subList(0, 2), binder(rows));
		// ManualBulker sorts the mapping in place, so it must be mutable
		operator.insert(table, new ArrayList<>(List.of(new ColumnMapping(columns.get(1), 1), new ColumnMapping(columns.get(0), 0))),
				bulk(List.<Object[]>of(new Object[] { 3, "it's" })));
		// Each mapping takes its value from the row index it names, so listing name before id
		// still stores id 3 with the name it's, quote intact.
		assertEquals("one|null|it's|", query(db, "dbrunner", "SELECT name FROM items ORDER BY id"));

		// truncate empties the table but keeps it. drop then removes it, so information_schema
		// counts no table of that name.
		operator.truncate(table);
		assertEquals("", query(db, "dbrunner", "SELECT name FROM items"));
		operator.drop(table);
		assertEquals("0|", query(db, "", "SELECT COUNT(*) FROM information_schema.tables WHERE table_name = 'items'"));
	}
}
