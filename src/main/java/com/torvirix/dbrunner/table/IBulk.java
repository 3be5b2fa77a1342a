package com.torvirix.dbrunner.table;

/**
 * This is a interface for inserting data into a database.
 * The source can be anything.
 *
 */
public interface IBulk {

   /**
    * If there are more data
    */
   public boolean next();

   /**
    * @return row with data in object/standard format.
    */
   public Object[] getData();
}
