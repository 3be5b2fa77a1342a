/*
 * Checked exception for table operations, with an optional wrapped cause.
 */
package com.torvirix.dbrunner.table;

public class TableException extends Exception {

    public TableException(String message) {
        super(message);
    }

    public TableException(String message, Exception ex) {
        super(message, ex);
    }
}
