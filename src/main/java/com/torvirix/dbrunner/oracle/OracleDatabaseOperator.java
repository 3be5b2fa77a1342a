/*
 * Gives Oracle the shared ADatabaseOperator behaviour, with a table operator that overrides
 * nothing.
 */
package com.torvirix.dbrunner.oracle;

import com.torvirix.dbrunner.ADatabaseOperator;
import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.table.ATableOperator;
import com.torvirix.dbrunner.table.ITableOperator;

public class OracleDatabaseOperator extends ADatabaseOperator {

	public OracleDatabaseOperator(Database d) {
		super(d);
	}

	@Override
	public ITableOperator getTableOperator() {
		return new ATableOperator(this) {};
	}

}
