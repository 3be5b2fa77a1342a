/*
 * Runs DB2 scripts: executeByBatches reads the whole script, splits it into statements with
 * ParserUtil and passes them one by one to executeStatement, whose runCommand either only prepares
 * or executes each one. The runner always reports zero open transactions. It caches the current
 * server name, and runCommand clears that cache before every command so getCurrentDatabase queries
 * again.
 */
package com.torvirix.dbrunner.db2;

import com.torvirix.dbrunner.ADatabase;
import com.torvirix.dbrunner.AScriptRunner;
import com.torvirix.dbrunner.IProgressReporter;
import com.torvirix.dbrunner.NewLineReader;
import com.torvirix.dbrunner.SQLOptions;

import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class DB2ScriptRunner extends AScriptRunner<DB2Database>
{

	public DB2ScriptRunner(Connection connection,DB2Database database) {
		super(connection, database);
		setSendFullScript(false);
		setAutoCommit(true);
	}

	@Override
	public int openTransactions() {
		return 0;
	}

	@Override
	public String getCurrentDatabase() throws SQLException {
		// The cached name is reused until the next runCommand clears it. When the query fails and
		// nothing is cached, null is returned.
		if(currentDatabase != null)
			return currentDatabase;

		try(Statement statement = getConnection().createStatement(); ResultSet rs = statement.executeQuery("SELECT CURRENT SERVER AS GLOBAL_NAME FROM SYSIBM.SYSDUMMY1;")) {
			while(rs.next()) {
				String name = rs.getString("GLOBAL_NAME");
				currentDatabase = name != null?name:ADatabase.DEFAULT_NO_DATABASE;
			}
		} catch(Exception e) {
			// ignored, the current database stays unknown
		}
		return currentDatabase;
	}

	@Override
	protected void executeByBatches(Reader reader, List<IProgressReporter> reporter, SQLOptions options) throws SQLException, UnsupportedEncodingException, IOException
	{
		String script = NewLineReader.readAll(reader);
		List<String> statements = new ArrayList<>();
		try {
			statements.addAll(ParserUtil.parse(script));
		} catch(Exception ex) {
			statements.add(script);
		}
		for(String exec : statements) {
			// True means the statement failed and options ask to stop, or the run was cancelled.
			if(executeStatement(exec, reporter, options))
				break;
		}
	}

	@Override
	protected boolean runCommand(String command, SQLOptions opts, Statement statement) throws SQLException
	{
		currentDatabase = null;
		if(opts.isParseOnly())
		{
			// Parse-only mode has the command checked by preparing it without running it. It
			// returns false because no result set is produced.
			try(PreparedStatement ps = connection.prepareStatement(command)) {
				return false;
			}
		}
		return statement.execute(command);
	}


}
