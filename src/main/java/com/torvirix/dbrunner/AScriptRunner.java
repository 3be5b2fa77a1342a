/*
 * Runs a SQL script over one JDBC connection. The script goes either as one text or in batches
 * split at a delimiter, and reporters are told about each piece. runScript resets the cached
 * catalog and applies the auto-commit setting, then hands the reader to executeFullScript or
 * executeByBatches. Both send each piece through executeStatement, which calls the subclass's
 * runCommand. When auto-commit is off, work is committed after the script is read, and the finally
 * in runScript rolls back what is still open if the options ask for it. The setters should be
 * called before runScript, which reads their fields.
 */
package com.torvirix.dbrunner;

import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public abstract class AScriptRunner<E extends Database> implements IScriptRunner {
	
	protected static final String DEFAULT_DELIMITER = ";";

	protected Connection connection;

	protected boolean autoCommit;

	/**
	 * When true, the whole script is sent as one statement and the delimiter is ignored.
	 */
	protected boolean sendFullScript;

	protected String delimiter = DEFAULT_DELIMITER;

	/**
	 * When true, the delimiter must stand alone on its line, as with "GO", instead of ending a
	 * statement line.
	 */
	protected boolean fullLineDelimiter = false;

	/**
	 * When checked in executeStatement and true, each further statement is reported as cancelled
	 * and stops execution.
	 */
	private volatile boolean disposed = false;

	protected final E database;

	/**
	 * Cached catalog name that getCurrentDatabase fills lazily. Script runs, queries, commits,
	 * rollbacks and closing set it back to null so it is read again.
	 */
	protected String currentDatabase;

	
	public AScriptRunner(Connection connection, E database) {
		this.connection = connection;
		this.database = database;
	}

	
	public void setAutoCommit(boolean autoCommit) {
		this.autoCommit = autoCommit;
	}

	
	public void setSendFullScript(boolean sendFullScript) {
		this.sendFullScript = sendFullScript;
	}

	
	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	
	public void setFullLineDelimiter(boolean fullLineDelimiter) {
		this.fullLineDelimiter = fullLineDelimiter;
	}

	
	@Override
	public void runScript(Reader reader, List<IProgressReporter> reporter, SQLOptions options) throws SQLException, Exception {
		currentDatabase = null;
		if (options.isCancelled()) {
			return;
		}
		setAutoCommit();
		try {
			// Batches are chosen unless sendFullScript was set.
			if (sendFullScript) {
				executeFullScript(reader, reporter, options);
			} else {
				executeByBatches(reader, reporter, options);
			}
		} finally {
			// Runs after success and after failure. With auto-commit off and the rollback option
			// on, anything left uncommitted is rolled back.
			rollbackConnection(options);
		}
	}

	
	@Override
	public boolean isAlive() {
		try {
			// isValid waits at most one second.
			if (connection.isClosed() || !connection.isValid(1)) {
				return false;
			}
		} catch (SQLException e) {
			return false;
		} catch (Throwable tex) {
			// A non-SQL Throwable from the checks above falls back to running SELECT 1 with a
			// one-second query timeout, and only an SQLException from that counts as dead.
			try (Statement stmt = connection.createStatement()){
				stmt.setQueryTimeout(1);
				stmt.executeQuery("SELECT 1");
			}catch (SQLException e) {
				return false;
			}
		}
		return true;
	}

	
	@Override
	public void changeDatabase(String databaseName) throws SQLException {
		connection.setCatalog(databaseName);
		currentDatabase = databaseName;
	}

	
	@Override
	public Database getDatabase() {
		return database;
	}

	
	@Override
	public String getCurrentDatabase() throws SQLException {
		if (currentDatabase == null) {
			// A null catalog from the driver falls through to the default placeholder.
			currentDatabase = connection.getCatalog();
		}
		if (currentDatabase == null) {
			currentDatabase = ADatabase.DEFAULT_NO_DATABASE;
		}
		return currentDatabase;
	}

	
	@Override
	public Connection getConnection() {
		return connection;
	}

	
	public ResultSet executeQuery(String command) throws SQLException {
		currentDatabase = null;
		// The statement is not closed here. The caller must close it through the result set's
		// getStatement, as checkConnection does.
		Statement statement = connection.createStatement();
		return statement.executeQuery(command);
	}

	
	private void executeFullScript(Reader reader, List<IProgressReporter> reporter, SQLOptions options) throws SQLException {
		StringBuilder script = new StringBuilder();
		try (NewLineReader lineReader = new NewLineReader(reader)) {
			String line;
			int cnt = 0;
			while ((line = lineReader.readLine()) != null) {
				cnt++;
				if (cnt % 1000 == 0) {
					if (options.isCancelled()) {
						return;
					}
				}
				script.append(lineReader.getPreNewLine());
				script.append(line);
				script.append(lineReader.getPostNewLine());
			}
			// Appends the newline text that the reader holds after the last line, so the script
			// keeps its final line ending.
			script.append(lineReader.getPreNewLine());
			script.append(lineReader.getPostNewLine());
			if (options.isCancelled()) {
				return;
			}
			// Line counting starts at 0 for a whole-script run, unlike batch mode.
			options.setCurrentBatchLineStart(0);
			executeStatement(script.toString(), reporter, options);
			commitConnection();
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			// Other failures are wrapped together with the full script text, while SQLExceptions
			// pass through unchanged.
			String message = "Error executing: " + script + ".  Cause: " + e;
			throw new RuntimeException(message, e);
		}
	}

	
	protected void executeByBatches(Reader reader, List<IProgressReporter> reporter, SQLOptions options) throws SQLException, UnsupportedEncodingException, IOException {
		StringBuilder command = new StringBuilder();
		NewLineReader lineReader = new NewLineReader(reader);
		// Batch line numbers are 1-based. With fresh options the end counter is 0, so the first
		// line makes it 1.
		options.setCurrentBatchLineStart(1);
		String line;
		// a null command means execution was stopped
		while (command != null && (line = lineReader.readLine()) != null) {
			command = handleLine(command, lineReader, line, reporter, options);
		}
		if (command != null) {
			// Whatever follows the last delimiter is run as a final batch if it is not blank.
			command.append(lineReader.getPreNewLine());
			command.append(lineReader.getPostNewLine());
			String lastSQL = command.toString();
			if (lastSQL.trim().length() > 0) {
				executeStatement(lastSQL, reporter, options);
			}
		}
		// Also runs when execution was stopped early, so batches that already succeeded are
		// committed.
		commitConnection();
	}


	
	@Override
	public void closeConnection() {
		try {
			connection.close();
		} catch (Exception e) {
		} finally {
			currentDatabase = null;
		}
	}

	
	private void setAutoCommit() {
		try {
			if (autoCommit != connection.getAutoCommit()) {
				connection.setAutoCommit(autoCommit);
			}
		} catch (Throwable t) {
			throw new RuntimeException("Could not set AutoCommit to " + autoCommit + ". Cause: " + t, t);
		}
	}

	
	private void commitConnection() {
		try {
			// With auto-commit on, there is nothing to commit.
			if (!connection.isClosed() && !connection.getAutoCommit()) {
				connection.commit();
			}
		} catch (Throwable t) {
			throw new RuntimeException("Could not commit transaction. Cause: " + t, t);
		} finally {
			currentDatabase = null;
		}
	}

	
	private void rollbackConnection(SQLOptions options) {
		try {
			if (!connection.isClosed() && !connection.getAutoCommit() && options.isRollbackAllUncommitedTransactions()) {
				connection.rollback();
			}
		} catch (Throwable e) {
		} finally {
			currentDatabase = null;
		}
	}

	
	private StringBuilder handleLine(StringBuilder command, NewLineReader lineReader, String line, List<IProgressReporter> reporter, SQLOptions options) throws SQLException {
		String preNewLine = lineReader.getPreNewLine();
		String postNewLine = lineReader.getPostNewLine();
		options.setCurrentBatchLineEnd(options.getCurrentBatchLineEnd() + 1);
		if (commandReadyToExecute(line)) {
			command.append(preNewLine);
			// Keeps the text before the last case-insensitive delimiter match. For "select 1;"
			// with ";", the command gets "select 1". For a full-line "GO", the match is at 0, so
			// only the earlier lines run.
			command.append(line.substring(0, line.toUpperCase().lastIndexOf(delimiter.toUpperCase())));
			command.append(postNewLine);
			boolean stopExecution = executeStatement(command.toString(), reporter, options);
			options.setCurrentBatchLineStart(options.getCurrentBatchLineEnd() + 1);
			if (stopExecution) {
				return null;
			}
			// Clears the buffer so the next batch starts empty.
			command.setLength(0);
		} else {
			command.append(preNewLine);
			command.append(line);
			command.append(postNewLine);
		}
		return command;
	}

	
	/**
	 * Without fullLineDelimiter, the trimmed line must end with the delimiter. With it, the
	 * trimmed line must equal the delimiter. Case is ignored either way.
	 */
	private boolean commandReadyToExecute(String line) {
		if ((!fullLineDelimiter && line.trim().toUpperCase().endsWith(delimiter.toUpperCase())) || (fullLineDelimiter && line.trim().equalsIgnoreCase(delimiter))) {
			return true;
		}
		return false;
	}

	
	protected boolean executeStatement(String command, List<IProgressReporter> reporter, SQLOptions options) throws SQLException {
		Statement statement;
		if (options.getStatementConsumer() != null) {
			// With a statement consumer set, the command is prepared, so the consumer can bind
			// parameters inside runCommand.
			statement = connection.prepareStatement(command, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		} else {
			statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		}
		// Reporters hear about the start even when the statement is then cancelled.
		reporter.stream().forEach(l -> l.reportScriptStarted(command, statement));
		boolean wasError = false;
		if (options.isCancelled() || disposed) {
			reporter.stream().forEach(l -> l.reportCancelled());
			closeStatement(statement);
			// true tells the caller to stop the whole script.
			return true;
		}
		// Stays true if runCommand throws, so reporters see true for a failed statement.
		boolean result = true;
		try {
			if (options.getTimeout() > 0) {
				statement.setQueryTimeout(options.getTimeout());
			}
			result = runCommand(command, options, statement);
		} catch (SQLException e) {
			wasError = true;
			// With reporters present, the error is handed to them and the next batch still runs.
			// With none, the statement is closed and the error propagates.
			if (reporter.size() > 0) {
				boolean resultDuringException = result;
				reporter.stream().forEach(l -> l.reportScriptFailure(command, statement, e, resultDuringException));
				// Continue execution
			} else {
				closeStatement(statement);
				throw e;
			}
		} 
		if (reporter.size() > 0) {
			boolean finishedResult = result;
			reporter.stream().forEach(l -> l.reportScriptFinished(command, statement, finishedResult));
		}
		closeStatement(statement);
		// Stops after an error only when the options ask for it and reporters absorbed the error.
		if (options.isStopBatchesAtFirstError() && wasError) {
			return true;
		}
		return false;
	}

	/**
	 * Runs one piece of script on the given statement; the returned flag is passed to the
	 * reporters.
	 */
	protected abstract boolean runCommand (String command, SQLOptions options, Statement statement) throws SQLException;

	
	private void closeStatement(Statement statement) {
		try {
			statement.close();
		} catch (Exception e) {
		}
	}
}
