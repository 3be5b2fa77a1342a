/*
 * Signals that a table already exists; the message-only constructor is package-private.
 */
package com.torvirix.dbrunner.table;

public class TableExistException extends TableException {
    TableExistException(String message) {
        super(message);
    }

    public TableExistException(String message, Exception ex) {
        super(message, ex);
    }
}
