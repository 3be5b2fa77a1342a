/*
 * Inserts rows pulled from an IBulk into a table over JDBC. It either builds literal SQL text in
 * one of three textual styles or batches a prepared statement. insert sorts the mappings, builds
 * an INSERT header naming the source columns, and appends one row for each bulker.next(). It
 * flushes every batchSize rows and once more for a final partial batch. Every value is sent as a
 * string, and appendStringValue, which subclasses can override, writes the SQL literal for the
 * textual styles.
 */
package com.torvirix.dbrunner.table;

import com.torvirix.dbrunner.IDatabaseOperator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class ManualBulker {
    /**
     * MULTIVALUES builds one INSERT with comma-separated tuples. UNION builds an INSERT followed
     * by SELECT rows joined by UNION ALL. VALUES writes a full INSERT for each row, separated by
     * semicolons. PREPARED_STATEMENTS binds parameters and uses JDBC batching.
     */
    public enum Style {
        MULTIVALUES,
        UNION,
        VALUES,
        PREPARED_STATEMENTS
    }

    private static final int BATCH_SIZE = 800;
    private final Style style;
    /**
     * Rows per executed statement or batch. A value of zero or less never equals the counter,
     * which is at least 1 when checked, so all rows go out in the final flush.
     */
    protected int batchSize;

    public ManualBulker() {
        this(BATCH_SIZE);
    }

    public ManualBulker(int batchSize) {
        this(batchSize, Style.MULTIVALUES);
    }

    public ManualBulker(int batchSize, Style style) {
        this.batchSize = batchSize;
        this.style = style;
    }

    public ManualBulker(Style style) {
        this(BATCH_SIZE, style);
    }

    public void insert(IDatabaseOperator operator, Connection c, String tableName, List<ColumnMapping> mapping, IBulk bulker) throws SQLException {
        // Collections.sort reorders the caller's list in place. Values from getData are matched by
        // position against this sorted column order.
        Collections.sort(mapping, Comparator.comparing(ColumnMapping::getTo));

        StringBuilder sqlTemplate = new StringBuilder("INSERT INTO ");
        sqlTemplate.append(tableName).append("(");
        for (int i = 0; i < mapping.size(); i++) {
            if (i > 0) {
                sqlTemplate.append(",");
            }
            // Source column names are quoted through the operator, while tableName is appended
            // exactly as given.
            sqlTemplate.append(operator.getQuotedIdentifier(mapping.get(i).getFrom().getName()));
        }
        sqlTemplate.append(")");


        // Only PREPARED_STATEMENTS creates ps. The textual styles send their SQL through the plain
        // Statement opened below.
        PreparedStatement ps = null;
        switch(style) {
            case MULTIVALUES:
                sqlTemplate.append(" VALUES ");
                break;
            case VALUES:
                sqlTemplate.append(" VALUES ").append(System.lineSeparator());
                break;

            case PREPARED_STATEMENTS:
                sqlTemplate.append(" VALUES (");
                for (int i = 0; i < mapping.size(); i++) {
                    if (i > 0) {
                        sqlTemplate.append(",");
                    }
                    sqlTemplate.append("?");
                }
                sqlTemplate.append(")");
                ps = c.prepareStatement(sqlTemplate.toString());
                break;
        }

        int counter = 0;
        // Used to cut the builder back to the header after each flush and, for VALUES, to copy the
        // header before each later row. For example, VALUES with two rows gives "INSERT INTO
        // t(a,b) VALUES " then "('a1','b1');" then the header again and "('a2','b2')".
        int headerLength = sqlTemplate.length();
        try (Statement st = c.createStatement()) {
            while (bulker.next()) {
                // Separators go only between rows of the same batch, because counter returns to 0
                // after every flush.
                if (counter > 0) {
                    switch (style) {
                        case MULTIVALUES:
                            sqlTemplate.append(",");
                            break;
                        case UNION:
                            sqlTemplate.append(System.lineSeparator()).append(" UNION ALL ");
                            break;
                        case VALUES:
                            // Each row is an INSERT of its own, so the header is repeated.
                            sqlTemplate.append(";").append(System.lineSeparator()).append(sqlTemplate.substring(0, headerLength));
                            break;
                    }
                }
                switch (style) {
                    case MULTIVALUES:
                    case VALUES:
                        sqlTemplate.append("(");
                        break;
                    case UNION:
                        sqlTemplate.append(" SELECT ");
                        break;
                }

                counter++;

                final Object[] data = bulker.getData();
                for (int x = 0; x < data.length; x++) {
                    switch (style) {
                        case PREPARED_STATEMENTS:
                            // Parameters are 1-based, and non-null values of any type are
                            // converted with String.valueOf before binding.
                            ps.setString(x+1, data[x] == null ? null : String.valueOf(data[x]));
                            break;
                        default:
                            if (x > 0) {
                                sqlTemplate.append(",");
                            }
                            String s = data[x] == null ? null : String.valueOf(data[x]);
                            appendStringValue(sqlTemplate, s);
                            break;
                    }
                }

                switch(style) {
                    case MULTIVALUES:
                    case VALUES:
                        sqlTemplate.append(")");
                        break;
                    case PREPARED_STATEMENTS:
                        ps.addBatch();
                        break;
                }

                // For example, with batchSize 800 and 1700 rows, this branch runs twice for 800
                // rows each, and the final block below sends the remaining 100.
                if (counter == batchSize) {
                    switch(style) {
                        case PREPARED_STATEMENTS:
                            ps.executeBatch();
                            break;
                        default:
                            st.execute(sqlTemplate.toString());
                            sqlTemplate.setLength(headerLength);
                            break;
                    }
                    counter = 0;
                }
            }

            // Runs only when rows remain. An empty bulker, or a row count that is an exact
            // multiple of batchSize, therefore sends no empty statement.
            if (counter > 0) {
                switch (style) {
                    case PREPARED_STATEMENTS:
                        ps.executeBatch();
                        break;
                    default:
                        st.execute(sqlTemplate.toString());
                        break;
                }
            }

        } finally {
            // ps is created before the try-with-resources, so it is closed here rather than with
            // the Statement.
            if (ps != null) {
                ps.close();
            }
        }
    }

    /**
     * Writes NULL for null, and otherwise a single-quoted literal with each embedded quote
     * doubled, so it's becomes 'it''s'.
     */
    protected void appendStringValue(StringBuilder sb, String s) {
        if (s == null) {
            sb.append("NULL");
        } else {
            sb.append("'").append(s.replace("'", "''")).append("'");
        }
    }

}
