/*
 * Lists the portable column types and pairs each one with a java.sql.JDBCType. UNSUPPORTED is
 * paired with null, so its getType returns null.
 */
package com.torvirix.dbrunner.table;

import java.sql.JDBCType;

public enum DataType {
   INT(JDBCType.INTEGER),
   LONG(JDBCType.BIGINT),
   FLOAT(JDBCType.FLOAT),
   NUMERIC(JDBCType.NUMERIC),
   TEXT(JDBCType.LONGVARCHAR),
   VARCHAR(JDBCType.NVARCHAR),
   DATETIME(JDBCType.TIMESTAMP),
   VARBINARY(JDBCType.VARBINARY),
   UNSUPPORTED(null);

   private final JDBCType type;

   private DataType(final JDBCType type) {
      this.type = type;
   }

   public JDBCType getType() {
      return this.type;
   }
}
