/*
 * Contract for running scripts on one connection, switching its catalog and checking or closing
 * that connection. getSessionId returns null unless an implementation overrides it.
 */
package com.torvirix.dbrunner;

import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public interface IScriptRunner {

	void runScript(Reader scriptText, List<IProgressReporter> reporter, SQLOptions options) throws SQLException, Exception;

	void changeDatabase(String databaseName) throws SQLException;

	Connection getConnection();

	void closeConnection();

	boolean isAlive();

	Database getDatabase();

	String getCurrentDatabase() throws SQLException;

	int openTransactions();

	default String getSessionId() throws SQLException{
		return null;
	}
	
}
