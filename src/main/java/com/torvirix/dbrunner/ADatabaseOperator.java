/*
 * Base for operators that keep the Database they were built for and return it through getDatabase.
 */
package com.torvirix.dbrunner;

public abstract class ADatabaseOperator implements IDatabaseOperator {

	protected final Database database;
	
	
	public ADatabaseOperator(Database d) {
		this.database = d;
	}
	
	
	@Override
	public Database getDatabase() {
		return database;
	}
}
