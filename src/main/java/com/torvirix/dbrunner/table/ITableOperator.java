/*
 * Declares operations on database tables: getting an ITable handle by creating or opening a table,
 * inserting rows, and scripting a result set or table to a stream. Implementations must supply
 * create, open and the two insert overloads that take an IBulk or an IBinder. The ResultSet
 * insert, delete, truncate, drop, openTable and both script methods throw
 * UnsupportedOperationException until they are overridden. The interface extends Closeable, so
 * callers close an operator after use.
 */
package com.torvirix.dbrunner.table;

import java.io.Closeable;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public interface ITableOperator extends Closeable, IOperator {

    ITable create(String database, String name, String schema, List<Column> columns) throws TableException, SQLException;

    ITable open(String database, String name, String schema) throws TableException, SQLException;

    /**
     * Calls open first and calls create only when open throws TableNotExistsException. Any other
     * TableException or SQLException from open propagates, and columns is read only on the create
     * branch.
     */
    default ITable openOrCreate(String database, String name, String schema, List<Column> columns) throws TableException, SQLException {
        try {
            return open(database, name, schema);
        } catch (TableNotExistsException tex) {
            return create(database, name, schema, columns);
        }
    }

    void insert(ITable table, List<ColumnMapping> columns, IBulk bulker) throws TableException, SQLException;

    void insert(ITable table, List<Column> columns, IBinder binder) throws TableException, SQLException;

    default void insert(ITable table, List<Column> columns, ResultSet rs) throws TableException, SQLException {
        throw new UnsupportedOperationException("insert");
    }

    default void delete(ITable table) throws TableException, SQLException {
        throw new UnsupportedOperationException("delete");
    }

    default void truncate(ITable table) throws TableException, SQLException {
        throw new UnsupportedOperationException("truncate");
    }

    default void drop(ITable table) throws TableException, SQLException {
        throw new UnsupportedOperationException("drop");
    }

    /**
     * Streams rows from another operator into this one. The source must override openTable and
     * this operator must override the ResultSet insert, or UnsupportedOperationException is
     * thrown. Try-with-resources closes the result set even when insert fails. The options
     * argument is not read here.
     */
    default void copy(ITableOperator source, ITable sourceTable, List<Column> sourceColumns, ITable target, List<Column> columns, CopyOptions options) throws TableException, SQLException {
        try (ResultSet rs = source.openTable(sourceTable, sourceColumns)) {
            this.insert(target, columns, rs);
        }
    }

    default ResultSet openTable(ITable table, List<Column> columns) throws TableException, SQLException {
        throw new UnsupportedOperationException("openTable");
    }

    default long script(ResultSet rs, OutputStream os, ScriptOptions options) throws SQLException {
        throw new UnsupportedOperationException("script");
    }

    default void script(ITable rs, OutputStream os, ScriptOptions options) throws TableException, SQLException {
        throw new UnsupportedOperationException("script");
    }


}
