/*
 * Operator contract that can quote SQL identifiers with double quotes when they are not plain
 * names.
 */
package com.torvirix.dbrunner;

import com.torvirix.dbrunner.table.IOperator;
import com.torvirix.dbrunner.table.ITableOperator;

public interface IDatabaseOperator extends IOperator {
	
	default String getQuotedIdentifier(String identifier) {
		if (quoteIfNeeded(identifier)) {
			// Embedded quotes are doubled. For example, my"col becomes "my""col", and Order Id
			// becomes "Order Id".
			return "\"" + identifier.replace("\"", "\"\"") + "\"";
		}
		return identifier;
	}

	
	static boolean quoteIfNeeded(String identifier) {
		// Plain names start with a letter, underscore or # and continue with letters, digits, _,
		// #, @ or $; anything else is quoted.
		if (identifier.matches("[A-Za-z_#][A-Za-z0-9_#@$]*") && !identifier.matches("[0-9]+")) {
			return false;
		}
		return true;
	}
	
	
	ITableOperator getTableOperator();
}
