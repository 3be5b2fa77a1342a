/*
 * Runs SQL commands on a SQL Server connection and sets the session's parse-only, plan-statistics
 * and showplan options before each command, choosing their syntax by the server's major version.
 * getSessionId reads the session id and product version in one query and caches them. runCommand
 * calls it first while no id is cached, so productVersion is known before the SET branch is
 * chosen. runCommand also clears the cached transaction count and flags execution.
 * openTransactions queries @@TRANCOUNT only when no run is in progress, and keeps the result until
 * the next run.
 */
package com.torvirix.dbrunner.sqlserver;

import com.torvirix.dbrunner.AScriptRunner;
import com.torvirix.dbrunner.SQLOptions;
import com.torvirix.dbrunner.SQLPlanType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

class SQLServerScriptRunner extends AScriptRunner<SQLServerDatabase> {
    private String sessionId;
    /**
     * Major server version taken from SERVERPROPERTY('productversion'), e.g. "15.0.2000.5" splits
     * to 15; it stays 0 if the lookup fails, which selects the oldest SET syntax branch.
     */
    private int productVersion = 0;
    /**
     * Null means the count is unknown; runCommand resets it at the start of each run and a failed
     * query resets it too.
     */
    private Integer trancount;
    /**
     * True while runCommand is running, so openTransactions does not send its own query on the
     * connection mid-run.
     */
    private boolean executing = false;

    public SQLServerScriptRunner(Connection connection, SQLServerDatabase database) {
        super(connection, database);
        fixLogging();
    }

    private static void fixLogging() {
        // Turning both TDS internal loggers off suppresses their output; this runs at class load
        // and again for each new runner.
        Logger.getLogger("com.microsoft.sqlserver.jdbc.internals.TDS.Channel").setLevel(Level.OFF);
        Logger.getLogger("com.microsoft.sqlserver.jdbc.internals.TDS.TOKEN").setLevel(Level.OFF);
    }

    static {
        fixLogging();
    }

    @Override
    public int openTransactions() {
        if (trancount != null) {
            return trancount;
        }
        if (executing) {
            return 0; // We don't know till we're finished
        }
        try {
            try (Statement s = connection.createStatement();
                 ResultSet rs = s.executeQuery("SELECT @@TRANCOUNT");) {
                rs.next();
                // The assignment both caches the count and returns it.
                return trancount = rs.getInt(1);
            }
        } catch (Exception e) {
            // Leaving the count unknown makes the next call query again, while 0 is reported
            // meanwhile.
            trancount = null;
            return 0;
        }
    }

    @Override
    public boolean isAlive() {
        try {
            if (connection.isClosed()) return false;
        } catch (SQLException e) {
            return false;
        }
        try (Statement s = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
            // The one-second timeout bounds the probe; a timeout or any other exception reports
            // the connection as dead.
            s.setQueryTimeout(1);
            s.execute("");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public synchronized String getSessionId() throws SQLException {
        // After the first successful lookup the cached id is returned without a query;
        // synchronized keeps two callers from racing on the fields.
        if (sessionId != null) return sessionId;
        // ARITHABORT ON is sent in the same batch as the lookup, so it takes effect for the
        // session.
        String sql = "SET ARITHABORT ON; SELECT @@SPID, CONVERT (varchar(256), SERVERPROPERTY ('productversion'))";

        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(sql)) {
            rs.next();
            final String sessionId = String.valueOf(rs.getInt(1));
            final String version =  String.valueOf(rs.getString(2));
            final String[] v = version.split("\\.");

            if (v.length >= 0) {
                productVersion = Integer.valueOf(v[0]);
            }
            return this.sessionId = sessionId;
        } catch (Exception e) {
            // ignore
        }
        // On failure this returns the earlier cached value, null if none, so runCommand tries
        // again on its next call.
        return this.sessionId;
    }

    @Override
    public boolean runCommand(String command, SQLOptions options, Statement statement) throws SQLException {
        PreparedStatement realStatement = null;
        try {
            if (sessionId == null) getSessionId();
            currentDatabase = null;
            trancount = null;
            executing = true;
            boolean usesCursors = database.isUsesCursors();

            // With a statement consumer, the passed statement is kept as a prepared statement for
            // later, and a separate forward-only, read-only statement carries the SET options.
            if (options.getStatementConsumer() != null) {
                realStatement = (PreparedStatement) statement;
                statement = statement.getConnection().createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            }

            // Set the session options on every run; their syntax depends on the major server version
            if (productVersion > 8) {
                statement.execute(options.isParseOnly() ? "SET PARSEONLY ON;\n" : "SET PARSEONLY OFF;\n");
                statement.execute(options.isGenerateQueryPlan() && !usesCursors ? "SET STATISTICS XML ON;\n" : "SET STATISTICS XML OFF;\n");
                statement.execute(options.getSQLPlanType() == SQLPlanType.ESTIMATED ? "SET SHOWPLAN_XML ON;\n" : "SET SHOWPLAN_XML OFF;\n");
            } else if (productVersion >= 7) {
                statement.execute(options.isParseOnly() ? "SET PARSEONLY ON;\n" : "SET PARSEONLY OFF;\n");
                statement.execute(options.isGenerateQueryPlan() && !usesCursors ? "SET STATISTICS PROFILE ON;\n" : "SET STATISTICS PROFILE OFF;\n");
                statement.execute(options.getSQLPlanType() == SQLPlanType.ESTIMATED ? "SET SHOWPLAN_ALL ON;\n" : "SET SHOWPLAN_ALL OFF;\n");
            } else {
                statement.execute(options.isParseOnly() ? "SET PARSEONLY ON\n" : "SET PARSEONLY OFF\n");
                statement.execute(options.isGenerateQueryPlan() && !usesCursors ? "SET SHOWPLAN ON\n" : "SET SHOWPLAN OFF\n");
                statement.execute(options.getSQLPlanType() == SQLPlanType.ESTIMATED ? "SET NOEXEC ON\n" : "SET NOEXEC OFF\n");
            }

            // The options statement is closed before the consumer fills the prepared statement,
            // whose result is returned; the command string is not used on this path.
            if (options.getStatementConsumer() != null) {
                try {
                    statement.close();
                } catch (Exception ignore) {
                }
                options.getStatementConsumer().consume(realStatement);
                return realStatement.execute();
            }
            return statement.execute(command);
        } finally {
            // Cleared on every exit, including exceptions, so openTransactions can query the count
            // again.
            executing = false;
            // The separate statement for the SET options is closed here as well when one of them throws.
            if (realStatement != null && statement != realStatement) {
                try {
                    statement.close();
                } catch (Exception ignore) {
                }
            }
        }
    }
}
