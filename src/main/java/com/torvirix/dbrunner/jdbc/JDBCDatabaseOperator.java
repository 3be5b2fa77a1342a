/*
 * Gives generic JDBC databases table operations through an ATableOperator with no overrides,
 * created fresh on every getTableOperator call.
 */
package com.torvirix.dbrunner.jdbc;

import com.torvirix.dbrunner.ADatabaseOperator;
import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.table.ATableOperator;
import com.torvirix.dbrunner.table.ITableOperator;

public class JDBCDatabaseOperator extends ADatabaseOperator {

	public JDBCDatabaseOperator(Database d) {
		super(d);
	}

	@Override
	public ITableOperator getTableOperator() {
		return new ATableOperator(this) {
		};
	}
}
