package com.torvirix.dbrunner.postgres;

import com.torvirix.dbrunner.AScriptRunner;
import com.torvirix.dbrunner.SQLOptions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class PostgresRunner extends AScriptRunner<PostgresDatabase> {

	/**
	 * Each runner auto-commits, so openTransactions always reports 0.
	 */
	public PostgresRunner(Connection connection, PostgresDatabase database) {
		super(connection, database);
		setAutoCommit(true);
	}
	
	@Override
	public int openTransactions() {
		return 0;
	}

	@Override
	public void changeDatabase(String database) throws SQLException {
		// Switching opens a new connection bound to the named database, and closes the old one.
		Connection newConnection = this.database.createConnection(database, null);
		closeConnection();
		this.connection = newConnection;
		currentDatabase = database;
	}
	
	@Override
	protected boolean runCommand(String command, SQLOptions options, Statement statement) throws SQLException {
		currentDatabase = null; // Don't know what the current one is.
		if (options.isParseOnly()) {
			// Preparing the statement is enough to validate it
			try (PreparedStatement ps = connection.prepareStatement(command)) {
				// False means there is no result set, as with Statement.execute.
				return false;
			}
		} else {
			return statement.execute(command);
		}
	}

}
