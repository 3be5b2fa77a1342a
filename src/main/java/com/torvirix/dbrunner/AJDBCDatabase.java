/*
 * Adds plain JDBC access to ADatabase, driven by a DatabaseServerConfig. Connections come from
 * DriverManager using the config's URL, user and password, optionally pointed at a catalog. The
 * identity used by equals and hashCode combines the URL and the server label.
 */
package com.torvirix.dbrunner;

import com.torvirix.dbrunner.jdbc.JDBCDatabaseOperator;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public abstract class AJDBCDatabase<E extends AScriptRunner> extends ADatabase<E> {
	
	protected final DatabaseServerConfig config;
	protected final String label;

	public AJDBCDatabase(DatabaseServerConfig config) {
		this.config = config;
		// The label is read once here, so later changes in the config are not seen by
		// getServerLabel or getUniqueProviderName.
		this.label = config.getServerLabel();
	}

	
	@Override
	public String getServer() {
		return config.getServer();
	}

	
	@Override
	public String getConnectionUrl() {
		return getUrl();
	}

	
	@Override
	public String getUrl() {
		return config.getUrl();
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
		// A null label counts as empty. For example, URL "U" with label "prod" gives "U/prod", and
		// with no label it gives "U/".
		return config.getUrl() + "/" + (label != null ? label : "");
	}
	
	
	@Override
	public String toString() {
		return config.getUrl();
	}

	
	@Override
	public Connection createConnection(String database, Object options) throws SQLException {
		Connection c = DriverManager.getConnection(config.getUrl(), config.getUser(), config.getPassword());
		// A null or empty name leaves the connection on the driver's default catalog.
		if (database != null && database.length() > 0) {
			try {
				c.setCatalog(database);
			} catch (SQLException e) {
				// Closes the half-set-up connection before rethrowing, so a bad catalog name does
				// not leave a connection open.
				c.close();
				throw e;
			}
		}
		return c;
	}
	
	
	@Override
	public String getServerLabel() {
		return label;
	}
	

	
	@Override
	public IDatabaseOperator getDatabaseOperator() {
		// Builds a new operator on each call.
		return new JDBCDatabaseOperator(this);
	}
}
