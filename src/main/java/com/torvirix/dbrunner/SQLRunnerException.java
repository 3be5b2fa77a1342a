/*
 * An SQLException that carries, besides reason, SQLState and vendor code, an error severity,
 * server name, procedure name and line number. The line number arrives as an int and is stored as
 * a long.
 */
package com.torvirix.dbrunner;

import java.sql.SQLException;

@SuppressWarnings("serial")
public class SQLRunnerException extends SQLException {
	
	
	private final int errorSeverity;
	
	
	private final String serverName;
	
	
	private final String procName;
	
	
	private final long lineNumber;

	
	public SQLRunnerException(String reason, String SQLState, int vendorCode,
			int severity, String server, String procName, int line) {
		super(reason, SQLState, vendorCode);
		this.errorSeverity = severity;
		this.serverName = server;
		this.procName = procName;
		this.lineNumber = line;
	}


	
	public int getErrorSeverity() {
		return errorSeverity;
	}


	
	public String getServerName() {
		return serverName;
	}


	
	public String getProcedureName() {
		return procName;
	}


	
	public long getLineNumber() {
		return lineNumber;
	}
	
	
}
