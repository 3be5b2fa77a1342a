package com.torvirix.dbrunner.sqlserver;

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
}
