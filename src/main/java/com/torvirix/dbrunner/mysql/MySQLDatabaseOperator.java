/*
 * Supplies MySQL-specific SQL: it quotes identifiers with backticks and returns a table operator
 * that defines TEXT columns as LONGTEXT and VARBINARY columns as LONGBLOB. It leaves every other
 * type to ATableOperator.
 */
package com.torvirix.dbrunner.mysql;

import com.torvirix.dbrunner.ADatabaseOperator;
import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.IDatabaseOperator;
import com.torvirix.dbrunner.table.ATableOperator;
import com.torvirix.dbrunner.table.Column;
import com.torvirix.dbrunner.table.ITable;
import com.torvirix.dbrunner.table.ITableOperator;
import com.torvirix.dbrunner.table.TableException;

import java.sql.SQLException;

public class MySQLDatabaseOperator extends ADatabaseOperator implements IDatabaseOperator {

	public MySQLDatabaseOperator(Database d) {
		super(d);
	}

	@Override
	public String getQuotedIdentifier(String identifier) {
		// Embedded backticks are doubled, so a`b becomes `a``b`.
		return "`" + identifier.replace("`", "``") + "`";
	}

	@Override
	public ITableOperator getTableOperator() {
		return new ATableOperator(this) {
			@Override
			public ITable open(String database, String name, String schema) throws TableException, SQLException {

				// Only delegates, so tables open exactly as in ATableOperator.
				return super.open(database, name, schema);
			}

			@Override
			protected String getNativeColumnDefinition(Column column) throws TableException {
				StringBuilder sb = new StringBuilder();
				sb.append(operator.getQuotedIdentifier(column.getName())).append(" ");

				// The quoted name and a space are already in sb, so the two cases below only
				// append the type.
				switch (column.getStandardType().get().getType()) {
				case TEXT:
					return sb.append("LONGTEXT").toString();
				case VARBINARY:
					return sb.append("LONGBLOB").toString();
				// The base method builds the whole definition itself, so sb is not used on this
				// path.
				default:
					return super.getNativeColumnDefinition(column);
				}
			}

		};
	}

}
