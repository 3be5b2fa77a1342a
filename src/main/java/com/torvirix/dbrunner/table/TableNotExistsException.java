/*
 * Signals a missing table; ITableOperator.openOrCreate catches it from open and falls back to
 * create.
 */
package com.torvirix.dbrunner.table;

public class TableNotExistsException extends TableException{

    public TableNotExistsException(String message) {
        super(message);
    }

    public TableNotExistsException(String message, Exception ex) {
        super(message, ex);
    }
}
