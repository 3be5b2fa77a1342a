/*
 * Runs scripts through the SQLite, Oracle and DB2 providers. It checks through RecordingReporter
 * which commands each one sends, then reads the tables back with TestDb.query. The shared SCRIPT
 * puts semicolons inside a string literal, a line comment and a block comment, and holds a doubled
 * quote, so a splitter that cut at every semicolon would break it.
 */
package com.torvirix.dbrunner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.torvirix.dbrunner.TestDb.config;
import static com.torvirix.dbrunner.TestDb.query;

import com.torvirix.dbrunner.db2.DB2Database;
import com.torvirix.dbrunner.db2.ParserUtil;
import com.torvirix.dbrunner.oracle.OracleDatabase;
import com.torvirix.dbrunner.sqlite.SQLiteDatabase;

import java.io.StringReader;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The statement splitters of SQLite, Oracle and DB2, each through its Database class.
 */
class SplitterTest {

	static final String SCRIPT = "CREATE TABLE t (id INT, s VARCHAR(20));\n"
			+ "INSERT INTO t VALUES (1, 'a;b'); -- a comment; with a semicolon\n"
			+ "/* c;d */ INSERT INTO t VALUES (2, 'it''s');\n";

	@Test
	void sqliteSplitsStatementsAndKeepsTriggersWhole(@TempDir Path dir) throws Exception {
		SQLiteDatabase db = new SQLiteDatabase(config("jdbc:sqlite:" + dir.resolve("test.db")));
		RecordingReporter reporter = new RecordingReporter();
		// The trigger body holds its own semicolons, one inside a string, plus bracket- and
		// backtick-quoted names. It must go as a single command, the fifth, making eight commands
		// in all.
		db.executeScript(new StringReader(SCRIPT
				+ "CREATE TABLE log (msg TEXT);\n"
				+ "CREATE TRIGGER tr AFTER INSERT ON t BEGIN\n"
				+ "  INSERT INTO log VALUES (CASE WHEN new.id > 2 THEN 'big;' ELSE 'small' END);\n"
				+ "  INSERT INTO [log] VALUES (`new`.s);\n"
				+ "END;\n"
				+ "BEGIN TRANSACTION;\nINSERT INTO t VALUES (3, 'c');\nCOMMIT"), "", List.of(reporter), new SQLOptions());
		assertEquals(List.of(), reporter.failed);
		assertEquals(8, reporter.started.size());
		assertTrue(reporter.started.get(4).endsWith("END"), reporter.started.get(4));
		assertEquals("a;b|it's|c|", query(db, null, "SELECT s FROM t ORDER BY id"));
		// The trigger exists only from the third INSERT on, so log gets just the two rows that id
		// 3 writes: 'big;' from the CASE and 'c' from new.s.
		assertEquals("big;|c|", query(db, null, "SELECT msg FROM log"));
	}

	@Test
	void oracleSendsPlSqlUnitsWholeAndSkipsSlashLines() throws Exception {
		OracleDatabase db = new OracleDatabase(config("jdbc:h2:mem:oracle_split;MODE=Oracle;DB_CLOSE_DELAY=-1"));
		RecordingReporter reporter = new RecordingReporter();
		// A PL/SQL block whose inner semicolon must not split it; the lone slash line after it
		// must not be sent.
		String block = "BEGIN\n  INSERT INTO t VALUES (9, 'x;y');\nEND;";
		db.executeScript(new StringReader(SCRIPT + block + "\n/\nPROMPT done; really\nINSERT INTO t VALUES (3, 'c');\n"), "",
				List.of(reporter), new SQLOptions());
		// Commands arrive without their trailing semicolon and comments, while the PROMPT line is
		// kept whole, semicolon included.
		assertEquals(List.of("CREATE TABLE t (id INT, s VARCHAR(20))", "INSERT INTO t VALUES (1, 'a;b')",
				"INSERT INTO t VALUES (2, 'it''s')", block, "PROMPT done; really", "INSERT INTO t VALUES (3, 'c')"), reporter.started);
		// H2 rejects the block and PROMPT, yet the run goes on to the last INSERT.
		assertEquals(List.of(block, "PROMPT done; really"), reporter.failed);
		assertEquals("a;b|it's|c|", query(db, null, "SELECT s FROM t ORDER BY id"));
	}

	@Test
	void db2KeepsCompoundStatementsWholeAndRunsUnreadableScriptsAsOne() throws Exception {
		String procedure = "CREATE PROCEDURE p() BEGIN ATOMIC DECLARE x INT; IF x = 1 THEN SET x = 2; END IF;"
				+ " SET x = CASE WHEN x = 1 THEN 2 ELSE 3 END; BEGIN SET x = 4; END; END";
		// parse keeps the BEGIN ATOMIC body whole across nested IF, CASE and BEGIN ... END with
		// semicolons inside, and still splits the statements around it.
		assertEquals(List.of("SELECT 1", procedure, "SELECT 'a;b'"), ParserUtil.parse("SELECT 1;\n" + procedure + ";\nSELECT 'a;b'"));

		DB2Database db = new DB2Database(config("jdbc:h2:mem:db2_split;MODE=DB2;DB_CLOSE_DELAY=-1"));
		db.executeScript(new StringReader(SCRIPT), "", new SQLOptions());
		assertEquals("a;b|it's|", query(db, null, "SELECT s FROM t ORDER BY id"));

		RecordingReporter reporter = new RecordingReporter();
		// The unclosed quote leaves the script unparseable, so it is sent whole as one command.
		String unreadable = "INSERT INTO t VALUES (3, 'c');\nSELECT 'open";
		db.executeScript(new StringReader(unreadable), "", List.of(reporter), new SQLOptions());
		assertEquals(List.of(unreadable), reporter.started);
	}

	@Test
	void db2StopsAtTheFirstFailingStatementWhenAsked() throws Exception {
		DB2Database db = new DB2Database(config("jdbc:h2:mem:db2_stop;MODE=DB2;DB_CLOSE_DELAY=-1"));
		String script = "INSERT INTO t VALUES (1);\nINSERT INTO no_such_table VALUES (2);\nINSERT INTO t VALUES (3);";
		db.executeScript(new StringReader("CREATE TABLE t (id INT)"), "", new SQLOptions());
		RecordingReporter stopped = new RecordingReporter();
		db.executeScript(new StringReader(script), "", List.of(stopped), new SQLOptions.Builder().setStopBatchesAtFirstError(true).build());
		// The second statement fails and stops the run, so only two were started and only id 1
		// landed. The default run below goes on past the failure and adds 1 and 3.
		assertEquals(2, stopped.started.size());
		assertEquals("1|", query(db, null, "SELECT id FROM t ORDER BY id"));
		db.executeScript(new StringReader(script), "", List.of(new RecordingReporter()), new SQLOptions());
		assertEquals("1|1|3|", query(db, null, "SELECT id FROM t ORDER BY id"));
	}
}
