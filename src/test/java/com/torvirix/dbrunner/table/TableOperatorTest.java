/*
 * Tests the generic JDBC table operator: creating, opening, filling, emptying and dropping tables,
 * plus identifier quoting and the ManualBulker insert styles. The SQLite tests use a database file
 * in a per-test temporary directory and read back declared column types. The H2 test covers
 * TRUNCATE and DELETE. Results are read through TestDb.query, which writes each value followed by
 * '|'.
 */
package com.torvirix.dbrunner.table;

import static com.torvirix.dbrunner.TestDb.allClosed;
import static com.torvirix.dbrunner.TestDb.binder;
import static com.torvirix.dbrunner.TestDb.bulk;
import static com.torvirix.dbrunner.TestDb.config;
import static com.torvirix.dbrunner.TestDb.query;
import static com.torvirix.dbrunner.TestDb.tracked;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvirix.dbrunner.IDatabaseOperator;
import com.torvirix.dbrunner.SQLOptions;
import com.torvirix.dbrunner.jdbc.JDBCDatabase;
import com.torvirix.dbrunner.sqlite.SQLiteDatabase;

import java.io.StringReader;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The generic table operator (JDBCDatabaseOperator): on SQLite, which reports column types as
 * declared, and on H2 for TRUNCATE and DELETE, which SQLite lacks.
 */
class TableOperatorTest {

	/**
	 * JUnit gives each test method a fresh directory, so tables.db starts empty every time.
	 */
	@TempDir
	Path dir;

	/**
	 * The eight columns cover the standard types, a name with a space that forces quoting, and raw
	 * given as the native type SMALLINT.
	 */
	static final List<Column> COLUMNS = List.of(new Column("id", ColumnType.INT), new Column("first name", new ColumnType(DataType.VARCHAR, 40, 0)),
			new Column("note", ColumnType.TEXT), new Column("born", ColumnType.DATETIME), new Column("score", ColumnType.FLOAT),
			new Column("amount", new ColumnType(DataType.NUMERIC, 10, 2)), new Column("big", ColumnType.LONG), new Column("raw", "SMALLINT"));

	SQLiteDatabase sqlite() {
		return new SQLiteDatabase(config("jdbc:sqlite:" + dir.resolve("tables.db")));
	}

	@Test
	void createsFromStandardAndNativeTypesAndReadsThemBack() throws Exception {
		SQLiteDatabase db = sqlite();
		IDatabaseOperator databaseOperator = db.getDatabaseOperator();
		ITableOperator operator = databaseOperator.getTableOperator();
		// open() on a missing table throws rather than creating it.
		assertThrows(TableNotExistsException.class, () -> operator.open(null, "items", null));
		ITable table = operator.openOrCreate(null, "items", null, COLUMNS);
		// Types come back as declared, and raw's SMALLINT maps to the standard INT.
		assertEquals(List.of("INT", "VARCHAR", "TEXT", "DATETIME", "FLOAT", "NUMERIC", "LONG", "INT"),
				table.getColumns().stream().map(c -> c.getStandardType().get().getType().name()).toList());
		assertEquals(40, table.getColumns().get(1).getStandardType().get().getLength().get());
		// A table made by plain SQL also reads back its NVARCHAR length of 30.
		db.executeScript(new StringReader("CREATE TABLE wide (name NVARCHAR(30))"), "", new SQLOptions());
		assertEquals(30, operator.open(null, "wide", null).getColumns().get(0).getStandardType().get().getLength().get());
		assertEquals("first name", table.getColumns().get(1).getName());
		// With no columns given, openOrCreate opens the existing eight-column table.
		assertEquals(8, operator.openOrCreate(null, "items", null, List.of()).getColumns().size());
		// VARBINARY columns can't be created here and raise a TableException.
		assertThrows(TableException.class, () -> operator.create(null, "binary", null, List.of(new Column("b", ColumnType.VARBINARY))));

		// Names with a space or a leading digit are wrapped in double quotes, and an embedded
		// quote is doubled. A name starting with # is left bare.
		assertEquals("\"first name\"", databaseOperator.getQuotedIdentifier("first name"));
		assertEquals("\"a\"\"b\"", databaseOperator.getQuotedIdentifier("a\"b"));
		assertEquals("\"1st\"", databaseOperator.getQuotedIdentifier("1st"));
		assertEquals("#temp_1", databaseOperator.getQuotedIdentifier("#temp_1"));
	}

	@Test
	void insertsRowsFromABinderInBatchesAndFromBulks() throws Exception {
		SQLiteDatabase db = sqlite();
		ITableOperator operator = db.getDatabaseOperator().getTableOperator();
		ITable table = operator.create(null, "items", null, COLUMNS);
		List<Object[]> rows = new ArrayList<>();
		// Each of the 1000 rows gives only id and first name; the count of 1000 and the maximum id
		// of 999 show that no row was lost.
		for (int i = 0; i < 1000; i++) {
			rows.add(new Object[] { i, "name " + i });
		}
		operator.insert(table, COLUMNS.subList(0, 2), binder(rows));
		assertEquals("1000|999|", query(db, null, "SELECT COUNT(*) FROM items UNION ALL SELECT MAX(id) FROM items"));

		// Negative ids keep these rows apart from the 1000 above.
		List<Object[]> bulkRows = List.of(new Object[] { -1, "it's" }, new Object[] { -2, null }, new Object[] { -3, "c" });
		operator.insert(table, new ArrayList<>(List.of(new ColumnMapping(COLUMNS.get(0), 0), new ColumnMapping(COLUMNS.get(1), 1))), bulk(bulkRows));
		List<Statement> statements = new ArrayList<>();
		try (Connection c = tracked(db.createConnection(null, null), statements)) {
			// The empty braces make an anonymous subclass. Each style inserts the same three rows
			// again, and although the mappings list first name before id, the values still land in
			// their own columns.
			for (ManualBulker.Style style : List.of(ManualBulker.Style.UNION, ManualBulker.Style.PREPARED_STATEMENTS)) {
				new ManualBulker(2, style) {
				}.insert(db.getDatabaseOperator(), c, "items", new ArrayList<>(List.of(new ColumnMapping(COLUMNS.get(1), 1),
						new ColumnMapping(COLUMNS.get(0), 0))), bulk(bulkRows));
			}
			// This is checked before the connection closes, so it shows that the bulker itself
			// closed every statement.
			assertTrue(allClosed(statements));
		}
		// Each bulk row appears three times, once from the bulk insert and once from each style;
		// nulls read back as null.
		assertEquals("it's|it's|it's|null|null|null|c|c|c|", query(db, null, "SELECT \"first name\" FROM items WHERE id < 0 ORDER BY id DESC"));
	}

	@Test
	void truncatesDropsAndDeletesTables() throws Exception {
		// DATABASE_TO_UPPER=FALSE keeps the quoted lower-case names matching, and
		// DB_CLOSE_DELAY=-1 keeps the in-memory data between connections.
		JDBCDatabase db = new JDBCDatabase(config("jdbc:h2:mem:table_ops;DATABASE_TO_UPPER=FALSE;DB_CLOSE_DELAY=-1"));
		ITableOperator operator = db.getDatabaseOperator().getTableOperator();
		ITable table = operator.create(null, "items", null, COLUMNS.subList(0, 2));
		List<Object[]> row = new ArrayList<>();
		row.add(new Object[] { 1, "a" });
		operator.insert(table, COLUMNS.subList(0, 2), binder(row));
		// TRUNCATE removes the row but keeps the table for the next insert.
		operator.truncate(table);
		assertEquals("0|", query(db, null, "SELECT COUNT(*) FROM items"));
		try (Connection c = db.createConnection(null, null)) {
			// The VALUES style fills the emptied table with three rows.
			new ManualBulker(2, ManualBulker.Style.VALUES) {
			}.insert(db.getDatabaseOperator(), c, "items", new ArrayList<>(List.of(new ColumnMapping(COLUMNS.get(0), 0),
					new ColumnMapping(COLUMNS.get(1), 1))), bulk(List.of(new Object[] { 1, "a" }, new Object[] { 2, "b" }, new Object[] { 3, "c" })));
		}
		assertEquals("a|b|c|", query(db, null, "SELECT \"first name\" FROM items ORDER BY id"));
		// delete() empties the table, and drop() then removes it, so the open() below throws.
		operator.delete(table);
		assertEquals("0|", query(db, null, "SELECT COUNT(*) FROM items"));
		operator.drop(table);
		assertThrows(TableNotExistsException.class, () -> operator.open(null, "items", null));
	}
}
