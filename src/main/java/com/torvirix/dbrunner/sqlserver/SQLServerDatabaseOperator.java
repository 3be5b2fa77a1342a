/*
 * Supplies SQL Server bracket quoting for identifiers and the SQL Server table operator on top of
 * the shared database operator base.
 */
package com.torvirix.dbrunner.sqlserver;

import com.torvirix.dbrunner.ADatabaseOperator;
import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.sqlserver.table.SQLTableOperator;
import com.torvirix.dbrunner.table.ITableOperator;

public class SQLServerDatabaseOperator extends ADatabaseOperator {

	public SQLServerDatabaseOperator(Database d) {
		super(d);
	}

	@Override
	public String getQuotedIdentifier(String identifier) {
		// Each "]" is doubled, so "a]b" becomes "[a]]b]".
		return "[" + identifier.replaceAll("\\]", "\\]\\]") + "]";
	}

	@Override
	public ITableOperator getTableOperator() {
		return new SQLTableOperator(this);
	}

}
