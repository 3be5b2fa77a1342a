/*
 * Describes a configured database server: its connection details, a display label and an identity
 * used for equality. It also declares how to open connections and script runners, run scripts,
 * list databases and close sessions.
 */
package com.torvirix.dbrunner;

import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public interface Database {

	String getDatabaseProvider();

	String getServer();

	String getUser();

	String getPassword();

	String getUrl();

	boolean isUseAD();

	String getServerLabel();

	/**
	 * Falls back in order: the server label if it is not empty, then "user@server", then toString.
	 * For example, user null and server "h1" give "h1". A null user with a null server gives "",
	 * whose length is 1 or less, so toString is used.
	 */
	default String getLabel() {
		String dbLabel = getServerLabel();
		if (dbLabel != null && dbLabel.length() > 0) {
			return dbLabel;
		}
		String user = getUser();
		String label = (user != null ? user + "@" : "") + (getServer() != null ? getServer() : "");
		if (label.length() <= 1) {
			return this.toString();
		}
		return label;
	}

	String getUniqueProviderName();

	Connection createConnection(String database, Object options) throws SQLException;

	void executeScript (Reader scriptText, String databaseName, SQLOptions options) throws SQLException, Exception;

	void executeScript (Reader scriptText, String databaseName, List<IProgressReporter> reporter, SQLOptions options) throws SQLException, Exception;


	IScriptRunner createRunner(String databaseName, Object options) throws SQLException;

	boolean checkConnection();

	List<String> getDatabases() throws SQLException;

	void closeAllSessions();

	void executeScript(Reader scriptText, IScriptRunner scriptRunner, String databaseName, List<IProgressReporter> reporter, SQLOptions options) throws SQLException, Exception;

	IDatabaseOperator getDatabaseOperator();

	String getConnectionUrl();

	
}
