/*
 * Holds the seven connection settings of one SQL Server in final fields. It gives value equality
 * over all seven, so two configs built from the same values compare equal and hash alike, for
 * example as map keys.
 */
package com.torvirix.dbrunner.sqlserver;

import java.util.Objects;

/**
 * Connection settings of one SQL Server. A URL, when set, is used as it is.
 */
public class SQLServerDatabaseConfig {

	private final String serverName;
	private final String userName;
	private final String password;
	private final boolean useAD;
	private final String applicationName;
	private final String url;
	private final String label;

	/**
	 * Stores each argument as given without any check, so any string may be null; equals then
	 * counts two nulls in the same field as equal.
	 */
	public SQLServerDatabaseConfig(String serverName, String userName, String password, boolean useAD, String applicationName, String url, String label) {
		this.serverName = serverName;
		this.userName = userName;
		this.password = password;
		this.useAD = useAD;
		this.applicationName = applicationName;
		this.url = url;
		this.label = label;
	}

	public String getServerName() {
		return serverName;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public boolean isUseAD() {
		return useAD;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public String getUrl() {
		return url;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Hashes exactly the fields that equals compares, which keeps equal configs at equal hash
	 * codes.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(serverName, userName, password, useAD, applicationName, url, label);
	}

	@Override
	public boolean equals(Object other) {
		if (other == this)
			return true;
		if (!(other instanceof SQLServerDatabaseConfig))
			return false;
		SQLServerDatabaseConfig that = (SQLServerDatabaseConfig) other;
		// useAD is a primitive and compared with ==, while the strings go through the null-safe
		// Objects.equals.
		return useAD == that.useAD && Objects.equals(serverName, that.serverName) && Objects.equals(userName, that.userName)
				&& Objects.equals(password, that.password) && Objects.equals(applicationName, that.applicationName)
				&& Objects.equals(url, that.url) && Objects.equals(label, that.label);
	}
}
