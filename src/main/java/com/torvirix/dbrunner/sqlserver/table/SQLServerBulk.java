/*
 * Feeds rows from an IBulk source to the SQL Server driver's bulk-copy data interface, taking each
 * column's metadata from the source side of the ColumnMapping at the same list position. Column
 * ordinals are 1-based, so ordinal n reads list index n-1. Every column reports the LONGNVARCHAR
 * type, and each row array comes straight from the IBulk.
 */
package com.torvirix.dbrunner.sqlserver.table;

import com.microsoft.sqlserver.jdbc.ISQLServerBulkData;
import com.torvirix.dbrunner.table.Column;
import com.torvirix.dbrunner.table.ColumnMapping;
import com.torvirix.dbrunner.table.ColumnType;
import com.torvirix.dbrunner.table.IBulk;

import java.sql.JDBCType;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class SQLServerBulk implements ISQLServerBulkData {
    private final IBulk bulk;
    private final List<ColumnMapping> mapping;

    SQLServerBulk(List<ColumnMapping> mapping, IBulk bulk){
        this.mapping = mapping;
        this.bulk = bulk;
    }

    @Override
    public boolean next() {
        return bulk.next();
    }

    @Override
    public Set<Integer> getColumnOrdinals() {
        // For three mappings this yields {1, 2, 3}; an empty mapping list yields an empty set.
        return IntStream.range(1,mapping.size() + 1).boxed().collect(Collectors.toSet());
    }

    private Column col(int column) {
        // Ordinal 1 reads index 0; an ordinal outside 1..size makes List.get throw
        // IndexOutOfBoundsException.
        return mapping.get(column - 1).getFrom();
    }

    @Override
    public String getColumnName(int column) {
        return col(column).getName();
    }

    @Override
    public int getColumnType(int column) {
        // The ordinal is ignored, so every column gets the same type.
        return JDBCType.LONGNVARCHAR.getVendorTypeNumber();
    }

    @Override
    public int getPrecision(int column) {
        // The length of the column type, 10 in NUMERIC(10,2); 0 when the column has no standard type or no length.
        return col(column).getStandardType().flatMap(ColumnType::getLength).orElse(0);
    }

    @Override
    public int getScale(int column) {
        // Scale comes from the column type's getPrecision value, and is 0 when there is no
        // standard type or no such value.
        return col(column).getStandardType().flatMap(ColumnType::getPrecision).orElse(0);
    }

    @Override
    public Object[] getRowData() throws SQLException {
        return bulk.getData();
    }
}
