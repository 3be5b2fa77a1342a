/*
 * Runs scripts over a plain JDBC connection and always reports zero open transactions. runCommand
 * either prepares or executes each command.
 */
package com.torvirix.dbrunner.jdbc;

import com.torvirix.dbrunner.AScriptRunner;
import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.SQLOptions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class JDBCScriptRunner extends AScriptRunner<Database>
{

	public JDBCScriptRunner(Connection connection, Database database) {
		super(connection,database);
		setSendFullScript(true);
		setAutoCommit(true);

	}

	@Override
	public int openTransactions() {
		return 0;
	}

	@Override
	protected boolean runCommand(String command, SQLOptions opts, Statement statement) throws SQLException
	{
		// The cached current database is cleared because any command may change it.
		currentDatabase = null;
		if(opts.isParseOnly())
		{
			// Parse-only mode checks the command by preparing it and returns false, as for a
			// command without a result set.
			try(PreparedStatement ps = connection.prepareStatement(command)) {
				return false;
			}
		}
		return statement.execute(command);
	}

}
