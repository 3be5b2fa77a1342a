package com.torvirix.dbrunner;

/**
 * Connection settings of one server: the JDBC URL, or server, user and password, and a label.
 */
public class DatabaseServerConfig {

	private final String server;
	private final String user;
	private final String password;
	private final String url;
	private final String serverLabel;

	public DatabaseServerConfig(String server, String user, String password, String url, String serverLabel) {
		this.server = server;
		this.user = user;
		this.password = password;
		this.url = url;
		this.serverLabel = serverLabel;
	}

	public String getServer() {
		return server;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getUrl() {
		return url;
	}

	public String getServerLabel() {
		return serverLabel;
	}
}
