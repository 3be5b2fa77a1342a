package com.torvirix.dbrunner.table;

import java.util.List;

/**
 * Defines a table and it's meta definitions.
 *
 */
public interface ITable {

   /**
    * Name and schema are unquoted. The operator quotes them when building SQL.
    */
   public String getName();

   public String getSchema();

   public String getDatabase();

   public List<Column> getColumns();

   public ITableOperator getOperator();
}
