/*
 * Splits a DB2 script into statement texts with an ANTLR lexer and parser. The parse uses SLL
 * prediction and one listener that turns the first lexer or parser syntax error into a
 * ParseCancellationException, so callers get either a split or an exception. Each statement is cut
 * from the original script between its first and last token offsets.
 */
package com.torvirix.dbrunner.db2;

import com.siggemannen.codeparser.antler.CaseChangingCharStreamUpper;
import com.siggemannen.codeparser.antler.Db2Lexer;
import com.siggemannen.codeparser.antler.Db2Parser;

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
import org.antlr.v4.runtime.misc.ParseCancellationException;

public class ParserUtil
{
	public static List<String> parse(String script)
	{
		return parse(script, false);
	}

	public static List<String> parse(String script, boolean showDetails)
	{
		CharStream charStream = CharStreams.fromString(script);
		CaseChangingCharStreamUpper upper = new CaseChangingCharStreamUpper(charStream);
		Db2Lexer lexer = new Db2Lexer(upper);
		CommonTokenStream tokens = new CommonTokenStream(lexer);
		Db2Parser parser = new Db2Parser(tokens);

		// The default listeners are removed so errors reach only the listener added below, which
		// aborts the parse instead of letting the parser recover.
		lexer.removeErrorListeners();
		parser.removeErrorListeners();

		parser.setTrace(showDetails);
		parser.setProfile(showDetails);
		// SLL is faster than full LL. Input it cannot handle ends in a syntax error, and therefore
		// in the exception.
		parser.getInterpreter().setPredictionMode(PredictionMode.SLL);
		parser.setBuildParseTree(true);

		ANTLRErrorListener listener = new ANTLRErrorListener()
		{
			@Override public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine, String msg, RecognitionException e) {
				String message = "line " + line + ":" + charPositionInLine + " " + msg;
				System.out.println(message);
				if(e != null)
					e.printStackTrace();
				throw new ParseCancellationException(message, e);
			}

			// Ambiguity and full-context reports are ignored, so only syntax errors stop the
			// parse.
			@Override public void reportAmbiguity(Parser recognizer, DFA dfa, int startIndex, int stopIndex, boolean exact, BitSet ambigAlts, ATNConfigSet configs)
			{
			}

			@Override public void reportAttemptingFullContext(Parser recognizer, DFA dfa, int startIndex, int stopIndex, BitSet conflictingAlts, ATNConfigSet configs)
			{
			}

			@Override public void reportContextSensitivity(Parser recognizer, DFA dfa, int startIndex, int stopIndex, int prediction, ATNConfigSet configs)
			{
			}
		};

		lexer.addErrorListener(listener);
		parser.addErrorListener(listener);
		Db2Parser.Db2_fileContext tree = parser.db2_file();
		List<String> execs = new ArrayList<>();
		Db2Parser.BatchContext batch = tree.batch();
		// A file without a batch yields an empty list.
		if(batch != null)
		{
			for(Db2Parser.Sql_statementContext sqlStatement : batch.sql_statement())
			{
				if(sqlStatement == null)
					continue;
				try {
					// Stop indexes are inclusive, so a statement whose tokens span characters 0 to
					// 7 is taken as substring(0, 8).
					execs.add(script.substring(sqlStatement.getStart().getStartIndex(), sqlStatement.getStop().getStopIndex() + 1));
				} catch(Exception ex) {
					// If a statement's offsets cannot be read, the whole script is appended after
					// the statements already collected, and the list is returned at once.
					execs.add(script);
					return execs;
				}
			}
		}
		return execs;
	}

}
