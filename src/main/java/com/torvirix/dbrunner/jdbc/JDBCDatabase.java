/*
 * Generic JDBC provider built on a DatabaseServerConfig. The server, user, password and URL are
 * read from the config on each call, while the label is copied once at construction.
 * createConnection opens a DriverManager connection and can switch its catalog, and
 * createScriptRunner wraps such a connection in a JDBCScriptRunner.
 */
package com.torvirix.dbrunner.jdbc;

import com.torvirix.dbrunner.ADatabase;
import com.torvirix.dbrunner.DatabaseServerConfig;
import com.torvirix.dbrunner.IDatabaseOperator;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class JDBCDatabase extends ADatabase<JDBCScriptRunner>
{
	public static final String PROVIDER_NAME = "JDBC";

	private final DatabaseServerConfig config;
	/**
	 * The label may be null, in which case getUniqueProviderName uses an empty label.
	 */
	private final String label;

	public JDBCDatabase(DatabaseServerConfig config) {
		this.config = config;
		this.label = config.getServerLabel();
	}

	@Override public String getDatabaseProvider() {
		return PROVIDER_NAME;
	}

	@Override public String getServer() {
		return config.getServer();
	}

	@Override public String getUser() {
		return config.getUser();
	}

	@Override public String getPassword() {
		return config.getPassword();
	}

	@Override public boolean isUseAD() {
		return false;
	}

	@Override public String getUniqueProviderName() {
		// For URL u and label main the result is u/main. With no label it is u/, keeping the
		// trailing slash.
		return config.getUrl() + "/" + (label != null?label:"");
	}

	@Override public String toString() {
		return config.getUrl();
	}

	@Override
	public Connection createConnection(String database, Object options) throws SQLException
	{
		// Each call opens a new connection from the URL, with the user and password from the
		// config when they are set.
		Connection c = DriverManager.getConnection(config.getUrl(), config.getUser(), config.getPassword());
		// A null or empty database name keeps the catalog the driver opened with.
		if(database != null && database.length() > 0) {
			try {
				c.setCatalog(database);
			} catch(SQLException e) {
				// The connection is closed before rethrowing, so a failed catalog switch does not
				// leave it open.
				c.close();
				throw e;
			}
		}

		return c;
	}

	@Override
	protected JDBCScriptRunner createScriptRunner(String databaseName) throws SQLException
	{
		return new JDBCScriptRunner(createConnection(databaseName,null),this);
	}

	@Override
	public String getServerLabel()
	{
		return label;
	}

	@Override
	public String getUrl()
	{
		return config.getUrl();
	}

	@Override
	public IDatabaseOperator getDatabaseOperator() {
		// A new operator is made on each call.
		return new JDBCDatabaseOperator(this);
	}

	@Override
	public String getConnectionUrl() {
		return getUrl();
	}
}
