package com.torvirix.dbrunner.table;

/**
 * Pairs a source column with its target position in the table.
 */
public class ColumnMapping {

   private final Column from;
   private final int to;

   /**
    * @param from Where the value is located
    * @param to To which position to value is mapped to in the table.
    */
   public ColumnMapping(final Column from, final int to) {
      this.from = from;
      this.to = to;
   }

   public Column getFrom() {
      return this.from;
   }

   public int getTo() {
      return this.to;
   }
}
