/*
 * Runs Oracle scripts one statement at a time. executeByBatches reads the whole script and parses
 * it with the PL/SQL grammar, ignoring errors. It then cuts out the exact source text of each
 * top-level unit statement or SQL*Plus command and runs the pieces in order, stopping when one
 * reports cancel on error. If cutting fails, the whole script runs as a single statement.
 * getCurrentDatabase caches the global name until runCommand clears it, and open transactions are
 * always reported as zero.
 */
package com.torvirix.dbrunner.oracle;

import com.torvirix.dbrunner.ADatabase;
import com.torvirix.dbrunner.AScriptRunner;
import com.torvirix.dbrunner.IProgressReporter;
import com.torvirix.dbrunner.NewLineReader;
import com.torvirix.dbrunner.SQLOptions;
import com.siggemannen.codeparser.antler.CaseChangingCharStreamUpper;
import com.siggemannen.codeparser.antler.PlSqlLexer;
import com.siggemannen.codeparser.antler.PlSqlParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.atn.ATNConfigSet;
import org.antlr.v4.runtime.atn.PredictionMode;
import org.antlr.v4.runtime.dfa.DFA;
import org.antlr.v4.runtime.tree.ParseTree;

/**
 * ScriptRunner for ORACLE
 */
public class OracleScriptRunner extends AScriptRunner<OracleDatabase> {

	public OracleScriptRunner(final Connection connection, final OracleDatabase database) {
		super(connection, database);
		// Scripts are not sent whole; executeByBatches below splits them into single statements.
		setSendFullScript(false);
		setAutoCommit(true);
	}

	@Override
	protected void executeByBatches(final Reader reader, final List<IProgressReporter> reporter, final SQLOptions options)
	        throws SQLException, UnsupportedEncodingException, IOException {

		// The character indexes used for substring below refer to this exact string.
		final String script = NewLineReader.readAll(reader);

		final CharStream charStream = CharStreams.fromString(script);
		// The lexer sees an upper-cased view of the text, so keywords match in any case. Token
		// indexes still point into script, so the extracted statements keep their original casing.
		final CaseChangingCharStreamUpper upper = new CaseChangingCharStreamUpper(charStream);
		final PlSqlLexer lexer = new PlSqlLexer(upper);
		final CommonTokenStream tokens = new CommonTokenStream(lexer);
		final PlSqlParser parser = new PlSqlParser(tokens);

		// Removes ANTLR's default console listeners so that parse problems are not printed.
		lexer.removeErrorListeners();
		parser.removeErrorListeners();
		parser.setTrace(false);
		parser.setProfile(false);
		// SLL prediction is the faster mode. There is no retry with full LL, so input SLL cannot
		// handle just produces errors that the silent listener drops.
		parser.getInterpreter().setPredictionMode(PredictionMode.SLL);
		// The parse tree is needed because the split walks the children of sql_script.
		parser.setBuildParseTree(true);

		// Every method is empty, so syntax errors and ambiguity reports are discarded, and the
		// script still yields whatever statements the parser recovered.
		final ANTLRErrorListener listener = new ANTLRErrorListener() {
			@Override
			public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine, String msg,
			        RecognitionException e) {

			}

			@Override
			public void reportContextSensitivity(Parser recognizer, DFA dfa, int startIndex, int stopIndex, int prediction,
			        ATNConfigSet configs) {

			}

			@Override
			public void reportAttemptingFullContext(Parser recognizer, DFA dfa, int startIndex, int stopIndex,
			        BitSet conflictingAlts, ATNConfigSet configs) {

			}

			@Override
			public void reportAmbiguity(Parser recognizer, DFA dfa, int startIndex, int stopIndex, boolean exact, BitSet ambigAlts,
			        ATNConfigSet configs) {

			}
		};
		lexer.addErrorListener(listener);
		parser.addErrorListener(listener);

		final PlSqlParser.Sql_scriptContext context = parser.sql_script();

		final List<String> execs = new ArrayList<>();

		for (int i = 0; i < context.getChildCount(); i++) {
			final ParseTree tree = context.getChild(i);
			// Only top-level statement and SQL*Plus command nodes are kept. Other children,
			// including terminal tokens and any text between statements, are not executed.
			if (tree instanceof PlSqlParser.Unit_statementContext || tree instanceof PlSqlParser.Sql_plus_commandContext) {
				try {
					// The stop index is inclusive, hence the +1: a statement spanning characters 0
					// to 17 is taken as substring(0, 18).
					execs.add(script.substring(((ParserRuleContext) tree).getStart().getStartIndex(),
					        ((ParserRuleContext) tree).getStop().getStopIndex() + 1));
				} catch (Exception ex) {
					// Splitting the script failed, run it as a single statement instead
					ex.printStackTrace();
					// Statements already collected in execs are not run; only the whole script is
					// executed.
					executeStatement(script, reporter, options);
					return;
				}
			}
		}

		for (String exec : execs) {
			// A true result ends the loop, and later statements are not run.
			boolean cancelledOnError = executeStatement(exec, reporter, options);
			if (cancelledOnError) {
				break;
			}
		}
	}

	@Override
	public String getCurrentDatabase() throws SQLException {
		// Cached until the next command clears it in runCommand.
		if (currentDatabase != null) {
			return currentDatabase;
		}
		try (Statement statement = getConnection().createStatement(); ResultSet rs = statement.executeQuery("select GLOBAL_NAME from global_name");) {
			while (rs.next()) {
				String name = rs.getString("GLOBAL_NAME");
				// If there are several rows, the last one wins. If the query fails, the field
				// stays null and null is returned.
				currentDatabase = name != null ? name : ADatabase.DEFAULT_NO_DATABASE;
			}
		} catch (Exception e) {
			// Ignore, the cached value stays unset
		}
		return currentDatabase;
	}

	@Override
	public int openTransactions() {
		return 0;
	}

	@Override
	protected boolean runCommand(String command, SQLOptions options, Statement statement) throws SQLException {
		// Any command may change the session's database, so the next getCurrentDatabase call
		// queries again.
		currentDatabase = null;

		if (options.isParseOnly()) {
			try (PreparedStatement ps = connection.prepareStatement(command)) {
				// Preparing the statement is enough to check it, it is never executed.
			}
			return false;
		}

		// Returns true when the first result is a ResultSet.
		return statement.execute(command);
	}
}
