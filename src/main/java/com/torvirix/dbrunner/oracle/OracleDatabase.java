/*
 * Describes an Oracle server that is reached only through the JDBC URL in the config.
 * createConnection never passes the config's user or password, so credentials must be in the URL.
 * getDatabases reports the server's global name as the database list and uses DEFAULT_NO_DATABASE
 * when that yields nothing. createScriptRunner wraps a new connection in an OracleScriptRunner.
 */
package com.torvirix.dbrunner.oracle;

import com.torvirix.dbrunner.ADatabase;
import com.torvirix.dbrunner.DatabaseServerConfig;
import com.torvirix.dbrunner.IDatabaseOperator;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to manage connections to Oracle servers.
 * 
 *
 */
public class OracleDatabase extends ADatabase<OracleScriptRunner> {

	public static final String PROVIDER_NAME = "ORACLE"; //$NON-NLS-1$
	private final DatabaseServerConfig config;
	private final String label;

	public OracleDatabase(DatabaseServerConfig config) {
		this.config = config;
		this.label = config.getServerLabel();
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
		// String.valueOf turns a null URL into the text "null", so label "prod" then gives
		// "null/prod".
		return new StringBuilder(String.valueOf(config.getUrl())).append("/").append(label != null ? label : "").toString();
	}

	@Override
	public String toString() {
		return config.getUrl();
	}

	@Override
	public Connection createConnection(final String database, final Object options) throws SQLException {
		// The URL is used as given, with no properties appended, unlike MySQL.
		Connection c = DriverManager.getConnection(config.getUrl());
		if (database != null && database.length() > 0) {
			c.setCatalog(database);
		}
		return c;
	}

	@Override
	public String getConnectionUrl() {
		return getUrl();
	}

	@Override
	protected OracleScriptRunner createScriptRunner(final String database) throws SQLException {
		return new OracleScriptRunner(createConnection(database, null), this);
	}

	@Override
	public List<String> getDatabases() throws SQLException {
		final List<String> dbs = new ArrayList<>();

		// Query the global database name
		final OracleScriptRunner r = getScriptRunner("");
		// Only the statement and the result set are closed here; the runner and its connection
		// stay open.
		try (Statement statement = r.getConnection().createStatement(); ResultSet rs = statement.executeQuery("select GLOBAL_NAME from global_name");) {
			while (rs.next()) {
				String name = rs.getString("GLOBAL_NAME");
				// Both a null name and a failed query fall back to DEFAULT_NO_DATABASE, so the list
				// never comes back empty.
				dbs.add(name != null ? name : DEFAULT_NO_DATABASE);
			}
		} catch (Exception e) {
			// Ignore, we will return the default db
		}

		if (dbs.size() == 0) {
			dbs.add(DEFAULT_NO_DATABASE);
		}

		return dbs;
	}

	/**
	 * The display label of the server.
	 */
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
		return new OracleDatabaseOperator(this);
	}
}
