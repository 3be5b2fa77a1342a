/*
 * Adapts a configured PostgreSQL server to the ADatabase contract: connection details come from
 * the DatabaseServerConfig, createConnection opens JDBC connections bound to a named database, and
 * createScriptRunner wraps them in PostgresRunner objects. getDatabases uses a short-lived runner
 * to list the non-template databases and closes it afterwards.
 */
package com.torvirix.dbrunner.postgres;

import com.torvirix.dbrunner.ADatabase;
import com.torvirix.dbrunner.DatabaseServerConfig;
import com.torvirix.dbrunner.IDatabaseOperator;
import com.torvirix.dbrunner.jdbc.JDBCDatabaseOperator;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class PostgresDatabase extends ADatabase<PostgresRunner> {

	public static final String PROVIDER_NAME = "POSTGRES";

	private final DatabaseServerConfig config;
	private final String label;

	public PostgresDatabase(DatabaseServerConfig config) {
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
		return config.getUrl() + "/" + (label != null ? label : "");
	}
	
	@Override
	public String toString() {
		return config.getUrl();
	}

	@Override
	public Connection createConnection(String database, Object options) throws SQLException {
		String url = config.getUrl();
		Properties props = new Properties();
		if (database != null && database.length() > 0 && url.length() > 15) {
			// Might contain a database name in the URL: jdbc:postgresql://localhost:5432/postgres
			// Needs (//localhost:5432/postgres)
			String dburl = url;
			int qPos = url.indexOf('?');
			if (qPos != -1) {
				dburl = dburl.substring(0, qPos);
			}
			props.put("PGDBNAME", database);
			dburl = dburl.substring("jdbc:postgresql:".length());
			if (dburl.startsWith("//")) {
				dburl = dburl.substring(2);
				if (dburl.contains("/")) {
					String toReplace = dburl.substring(dburl.indexOf("/"));
					url = url.replace(toReplace, "/"); // Remove the DB name from the URL
				}
			}
		}
		Connection c = DriverManager.getConnection(url, props);
		if (database != null && database.length() > 0) {
			c.setCatalog(database);
		}
		return c;
	}

	@Override
	public List<String> getDatabases() throws SQLException {
		List<String> databases = new ArrayList<String>();
		// An empty name skips both PGDBNAME and setCatalog, so this runner connects with the URL
		// exactly as configured.
		PostgresRunner runner = createScriptRunner("");
		try (ResultSet rs = runner.executeQuery("select datname from pg_database where not datistemplate")) {
			while (rs.next()) {
				databases.add(rs.getString(1));
			}
		} finally {
			// Closed in finally so the connection is released even when the query fails.
			runner.closeConnection();
		}
		return databases;
	}

	@Override
	protected PostgresRunner createScriptRunner(String databaseName) throws SQLException {
		return new PostgresRunner(createConnection(databaseName, null), this);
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
