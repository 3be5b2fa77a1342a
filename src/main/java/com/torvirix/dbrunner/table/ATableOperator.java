/*
 * Creates, opens, fills, empties and drops tables through the database that the IDatabaseOperator
 * supplies, and builds all table and column names with its identifier quoting. create assembles a
 * CREATE TABLE statement from the column definitions and runs it through a script runner kept per
 * database name. It then calls open, which reads the JDBC column metadata back and maps each
 * reported type name to a DataType. Each insert, delete, drop and truncate opens its own
 * connection and closes it when done. Subclasses can change the generated SQL by overriding
 * getCreationOptions and the two column-definition methods, and close releases every pooled
 * runner.
 */
package com.torvirix.dbrunner.table;

import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.IDatabaseOperator;
import com.torvirix.dbrunner.IScriptRunner;
import com.torvirix.dbrunner.SQLOptions;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Creates tables in accordance with the included definitions in the table.
 *
 */
public abstract class ATableOperator implements ITableOperator {

   /**
    * Supplies the Database for connections and runners, and the identifier quoting used in every
    * statement built here.
    */
   protected final IDatabaseOperator operator;
   /**
    * Script runners keyed by database name: getOrCreateRunnerFromPool fills it and close empties
    * it. It is a plain HashMap with no synchronization.
    */
   protected final Map<String, IScriptRunner> runners;

   public ATableOperator(final IDatabaseOperator operator) {
      this.runners = new HashMap<>();
      this.operator = operator;
   }

   @Override
   public void close() throws IOException {
      // Closes every pooled runner before clearing the map, so a later create starts with fresh
      // runners.
      for (final IScriptRunner runner : this.runners.values()) {
         runner.closeConnection();
      }
      this.runners.clear();
   }

   @Override
   public ITable create(final String database, final String name, final String schema, final List<Column> columns)
         throws TableException, SQLException {
      // Fetches or replaces the cached runner for this database before any SQL is built.
      final IScriptRunner runner = this.getOrCreateRunnerFromPool(database);

      final StringBuilder sb = new StringBuilder(" CREATE TABLE ");
      // A null or empty schema leaves the table name unqualified. Schema, name and column names
      // are quoted.
      if (schema != null && schema.length() > 0) {
         sb.append(this.operator.getQuotedIdentifier(schema)).append(".");
      }
      sb.append(this.operator.getQuotedIdentifier(name)).append(" (");
      // Columns are joined by commas. A column with a standard type gets a generated definition
      // and any other column uses its native type text as written.
      for (int i = 0; i < columns.size(); i++) {
         if (i > 0) {
            sb.append(",");
         }
         final Column column = columns.get(i);
         if (column.getStandardType().isPresent()) {
            sb.append(this.getNativeColumnDefinition(column));
         } else {
            sb.append(this.getRawColumnDefinition(column));
         }

      }
      sb.append(")");

      // The runner is pointed at the target database before the statement runs, because a pooled
      // runner may have been used for another one.
      runner.changeDatabase(database);
      try {
         runner.runScript(new StringReader(sb.toString()), Collections.EMPTY_LIST, new SQLOptions());
      } catch (final Exception e) {
         // An SQLException reaches the caller unchanged, and any other failure from the runner is
         // wrapped in a TableException.
         if (e instanceof SQLException) {
            throw (SQLException) e;
         }
         throw new TableException("Table exist or some other error occured", e);
      }
      // The new table is read back from metadata, so the returned columns carry the types the
      // database reports rather than the ones requested.
      return this.open(database, name, schema);
   }

   @Override
   public ITable open(final String database, final String name, final String schema) throws TableException, SQLException {
      try (Connection c = this.operator.getDatabase().createConnection(database, new SQLOptions());
            ResultSet rs = c.getMetaData().getColumns(database, schema, name, null)) {
         final List<Column> cols = new ArrayList<>();
         final Table t = new Table(database, name, schema, cols, this);

         while (rs.next()) {
            final String columnname = rs.getString("COLUMN_NAME");
            // Upper-casing lets the switch below match type names whatever case the driver reports
            // them in.
            final String type = rs.getString("TYPE_NAME").toUpperCase();
            Optional<Integer> length = Optional.empty();
            Optional<Integer> precision = Optional.empty();
            final int len = rs.getInt("COLUMN_SIZE");
            // wasNull is checked because getInt returns 0 for SQL NULL, so an absent size stays
            // Optional.empty instead of becoming 0.
            if (!rs.wasNull()) {
               length = Optional.of(len);
            }
            final int prec = rs.getInt("DECIMAL_DIGITS");
            if (!rs.wasNull()) {
               precision = Optional.of(prec);
            }
            ColumnType ct;
            // Smaller integer types and BIT widen to INT, MONEY is read as FLOAT, and all four
            // date and time names become DATETIME. Any type name not listed becomes UNSUPPORTED
            // instead of causing an error.
            switch (type) {
            case "INT":
            case "TINYINT":
            case "BIT":
            case "SMALLINT":
               ct = new ColumnType(DataType.INT);
               break;
            case "BIGINT":
               ct = new ColumnType(DataType.LONG);
               break;
            case "FLOAT":
            case "REAL":
            case "MONEY":
               ct = new ColumnType(DataType.FLOAT);
               break;
            case "DATE":
            case "TIME":
            case "DATETIME2":
            case "DATETIME":
               ct = new ColumnType(DataType.DATETIME);
               break;
            case "TEXT":
            case "NTEXT":
               ct = new ColumnType(DataType.TEXT);
               break;
            case "NUMERIC":
            case "DECIMAL":
               ct = new ColumnType(DataType.NUMERIC, length, precision);
               break;
            case "VARCHAR":
               // A reported size of -1 is read as an unbounded character column and mapped to
               // TEXT, not to VARCHAR.
               if (len == -1) {//TEXT
                  ct = new ColumnType(DataType.TEXT);
                  break;
               }
               ct = new ColumnType(DataType.VARCHAR, len, 0);
               break;
            case "NVARCHAR":
               if (len == -1) {//TEXT
                  ct = new ColumnType(DataType.TEXT);
                  break;
               }
               // JDBC metadata gives the size in characters, so it is the length as it is.
               ct = new ColumnType(DataType.VARCHAR, len, 0);
               break;
            default:
               ct = new ColumnType(DataType.UNSUPPORTED);
               break;
            }

            cols.add(new Column(columnname, ct));
         }
         // Metadata returns no rows for a table that does not exist, so an empty column list is
         // reported as TableNotExistsException.
         if (cols.size() == 0) {
            throw new TableNotExistsException("No columns found, table probably doesn't exist");
         }
         return t;
      }
   }

   @Override
   public void insert(final ITable table, final List<Column> columns, final IBinder binder) throws TableException, SQLException {
      try (Connection c = this.operator.getDatabase().createConnection(table.getDatabase(), new SQLOptions())) {
         // With auto-commit off, every batch below belongs to one transaction that is committed
         // only after all rows have been sent.
         c.setAutoCommit(false);
         final String finalName = this.getSafeTableName(table);

         final StringBuilder sqlTemplate = new StringBuilder("INSERT INTO ").append(finalName).append("(");
         for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
               sqlTemplate.append(",");
            }
            // For table s.t with columns a and b, the template becomes INSERT INTO
            // q(s).q(t)(q(a),q(b))VALUES(?,?), where q is the operator's quoting.
            sqlTemplate.append(this.operator.getQuotedIdentifier(columns.get(i).getName()));
         }
         sqlTemplate.append(")VALUES(");
         for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
               sqlTemplate.append(",");
            }
            sqlTemplate.append("?");
         }
         sqlTemplate.append(")");

         int pending = 0;
         // Rows are sent in groups of 800. For example, 2000 rows run batches at rows 800 and
         // 1600, and the last 400 run after the loop.
         final int batchSize = 800;
         try (PreparedStatement st = c.prepareStatement(sqlTemplate.toString())) {
            while (binder.next()) {
               for (int x = 0; x < columns.size(); x++) {

                  // x is the zero-based source column and x + 1 is the one-based JDBC parameter
                  // index. pending tells the binder which row of the current batch it is filling.
                  binder.bind(st, pending, x, x + 1);
               }
               pending++;
               st.addBatch();
               if (pending == batchSize) {
                  st.executeBatch();
                  pending = 0;
               }
            }
            //Do the remaining rows
            if (pending > 0) {
               st.executeBatch();
            }
         }
         // The single commit covers every batch, including the final partial one.
         c.commit();
      }
   }

   @Override
   public void insert(final ITable table, final List<ColumnMapping> mapping, final IBulk bulker) throws TableException, SQLException {

      try (Connection c = this.operator.getDatabase().createConnection(table.getDatabase(), new SQLOptions())) {
         c.setAutoCommit(false);

         final ManualBulker mb = new ManualBulker() {
         };
         final String finalName = this.getSafeTableName(table);
         // The rows are written by the ManualBulker on this same non-auto-commit connection, so
         // the commit below makes them visible all at once.
         mb.insert(this.operator, c, finalName, mapping, bulker);
         c.commit();
      }
   }

   /**
    * Uses the same rule as create: a null or empty schema gives just the quoted name, otherwise it
    * gives quoted schema, a dot and the quoted name.
    */
   private String getSafeTableName(final ITable table) {
      final String tableName = table.getName();
      String finalName = "";
      if (table.getSchema() != null && table.getSchema().length() > 0) {
         finalName += this.operator.getQuotedIdentifier(table.getSchema()) + ".";
      }
      finalName += this.operator.getQuotedIdentifier(tableName);
      return finalName;
   }

   /**
    * The default returns null, and this value is handed to createRunner each time a pooled runner
    * is created.
    */
   protected Object getCreationOptions() {
      return null;
   }

   /**
    * create calls this only when the column has no standard type. Column's constructors then
    * guarantee a native type is present for the get.
    */
   protected String getRawColumnDefinition(final Column column) {
      return this.operator.getQuotedIdentifier(column.getName()) + " " + column.getNativeType().get();
   }

   /**
    * Only called when a standard type is present. Length and precision are used only for VARCHAR
    * and NUMERIC, and the other types produce fixed keywords.
    */
   protected String getNativeColumnDefinition(final Column column) throws TableException {
      final ColumnType cp = column.getStandardType().get();
      final StringBuilder sb = new StringBuilder();

      sb.append(this.operator.getQuotedIdentifier(column.getName())).append(" ");
      switch (cp.getType()) {
      case VARCHAR:
         sb.append("VARCHAR(");
         cp.getLength().ifPresent(e -> sb.append(e));
         sb.append(")");
         break;
      case NUMERIC:
         sb.append("NUMERIC");
         // For length 10 and precision 2 this writes NUMERIC(10,2). With neither present it writes
         // just NUMERIC.
         cp.getLength().ifPresent(e -> sb.append("(").append(e));
         cp.getPrecision().ifPresent(e -> sb.append(",").append(e));
         if (cp.getLength().isPresent()) {
            sb.append(")");
         }
         break;
      case DATETIME:
         sb.append("DATETIME");
         break;
      case FLOAT:
         sb.append("FLOAT");
         break;
      case INT:
         sb.append("INT");
         break;
      case LONG:
         sb.append("BIGINT");
         break;
      case TEXT:
         sb.append("TEXT");
         break;
      // VARBINARY and UNSUPPORTED have no case here, so they reach this branch and stop table
      // creation.
      default:
         throw new TableException("Unsupported column type: " + cp.getType());
      }
      return sb.toString();
   }

   @Override
   public void delete(final ITable table) throws TableException, SQLException {
      try (Connection c = this.operator.getDatabase().createConnection(table.getDatabase(), new SQLOptions())) {
         // Removes every row but keeps the table and its definition, unlike drop.
         c.createStatement().execute("DELETE FROM " + this.getSafeTableName(table));
      }
   }

   @Override
   public void drop(final ITable table) throws TableException, SQLException {
      try (Connection c = this.operator.getDatabase().createConnection(table.getDatabase(), new SQLOptions())) {
         c.createStatement().execute("DROP TABLE " + this.getSafeTableName(table));
      }
   }

   @Override
   public void truncate(final ITable table) throws TableException, SQLException {
      try (Connection c = this.operator.getDatabase().createConnection(table.getDatabase(), new SQLOptions())) {
         c.createStatement().execute("TRUNCATE TABLE " + this.getSafeTableName(table));
      }
   }

   /**
    * Returns the cached runner for the database, creating one on first use.
    */
   protected IScriptRunner getOrCreateRunnerFromPool(final String databaseName) throws SQLException {
      IScriptRunner runner = this.runners.get(databaseName);
      if (runner == null) {
         runner = this.operator.getDatabase().createRunner(databaseName, this.getCreationOptions());
      }
      // A cached runner that is no longer alive is closed and replaced, so callers always receive
      // a live runner.
      if (!runner.isAlive()) {
         runner.closeConnection();
         runner = this.operator.getDatabase().createRunner(databaseName, this.getCreationOptions());
      }
      // The runner is stored on every call, so a newly created or replacement runner takes over
      // the map entry.
      this.runners.put(databaseName, runner);
      return runner;
   }

   @Override
   public Database getDatabase() {
      return this.operator.getDatabase();
   }
}
