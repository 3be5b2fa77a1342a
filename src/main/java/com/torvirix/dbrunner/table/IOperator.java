package com.torvirix.dbrunner.table;

import com.torvirix.dbrunner.Database;

/**
 * Common class for any operation related to database tables.
 *
 */
public interface IOperator {

   /**
    * @return Standard connection information required for connecting to
    * the correct server.
    */
   public Database getDatabase();
}
