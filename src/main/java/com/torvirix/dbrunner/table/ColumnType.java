/*
 * Describes a column type in portable terms as a DataType with an optional length, an optional
 * precision and an identity flag. Shared constants cover the common fixed types, and toString
 * shows the length only when it is positive.
 */
package com.torvirix.dbrunner.table;

import java.util.Optional;

/**
 * This is an standard column type, that will match most RDMS.
 *
 */
public class ColumnType {

   private final DataType type;
   private final Optional<Integer> length;
   private final Optional<Integer> precision;
   public final static ColumnType INT = new ColumnType(DataType.INT);
   public final static ColumnType LONG = new ColumnType(DataType.LONG);
   /**
    * The length of 0 stores precision 53 without it appearing in toString, which prints just
    * FLOAT.
    */
   public final static ColumnType FLOAT = new ColumnType(DataType.FLOAT, 0, 53);
   public final static ColumnType DATETIME = new ColumnType(DataType.DATETIME);
   public final static ColumnType VARBINARY = new ColumnType(DataType.VARBINARY);
   public final static ColumnType TEXT = new ColumnType(DataType.TEXT);
   private final boolean isIdentity;

   public ColumnType(final DataType type) {
      this(type, Optional.empty(), Optional.empty());
   }

   public ColumnType(final DataType type, final int length, final int precision) {
      this(type, Optional.of(length), Optional.of(precision));
   }

   /**
    * Types built through this constructor, and through the two shorter ones, are never identity
    * columns.
    */
   public ColumnType(final DataType type, final Optional<Integer> length, final Optional<Integer> precision) {
      this(type, length, precision, false);
   }

   public ColumnType(final DataType type, final Optional<Integer> length, final Optional<Integer> precision, final boolean isIdentity) {
      this.type = type;
      this.length = length;
      this.precision = precision;
      this.isIdentity = isIdentity;
   }

   public DataType getType() {
      return this.type;
   }

   public Optional<Integer> getLength() {
      return this.length;
   }

   public Optional<Integer> getPrecision() {
      return this.precision;
   }

   public boolean isIdentity() {
      return this.isIdentity;
   }

   @Override
   public String toString() {
      // For VARCHAR with length 50 this gives "VARCHAR (50)". A length that is empty or 0 gives
      // just "VARCHAR".
      return this.type + this.length
            .filter(f -> f > 0)
            .map(f -> " (" + f.toString() + ")")
            .orElse("");
   }
}
