/*
 * Describes one column as a name plus either a portable ColumnType or a database-specific type
 * string. ATableOperator.create checks which one is present to choose between a generated and a
 * raw column definition.
 */
package com.torvirix.dbrunner.table;

import java.util.Optional;

/**
 * Container class for column definitions
 *
 */
public class Column {

   private final String name;
   private final Optional<ColumnType> type;
   private final Optional<String> nativeType;

   public Column(final String name, final ColumnType type) {
      this.name = name;
      this.type = Optional.of(type);
      this.nativeType = Optional.empty();
   }

   /**
    * Gives a column a new name and keeps whichever type form the old column had.
    */
   public Column(final String newName, final Column oldColumn) {
      this.name = newName;
      this.type = oldColumn.type;
      this.nativeType = oldColumn.nativeType;
   }

   public Column(final String name, final String nativeType) {
      this.name = name;
      this.type = Optional.empty();
      this.nativeType = Optional.of(nativeType);
   }

   public String getName() {
      return this.name;
   }

   public Optional<ColumnType> getStandardType() {
      return this.type;
   }

   public Optional<String> getNativeType() {
      return this.nativeType;
   }
}
