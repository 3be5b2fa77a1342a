package com.torvirix.dbrunner.table;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * End wiring for inserting data.
 *
 */
public interface IBinder {

   /**
    * 
    * @return True if there is another value, normally this is where the ResultSet/cursors
    * would advance.
    */
   public boolean next();

   /**
    * Binds the value to the prepared statement
    * @param st
    * @param rowNumber row in the current batch
    * @param fromColumn it doesn't have to start be 1 if the source is odd. <br>
    * The column order must match the PreparedStatement order.
    * @param toIndex index to copy the value to. 1 is the first index like ResultSet
    * @throws SQLException
    */
   public void bind(PreparedStatement st, int rowNumber, int fromColumn, int toIndex) throws SQLException;
}
