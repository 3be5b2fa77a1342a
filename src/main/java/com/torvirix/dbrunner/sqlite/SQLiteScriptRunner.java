/*
 * Runs SQL scripts against SQLite by splitting them into single statements with an ANTLR SQLite
 * grammar. executeByBatches reads the whole script, parses it, cuts each statement's text out of
 * the original string and passes the pieces in order to executeStatement, stopping early when that
 * reports cancel-on-error; runCommand then either only prepares or really executes each piece.
 */
package com.torvirix.dbrunner.sqlite;

import com.torvirix.dbrunner.AScriptRunner;
import com.torvirix.dbrunner.IProgressReporter;
import com.torvirix.dbrunner.NewLineReader;
import com.torvirix.dbrunner.SQLOptions;
import com.siggemannen.codeparser.antler.CaseChangingCharStreamUpper;
import com.siggemannen.codeparser.antler.SQLiteLexer;
import com.siggemannen.codeparser.antler.SQLiteParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.antlr.v4.runtime.ANTLRErrorListener;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.atn.ATNConfigSet;
import org.antlr.v4.runtime.atn.PredictionMode;
import org.antlr.v4.runtime.dfa.DFA;

public class SQLiteScriptRunner extends AScriptRunner<SQLiteDatabase> {

	public SQLiteScriptRunner(Connection connection, SQLiteDatabase database) {
		super(connection, database);
		setSendFullScript(false);
		setAutoCommit(true);
	}
	
	@Override
	protected void executeByBatches(Reader reader, List<IProgressReporter> reporter, SQLOptions options) throws SQLException, UnsupportedEncodingException, IOException {
		
		// Split the script into statements with the SQLite parser and send them
		// one statement at a time when the connection is in auto-commit.
		String script = NewLineReader.readAll(reader);
		
		CharStream charStream = CharStreams.fromString(script);
		CaseChangingCharStreamUpper upper = new CaseChangingCharStreamUpper(charStream);
		SQLiteLexer lexer = new SQLiteLexer(upper);
		CommonTokenStream tokens = new CommonTokenStream(lexer);
		SQLiteParser parser = new SQLiteParser(tokens);
		// The default listeners are swapped for one whose methods do nothing, so syntax errors and
		// ambiguity reports are neither printed nor thrown and the parser keeps its normal error
		// recovery.
		lexer.removeErrorListeners();
		parser.removeErrorListeners();
		parser.setTrace(false);
		parser.setProfile(false);
		parser.getInterpreter().setPredictionMode(PredictionMode.SLL);
		// The tree must be built because the statement contexts are read from it after parsing.
		parser.setBuildParseTree(true);
		ANTLRErrorListener listener = new ANTLRErrorListener() {
			@Override
			public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine,
					String msg, RecognitionException e) {
			}

			@Override
			public void reportContextSensitivity(Parser recognizer, DFA dfa, int startIndex, int stopIndex,
					int prediction, ATNConfigSet configs) {
			}

			@Override
			public void reportAttemptingFullContext(Parser recognizer, DFA dfa, int startIndex, int stopIndex,
					BitSet conflictingAlts, ATNConfigSet configs) {
			}

			@Override
			public void reportAmbiguity(Parser recognizer, DFA dfa, int startIndex, int stopIndex, boolean exact,
					BitSet ambigAlts, ATNConfigSet configs) {
			}
		};
		lexer.addErrorListener(listener);
		parser.addErrorListener(listener);
		SQLiteParser.ParseContext context = parser.parse();
		
		List<SQLiteParser.Sql_stmt_listContext> list = context.sql_stmt_list();
		
		List<String> execs = new ArrayList<>();
		
		try {
			for (SQLiteParser.Sql_stmt_listContext statementList: list) {
				for (SQLiteParser.Sql_stmtContext stmt: statementList.sql_stmt()) {
					// Token start and stop indices are positions in the char stream made from this
					// same script, and the stop index is inclusive, hence the + 1: in "SELECT 1;
					// SELECT 2" the first statement spans 0 to 7 and substring(0, 8) yields
					// "SELECT 1".
					execs.add(script.substring(stmt.getStart().getStartIndex(), stmt.getStop().getStopIndex() + 1));
				}
			}
		} catch (Exception ex ) {
			// Nothing has been executed yet when slicing fails, so the whole unsplit script is
			// sent as one statement instead.
			ex.printStackTrace();
			executeStatement(script, reporter, options);
			return;
		}
		
		for (String exec: execs) {
			// A true result means execution should stop, so the remaining statements are skipped.
			boolean wasCancelOnError = executeStatement(exec, reporter, options);
			if (wasCancelOnError) {
				break;
			}
		}
	}
	
	@Override
	public int openTransactions() {
		return 0;
	}
	
	@Override
	protected boolean runCommand(String command, SQLOptions options, Statement statement) throws SQLException {
		currentDatabase = null; // Don't know what the current one is.
		// In parse-only mode the statement is only prepared and closed, never run, and false is
		// returned; otherwise the result is that of Statement.execute, true when the first result
		// is a result set.
		if (options.isParseOnly()) {
			// Preparing the statement is enough to validate it
			try (PreparedStatement ps = connection.prepareStatement(command)) {
				return false;
			}
		} else {
			return statement.execute(command);
		}
	}

}
