/*
 * Exposes a SQLite database described by a DatabaseServerConfig through the ADatabase contract,
 * opening JDBC connections from the configured URL and wrapping them in SQLiteScriptRunner objects
 * for script execution.
 */
package com.torvirix.dbrunner.sqlite;

import com.torvirix.dbrunner.ADatabase;
import com.torvirix.dbrunner.DatabaseServerConfig;
import com.torvirix.dbrunner.IDatabaseOperator;
import com.torvirix.dbrunner.jdbc.JDBCDatabaseOperator;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class SQLiteDatabase extends ADatabase<SQLiteScriptRunner>  {

	public static final String PROVIDER_NAME = "SQLITE";

	private final DatabaseServerConfig config;
	private final String label;

	public SQLiteDatabase(DatabaseServerConfig config) {
		this.config = config;

		label = config.getServerLabel();
	}

	@Override
	public String getDatabaseProvider() {
		return PROVIDER_NAME;
	}

	@Override
	public String getServer() {
		return config.getServer();
	}

	@Override
	public String getUser() {
		return config.getUser();
	}

	@Override
	public String getPassword() {
		return config.getPassword();
	}

	@Override
	public boolean isUseAD() {
		return false;
	}

	@Override
	public String getUniqueProviderName() {
		// With a null label the result is the URL followed by "/", e.g. "jdbc:sqlite:app.db/".
		return config.getUrl() + "/" + (label != null ? label : "");
	}
	
	@Override
	public String toString() {
		return config.getUrl();
	}

	@Override
	public Connection createConnection(String database, Object options) throws SQLException {

		// Every connection uses the configured URL unchanged and the options argument is ignored;
		// a non-empty database name is only applied afterwards through setCatalog, so the URL
		// alone decides which database file is opened.
		Connection c = DriverManager.getConnection(config.getUrl());
		if (database != null && database.length() > 0) {
			c.setCatalog(database);
		}
		return c;
	}

	@Override
	protected SQLiteScriptRunner createScriptRunner(String databaseName) throws SQLException {
		return new SQLiteScriptRunner(createConnection(databaseName, null), this);
	}

	@Override
	public String getServerLabel() {
		return label;
	}

	@Override
	public String getUrl() {
		return config.getUrl();
	}

	@Override
	public IDatabaseOperator getDatabaseOperator() {
		return new JDBCDatabaseOperator(this);
	}

	@Override
	public String getConnectionUrl() {
		return getUrl();
	}
}
