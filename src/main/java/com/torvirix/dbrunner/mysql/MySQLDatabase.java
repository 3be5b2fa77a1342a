/*
 * Describes a MySQL server from a DatabaseServerConfig and opens JDBC connections to it. A
 * connection uses the config's explicit URL when one is set; otherwise it uses a URL built from
 * the server and database name, with the user and password passed separately. Every URL built here
 * carries allowMultiQueries=true, which lets MySQLScriptRunner send a whole script in one execute
 * call. createScriptRunner wraps a fresh connection in a MySQLScriptRunner, and
 * getDatabaseOperator supplies MySQL quoting and column types.
 */
package com.torvirix.dbrunner.mysql;

import com.torvirix.dbrunner.ADatabase;
import com.torvirix.dbrunner.DatabaseServerConfig;
import com.torvirix.dbrunner.IDatabaseOperator;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Class to manage connections to MySQL servers.
 *
 */
public class MySQLDatabase extends ADatabase<MySQLScriptRunner> {

	/**
	 * Driver property that lets one execute call run several semicolon-separated statements.
	 */
	private static final String ALLOW_MULTI_QUERIES_TRUE = "allowMultiQueries=true"; //$NON-NLS-1$

	public static final String PROVIDER_NAME = "MYSQL"; //$NON-NLS-1$

	private final DatabaseServerConfig config;
	private final String label;

	public MySQLDatabase(DatabaseServerConfig config) {
		this.config = config;
		// The label is read once here, and getServerLabel and getUniqueProviderName use this copy.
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
		// With no URL, user "app", server "db1:3306" and label "prod", this gives
		// "app@db1:3306/prod". A set URL replaces the "user@server" part, and a null label leaves
		// a trailing "/".
		return new StringBuilder(config.getUrl() != null && config.getUrl().length() > 0 ? config.getUrl() : getUser() + "@" //$NON-NLS-1$
		        + getServer()).append("/").append(label != null ? label : "").toString();
	}

	@Override
	public String toString() {
		return getUser() + "@" + getServer(); //$NON-NLS-1$
	}

	@Override
	protected MySQLScriptRunner createScriptRunner(final String databaseName) throws SQLException {
		return new MySQLScriptRunner(createConnection(databaseName, null), this);
	}

	@Override
	public Connection createConnection(final String database, final Object options) throws SQLException {
		String url = config.getUrl();
		if (url != null && url.length() > 0) {
			if (!url.toLowerCase().contains(ALLOW_MULTI_QUERIES_TRUE.toLowerCase())) {
				if (!url.contains("?")) {
					url = url + "?" + ALLOW_MULTI_QUERIES_TRUE;
				} else {
					url = url + "&" + ALLOW_MULTI_QUERIES_TRUE;
				}
			}
			// On this path the credentials come from the URL alone, and a non-empty database is
			// selected afterwards with setCatalog.
			Connection c = DriverManager.getConnection(url);
			if (database != null && database.length() > 0) {
				c.setCatalog(database);
			}
			return c;
		}

		return DriverManager.getConnection(generateConnectionString(database), config.getUser(), config.getPassword());
	}

	/**
	 * The display label of the server.
	 */
	@Override
	public String getServerLabel() {
		return label;
	}

	
	private String generateConnectionString(final String database) {

		final StringBuilder sb = new StringBuilder("jdbc:mysql://").append(config.getServer());
		if (database != null && !database.isEmpty()) {
			sb.append("/").append(database);
		}
		sb.append("?");
		sb.append(ALLOW_MULTI_QUERIES_TRUE);

		return sb.toString();
	}

	@Override
	public String getUrl() {
		return config.getUrl();
	}

	@Override
	public IDatabaseOperator getDatabaseOperator() {
		return new MySQLDatabaseOperator(this);
	}

	@Override
	public String getConnectionUrl() {
		// Without a URL this gives the server-only form, with no database and no credentials.
		return config.getUrl() != null && config.getUrl().length() > 0 ? config.getUrl() : generateConnectionString("");
	}

}
