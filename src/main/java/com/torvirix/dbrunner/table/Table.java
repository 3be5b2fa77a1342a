/*
 * Holds an ITable handle: database, name, schema, the column list and the operator that produced
 * the handle. getOperator returns that operator so callers can send further operations back to it.
 * The column list reference is stored as given, without copying.
 */
package com.torvirix.dbrunner.table;

import java.util.List;

public class Table implements ITable {
    private final String name;
    private final String schema;
    private final List<Column> columns;
    private final String database;
    private final ITableOperator creator;

    public Table(String database, String name, String schema, List<Column> columns, ITableOperator creator) {
        this.database = database;
        this.name = name;
        this.schema = schema;
        this.columns = columns;
        this.creator = creator;
    }

    public String getName() {
        return name;
    }

    @Override
    public List<Column> getColumns() {
        return columns;
    }

    public String getSchema() {
        return schema;
    }

    public String getDatabase() { return database; }

    public ITableOperator getOperator() {
        return creator;
    }
}
