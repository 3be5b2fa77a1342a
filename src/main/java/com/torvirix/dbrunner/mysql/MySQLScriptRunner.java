/*
 * Runs scripts over one MySQL connection with auto-commit on. It sends each script whole, which
 * relies on the allowMultiQueries URL property set by MySQLDatabase. It also reports this
 * connection's open InnoDB transactions and returns the server connection ID as a cached session
 * id.
 */
package com.torvirix.dbrunner.mysql;

import com.torvirix.dbrunner.AScriptRunner;
import com.torvirix.dbrunner.SQLOptions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * ScriptRunner for MySQL
 */
public class MySQLScriptRunner extends AScriptRunner<MySQLDatabase> {

	/**
	 * Cached after the first lookup. A connection keeps the same CONNECTION_ID for its whole life.
	 */
	private String sessionId;

	public MySQLScriptRunner(final Connection connection, final MySQLDatabase database) {
		super(connection, database);
		setSendFullScript(true);
		setAutoCommit(true);
	}

	@Override
	public int openTransactions() {
		try {
			if (!connection.getMetaData().supportsTransactions()) {
				return 0;
			}

			// Counts the InnoDB transactions whose thread id is this connection's own ID, so only
			// this session's open transactions are reported.
			final ResultSet r =
			        executeQuery("SELECT COUNT(*) from information_schema.INNODB_TRX where trx_mysql_thread_id = CONNECTION_ID();");

			if (!r.next()) {
				return 0;
			}
			return r.getInt(1);
		} catch (final Exception e) {
			return 0;
		}
	}

	@Override
	public String getSessionId() throws SQLException {

		if (sessionId != null) {
			return sessionId;
		}

		final String sql = "SELECT CONNECTION_ID()";
		try (Statement statement = connection.createStatement();) {
			try (ResultSet rs = statement.executeQuery(sql)) {
				rs.next();
				sessionId = String.valueOf(rs.getInt(1));
				return sessionId;
			}
		}
	}

	@Override
	protected boolean runCommand(String command, SQLOptions options, Statement statement) throws SQLException {
		// A command may switch databases (USE), so the cached current database is dropped before
		// every command.
		currentDatabase = null;

		if (options.isParseOnly()) {
			try (PreparedStatement ps = connection.prepareStatement(command)) {
				// Preparing the statement is enough to check it, it is never executed.
			}
			return false;
		}
		// Returns true when the first result is a ResultSet, as JDBC execute does.
		return statement.execute(command);
	}

}
