/*
 * Holds settings for ITableOperator.script: a table name, a cancellation check and a row-progress
 * callback. Both functional fields default to no-ops, so the check reports never cancelled and the
 * callback ignores its arguments. Script code can therefore call them without null checks unless a
 * setter has stored null.
 */
package com.torvirix.dbrunner.table;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

public class ScriptOptions {
    private String tableName;
    private Supplier<Boolean> cancelled = () -> false;
    private BiConsumer<Long, Long> rowCounterCallback = (row, rows) -> {
    };

    public ScriptOptions() {
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public BiConsumer<Long, Long> getRowCounterCallback() {
        return rowCounterCallback;
    }

    public void setRowCounterCallback(BiConsumer<Long, Long> rowCounterCallback) {
        this.rowCounterCallback = rowCounterCallback;
    }


    public Supplier<Boolean> getCancelled() {
        return cancelled;
    }

    public void setCancelled(Supplier<Boolean> cancelled) {
        this.cancelled = cancelled;
    }
}
