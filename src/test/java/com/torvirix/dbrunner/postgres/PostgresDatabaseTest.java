/*
 * Tests PostgresDatabase against a live server, reached through a URL whose server and credentials
 * come from system properties. It checks how scripts are cut into batches, how a named database is
 * reached from a runner, which databases are listed, and how the table operator maps types, keeps
 * quoted names and inserts rows. Each test drops its tables before use, so reruns start clean.
 */
package com.torvirix.dbrunner.postgres;

import static com.torvirix.dbrunner.TestDb.binder;
import static com.torvirix.dbrunner.TestDb.bulk;
import static com.torvirix.dbrunner.TestDb.config;
import static com.torvirix.dbrunner.TestDb.query;
import static com.torvirix.dbrunner.TestDb.setting;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * PostgresDatabase against the PostgreSQL server that the test command starts.
 */
class PostgresDatabaseTest {

	static final String SERVER = setting("postgres.server", "localhost:5432");
	static final String CREDENTIALS = "?user=" + setting("postgres.user", "dbrunner") + "&password=" + setting("postgres.password", "dbrunner");
	static final String URL = "jdbc:postgresql://" + SERVER + "/dbrunner" + CREDENTIALS;

	final PostgresDatabase db = new PostgresDatabase(config(URL));

	@Test
	void runsTheScriptInBatchesAtLinesEndingWithSemicolon() throws Exception {
		RecordingReporter reporter = new RecordingReporter();
		db.executeScript(new StringReader("DROP TABLE IF EXISTS batches;\nCREATE TABLE batches (id INT,\n  s TEXT);\n"
				+ "INSERT INTO batches VALUES (1, 'a;b');\nINSERT INTO batches VALUES (2, 'c')"), "", List.of(reporter), new SQLOptions());
		// A batch ends at a line ending in a semicolon. Each reported batch keeps its newline but
		// loses the semicolon, the two-line CREATE stays whole, and the semicolon inside 'a;b'
		// does not split. The last line, with no semicolon, forms a batch of its own.
		assertEquals(List.of("DROP TABLE IF EXISTS batches\n", "CREATE TABLE batches (id INT,\n  s TEXT)\n",
				"INSERT INTO batches VALUES (1, 'a;b')\n", "INSERT INTO batches VALUES (2, 'c')"), reporter.started);
		assertEquals("a;b|c|", query(db, "", "SELECT s FROM batches ORDER BY id"));
	}

	@Test
	void runsInTheNamedDatabaseOnItsOwnAndOnACreatedRunner() throws Exception {
		String script = "DROP TABLE IF EXISTS here;\nCREATE TABLE here AS SELECT current_database() AS d;";
		// The script creates its table in dbrunner_other, while a connection to the default
		// database still reports dbrunner.
		db.executeScript(new StringReader(script), "dbrunner_other", new SQLOptions());
		assertEquals("dbrunner_other|", query(db, "dbrunner_other", "SELECT d FROM here"));
		assertEquals("dbrunner|", query(db, "", "SELECT current_database()"));

		IScriptRunner runner = db.createRunner("", null);
		Connection first = runner.getConnection();
		// PostgreSQL cannot switch databases on an open connection. The runner's first connection
		// ends up closed, and the table is still created in dbrunner_other.
		db.executeScript(new StringReader(script.replace("here", "there")), runner, "dbrunner_other", List.of(), new SQLOptions());
		assertTrue(first.isClosed());
		assertEquals("dbrunner_other|", query(db, "dbrunner_other", "SELECT d FROM there"));
		runner.closeConnection();
	}

	@Test
	void listsDatabasesAndChecksConnections() throws Exception {
		List<String> databases = db.getDatabases();
		assertTrue(databases.containsAll(List.of("dbrunner", "dbrunner_other")), databases.toString());
		// template1 must be left out of the list.
		assertFalse(databases.contains("template1"));
		assertTrue(db.checkConnection());
		assertFalse(new PostgresDatabase(config(URL + "wrong")).checkConnection());
	}

	@Test
	void tableOperatorCreatesOpensFillsAndRemovesTables() throws Exception {
		db.executeScript(new StringReader("DROP TABLE IF EXISTS pg_items"), "", new SQLOptions());
		ITableOperator operator = db.getDatabaseOperator().getTableOperator();
		// Row Label has a space and capitals, so it only works as a quoted name.
		List<Column> columns = List.of(new Column("id", ColumnType.INT), new Column("Row Label", new ColumnType(DataType.VARCHAR, 50, 0)),
				new Column("note", ColumnType.TEXT), new Column("amount", new ColumnType(DataType.NUMERIC, 10, 2)));
		ITable table = operator.openOrCreate("dbrunner", "pg_items", null, columns);
		// INT comes back UNSUPPORTED, while VARCHAR, TEXT and NUMERIC map to standard types, and
		// the quoted name keeps its space and case.
		assertEquals(List.of("UNSUPPORTED", "VARCHAR", "TEXT", "NUMERIC"),
				table.getColumns().stream().map(c -> c.getStandardType().get().getType().name()).toList());
		assertEquals("Row Label", table.getColumns().get(1).getName());
		assertEquals(4, operator.openOrCreate("dbrunner", "pg_items", null, List.of()).getColumns().size());

		List<Object[]> rows = new ArrayList<>();
		rows.add(new Object[] { 1, "one" });
		rows.add(new Object[] { 2, null });
		operator.insert(table, columns.subList(0, 2), binder(rows));
		// The bulk row maps to id and note, so row 3 gets a null Row Label and stores its text in
		// note.
		operator.insert(table, new ArrayList<>(List.of(new ColumnMapping(columns.get(0), 0), new ColumnMapping(columns.get(2), 1))),
				bulk(List.<Object[]>of(new Object[] { 3, "it's" })));
		assertEquals("one|null|null|", query(db, "", "SELECT \"Row Label\" FROM pg_items ORDER BY id"));
		assertEquals("it's|", query(db, "", "SELECT note FROM pg_items WHERE id = 3"));

		// truncate leaves the table in place but empty; drop then removes it from
		// information_schema.
		operator.truncate(table);
		assertEquals("", query(db, "", "SELECT id FROM pg_items"));
		operator.drop(table);
		assertEquals("0|", query(db, "", "SELECT COUNT(*) FROM information_schema.tables WHERE table_name = 'pg_items'"));
	}
}
