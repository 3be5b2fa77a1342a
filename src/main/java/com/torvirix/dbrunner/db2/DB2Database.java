/*
 * Provides the DB2 database provider, which names itself "DB2" and opens DB2ScriptRunner instances
 * on connections from the base class. It lists databases by asking the server for CURRENT SERVER
 * through a script runner. The list always holds at least one entry, because a failed query or an
 * empty result leaves a single DEFAULT_NO_DATABASE.
 */
package com.torvirix.dbrunner.db2;

import com.torvirix.dbrunner.AJDBCDatabase;
import com.torvirix.dbrunner.DatabaseServerConfig;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class DB2Database extends AJDBCDatabase<DB2ScriptRunner>
{
	public static final String PROVIDER_NAME = "DB2";

	public DB2Database(DatabaseServerConfig config)
	{
		super(config);
	}

	@Override
	public List<String> getDatabases() throws SQLException
	{
		List<String> dbs = new ArrayList<>();
		DB2ScriptRunner runner = getScriptRunner("");
		try(Statement statement = runner.getConnection().createStatement(); ResultSet rs = statement.executeQuery("SELECT CURRENT SERVER AS GLOBAL_NAME FROM SYSIBM.SYSDUMMY1;")) {

			while(rs.next()) {
				String name = rs.getString("GLOBAL_NAME");
				// A null server name is listed as DEFAULT_NO_DATABASE rather than dropped.
				dbs.add(name != null?name:DEFAULT_NO_DATABASE);
			}
		} catch(Exception e) {
			// ignored, falls back to the default entry below
		}

		// This branch is reached with an empty list when the query threw or returned no rows.
		if(dbs.size() == 0) {
			dbs.add(DEFAULT_NO_DATABASE);
		}

		return dbs;
	}

	@Override
	public String getDatabaseProvider()
	{
		return PROVIDER_NAME;
	}

	@Override
	protected DB2ScriptRunner createScriptRunner(String databaseName) throws SQLException
	{
		return new DB2ScriptRunner(createConnection(databaseName, null),this);
	}
}
