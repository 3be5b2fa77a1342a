/*
 * Generates SQL Server table definitions, reads a table's columns into a Table, bulk-inserts rows
 * and scripts query results as INSERT statements. The server major version, read once in the
 * constructor, decides which system catalog `open` queries, how TEXT columns are declared and
 * which insert path runs. `script(ITable, ...)` only resolves a table name and opens a connection,
 * then hands the result set to `script(ResultSet, ...)`. That method streams rows through the
 * private write helpers, which add every byte written to a shared counter it returns.
 */
package com.torvirix.dbrunner.sqlserver.table;

import com.microsoft.sqlserver.jdbc.SQLServerBulkCopy;
import com.microsoft.sqlserver.jdbc.SQLServerBulkCopyOptions;
import com.microsoft.sqlserver.jdbc.SQLServerResultSet;
import com.torvirix.dbrunner.IDatabaseOperator;
import com.torvirix.dbrunner.IScriptRunner;
import com.torvirix.dbrunner.SQLOptions;
import com.torvirix.dbrunner.sqlserver.SQLServerDatabase;
import com.torvirix.dbrunner.table.ATableOperator;
import com.torvirix.dbrunner.table.Column;
import com.torvirix.dbrunner.table.ColumnMapping;
import com.torvirix.dbrunner.table.ColumnType;
import com.torvirix.dbrunner.table.DataType;
import com.torvirix.dbrunner.table.IBulk;
import com.torvirix.dbrunner.table.ITable;
import com.torvirix.dbrunner.table.ManualBulker;
import com.torvirix.dbrunner.table.ScriptOptions;
import com.torvirix.dbrunner.table.Table;
import com.torvirix.dbrunner.table.TableException;
import com.torvirix.dbrunner.table.TableNotExistsException;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

import microsoft.sql.DateTimeOffset;

public class SQLTableOperator extends ATableOperator
{
	private static final byte[] LEFT_BRACKET = "(".getBytes();
	/**
	 * The platform line separator is used, so scripted output has different line endings on
	 * different operating systems.
	 */
	private static final byte[] NEWLINE =System.lineSeparator().getBytes(StandardCharsets.UTF_8);
	private static final byte[] SEMICOLON = ";".getBytes(StandardCharsets.UTF_8);
	/**
	 * Used by getTimestampValue: date-only output for values at midnight, millisecond output
	 * otherwise.
	 */
	public static final DateFormat FORMAT_YYYYMMDD = new SimpleDateFormat("yyyy-MM-dd");
	public static final DateFormat FORMAT_WITH_TIME_AND_MS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private static final byte[] NULL_BYTES = "NULL".getBytes(StandardCharsets.UTF_8);
	private static final byte[] QUOTE_BYTES = "'".getBytes(StandardCharsets.UTF_8);
	private static final byte[] COMMA_BYTES = ",".getBytes(StandardCharsets.UTF_8);

	/**
	 * Read once at construction; later calls compare against major only, and minor is never read
	 * in this class.
	 */
	private final int major;
	private final int minor;

	public SQLTableOperator(IDatabaseOperator operator)
	{
		super(operator);
		// The operator's database must be a SQLServerDatabase, or the cast throws
		// ClassCastException.
		this.major = ((SQLServerDatabase)(operator.getDatabase())).getMajor();
		this.minor = ((SQLServerDatabase)(operator.getDatabase())).getMinor();
	}

	@Override
	protected String getNativeColumnDefinition(Column column) throws TableException
	{
		// The column must carry a standard type, since get() on an empty Optional throws
		// NoSuchElementException.
		ColumnType cp = column.getStandardType().get();
		StringBuilder sb = new StringBuilder();
		sb.append(operator.getQuotedIdentifier(column.getName())).append(" ");
		switch (cp.getType())
		{
			case INT:
				sb.append("INT");
				break;
			case LONG:
				sb.append("BIGINT");
				break;
			case FLOAT:
				sb.append("FLOAT");
				break;
			case NUMERIC:
				sb.append("NUMERIC");
				// Length becomes the first argument and precision the second, so length 10 with
				// precision 2 gives NUMERIC(10,2), and length 10 alone gives NUMERIC(10).
				cp.getLength().ifPresent(e -> sb.append("(").append(e));
				cp.getPrecision().ifPresent(e -> sb.append(",").append(e));
				if (cp.getLength().isPresent())
					sb.append(")");
				break;
			case TEXT:
				// Versions with major 9 or above get NVARCHAR(MAX); older servers fall back to
				// NTEXT.
				if (major >= 9)
					sb.append("NVARCHAR(MAX)");
				else 
					sb.append("NTEXT");
				break;
			case VARCHAR:
				sb.append("NVARCHAR(");
				cp.getLength().ifPresent(e -> sb.append(e));
				sb.append(")");
				break;
			case DATETIME:
				sb.append("DATETIME");
				break;
			case VARBINARY:
				sb.append("VARBINARY(MAX)");
				break;
			default:
				throw new TableException("Unsupported column type: " + cp.getType());
		}
		// Identity columns get no nullability clause; every other column is declared nullable.
		if (cp.isIdentity())
		{
			sb.append(" IDENTITY ");
		}
		else
			sb.append(" NULL ");

		return sb.toString();
	}

	/**
	 *	Get table by name

	 *	@param databaseName Database name
	 *	@param name Table name
	 *	@param schema Schema name, may be null or empty
	 *	@return Table
	 *	@throws TableException Raised if any error occurs
	 */
	@Override
	public ITable open(String databaseName, String name, String schema) throws TableException, SQLException
	{
		/**
		 * Get column definitions
		 */
		StringBuilder sb;
		// The pooled runner's connection is used for the catalog query, and only the statement and
		// result set are closed here.
		IScriptRunner runner = getOrCreateRunnerFromPool(databaseName);
		// Above major 8 the sys.objects and sys.columns views are queried; older servers use
		// sysobjects and syscolumns and match the schema through the owner's name in sysusers.
		if (major > 8)
		{
			sb = new StringBuilder("SELECT sc.name as colname, sc.max_length AS length, sc.[precision], sc.scale, st.name AS typeName ");
			sb.append("FROM sys.objects so (NOLOCK) ");
			sb.append("INNER JOIN sys.columns sc (NOLOCK) ON sc.object_id = so.object_id ");
			sb.append("INNER JOIN systypes st (NOLOCK) ON  st.xusertype = sc.user_type_id ");
			// Single quotes are doubled so the name stays inside the string literal, e.g. O'Brien
			// becomes O''Brien.
			sb.append(" WHERE so.type = 'U' AND so.object_id = OBJECT_ID('").append(name.replace("'", "''")).append("')");
			if (schema != null && schema.length() > 0)
				sb.append(" AND schema_id = SCHEMA_ID('").append(schema.replace("'", "''")).append("')");
		}
		else
		{
			sb = new StringBuilder("SELECT sc.name as colname, sc.length AS length, sc.xprec as [precision], sc.xscale AS scale, st.name AS typeName\n"
					+ "FROM sysobjects so (NOLOCK)\n" + "INNER JOIN sysusers su (NOLOCK)\n" + "  ON  su.uid = so.uid\n"
					+ "INNER JOIN syscolumns sc (NOLOCK) ON sc.id = so.id\n"
					+ "INNER JOIN systypes st (NOLOCK) ON  st.xusertype = sc.xusertype\n");
			sb.append("WHERE so.type = 'U' AND so.id = OBJECT_ID('").append(name.replace("'", "''")).append("')");
			if (schema != null && schema.length() > 0)
				sb.append(" AND su.name = '").append(schema.replace("'", "''")).append("'");
		}

		/**
		 * Build column list
		 */
		List<Column> cols = new ArrayList<Column>();
		ITable t = new Table(databaseName, name,schema,cols, this);

		try (Statement st = runner.getConnection().createStatement(); ResultSet rs = st.executeQuery(sb.toString())){
			while (rs.next())
			{
				String columnname = rs.getString("colname");
				String type = rs.getString("typeName").toUpperCase();
				Optional<Integer> precision = Optional.empty();

				// The catalog reports -1 as the length of MAX types, which the VARCHAR and
				// NVARCHAR cases map to TEXT.
				int len = rs.getInt("length");
				int prec = rs.getInt("precision");
				// A NULL precision in the catalog leaves the Optional empty instead of storing the
				// 0 that getInt returns.
				if (!rs.wasNull())
					precision = Optional.of(prec);
				
				ColumnType ct;
				switch (type)
				{
					case "INT":
					case "TINYINT":
					case "SMALLINT":
					case "BIT":
						ct = new ColumnType(DataType.INT);
						break;
					case "BIGINT":
						ct = new ColumnType(DataType.LONG);
						break;
					case "DATE":
					case "DATETIME":
					case "DATETIME2":
					case "TIME":
						ct = new ColumnType(DataType.DATETIME);
						break;
					case "VARCHAR":
						if (len == -1) 
							ct = new ColumnType(DataType.TEXT);
						else
							ct = new ColumnType(DataType.VARCHAR, len, 0);
						break;
					case "NVARCHAR":
						// length is in bytes, two per character
						if (len == -1) 
							ct = new ColumnType(DataType.TEXT);
						else
							ct = new ColumnType(DataType.VARCHAR, len / 2, 0);
						break;
					case "TEXT":
					case "NTEXT":
					case "XML":
						ct = new ColumnType(DataType.TEXT);
						break;
					case "MONEY":
					case "FLOAT":
					case "REAL":
						ct = new ColumnType(DataType.FLOAT);
						break;
					case "NUMERIC":
					case "DECIMAL":
						// length is the storage size in bytes, so DECIMAL(18,2) is read from its digits and scale
						ct = new ColumnType(DataType.NUMERIC, precision, Optional.of(rs.getInt("scale")));
						break;
					default:
						// Types not listed here become UNSUPPORTED, which
						// getNativeColumnDefinition rejects with a TableException.
						ct = new ColumnType(DataType.UNSUPPORTED);
				}

				cols.add(new Column(columnname, ct));
			}
		}

		// No rows means OBJECT_ID found no user table (type 'U') under that name and schema, so
		// views and missing tables both fail here.
		if (cols.size() == 0)
			throw new TableNotExistsException("Table " + name + " doesn't exist");

		return t;
	}

	@Override
	public void insert(ITable table, List<ColumnMapping> mapping, IBulk bulker) throws TableException, SQLException {
		// A fresh connection is opened for each insert and closed when the try block ends.
		try (Connection c = operator.getDatabase().createConnection(table.getDatabase(), new SQLOptions());)
		{
			String finalName = getSafeTableName(table);
			if (major > 8)
			{
				try (SQLServerBulkCopy bc = new SQLServerBulkCopy(c)) {
					bc.setDestinationTableName(finalName);

					SQLServerBulkCopyOptions copyOptions = new SQLServerBulkCopyOptions();
					copyOptions.setBulkCopyTimeout(60000);
					copyOptions.setTableLock(true);
					for (int i = 0; i < mapping.size(); ++i)
						bc.addColumnMapping(mapping.get(i).getFrom().getName(), mapping.get(i).getTo() + 1);

					bc.setBulkCopyOptions(copyOptions);
					// Rows are pulled from the bulker through SQLServerBulk, using the same
					// mapping that set up the column mappings.
					bc.writeToServer(new SQLServerBulk(mapping, bulker));
				}
			}
			else
				new ManualBulker(200, ManualBulker.Style.PREPARED_STATEMENTS) {
					@Override
					protected void appendStringValue(StringBuilder sb, String s) {
						if (s == null) 
							sb.append("NULL");
						else
							sb.append("N'").append(s.replace("'", "''"))
							.append("'");
					};
				}.insert(operator, c, finalName, mapping, bulker);
		}
	}

	private String getSafeTableName(ITable table) {
		return getNameFrom(table.getSchema(), table.getName());
	}

	/**
	 * Schema "dbo" with table "T" gives the two quoted identifiers joined by a dot; a null or
	 * empty schema gives the quoted table name alone.
	 */
	private String getNameFrom(String schema, String table) {
		String finalName = "";
		if (schema != null && schema.length() > 0)
			finalName += operator.getQuotedIdentifier(schema)+"."; 
		finalName += operator.getQuotedIdentifier(table);
		return finalName;
	}

	@Override
	public void script(ITable table, OutputStream os, ScriptOptions options) throws TableException, SQLException
	{
		// Storing the resolved name in the options makes the result-set overload use it instead of
		// the name found in the metadata.
		if (options.getTableName() == null)
			options.setTableName(getSafeTableName(table));

		// Cancellation is checked before any connection is opened, so a cancelled request costs
		// nothing.
		if (options.getCancelled().get())
			return;
		
		try (Connection c = operator.getDatabase().createConnection(table.getDatabase(), new SQLOptions());
				Statement s = c.createStatement())
		{
			ResultSet rs = s.executeQuery("select * from " + options.getTableName());
			script(rs,os,options);
		}
	}

	@Override
	public long script(ResultSet rs, OutputStream os, ScriptOptions options) throws SQLException
	{
		AtomicLong bytes = new AtomicLong(0);
		List<String> natives = new ArrayList<>();
		ResultSetMetaData md = rs.getMetaData();
		// Kept only when no column reports a table name; otherwise the last column with a table
		// name decides.
		String tableName = "YourTableName";
		for (int i = 0; i < md.getColumnCount(); i++)
		{
			natives.add(md.getColumnTypeName(i + 1).toUpperCase());
			if (md.getTableName(i+1).length()>0)
				tableName = getNameFrom(md.getSchemaName(i+1), md.getTableName(i + 1));
		}
		
		// A non-empty name from the options overrides anything derived from the metadata.
		if (options.getTableName() != null && options.getTableName().length() > 0)
			tableName = options.getTableName();
		
		long count = 0;
		BiConsumer<Long,Long> rowCounterCallback = options.getRowCounterCallback();

		try
		{
			while (rs.next())
			{
				// start a new INSERT statement every 500 rows
				if (count % 500 == 0)
				{
					// At every 500-row boundary the callback receives the rows written so far, and
					// a set cancellation flag returns the byte count written up to that point.
					rowCounterCallback.accept(count, null);
					if (options.getCancelled().get())
						return bytes.get();
					
					// Each statement after the first closes the previous one, so 1200 rows give
					// INSERTs starting at rows 0, 500 and 1000, and the final statement is closed
					// after the loop because 1200 % 500 is 200.
					if (count > 0)
					{
						write(os, SEMICOLON, bytes);
						write(os, NEWLINE, bytes);
					}
					write(os, ("INSERT INTO " + tableName + " VALUES").getBytes(StandardCharsets.UTF_8), bytes);
				}
				else
					write(os, COMMA_BYTES, bytes);
				count++;

				write(os, NEWLINE, bytes);
				write(os, LEFT_BRACKET, bytes);

				for (int i = 0; i < md.getColumnCount(); i++)
				{
					if (i > 0)
						write(os, COMMA_BYTES, bytes);
					
					switch (natives.get(i))
					{
						case "SQL_VARIANT":
						case "HIERARCHYID":
						case "IMAGE":
						case "BINARY":
						case "VARBINARY":
						case "GEOMETRY":
						case "GEOGRAPHY":
						case "TIMESTAMP":
							// Binary and other non-text types are written unquoted, as 0x followed
							// by the driver's string form of the value, or as NULL.
							String s = rs.getString(i + 1);
							write(os, (s == null ? "NULL" : "0x").getBytes(StandardCharsets.UTF_8), bytes);
							if (s != null)
								write(os, s.getBytes(StandardCharsets.UTF_8), bytes);
							break;

						case "DATE":
						case "TIME":
						case "DATETIME":
						case "DATETIME2":
						case "SMALLDATETIME":
							Timestamp ts = rs.getTimestamp(i + 1);
							// Dates are quoted without escaping, in the format chosen by
							// getTimestampValue.
							writeSafeString(os, ts == null ? null : getTimestampValue(ts),bytes);
							break;
						case "DATETIMEOFFSET":
							// The offset type needs the driver-specific result set, so rs must be
							// a SQLServerResultSet when such a column appears.
							DateTimeOffset dts = ((SQLServerResultSet) rs).getDateTimeOffset(i + 1);
							writeSafeString(os,dts==null?null:dts.toString(),bytes);
							break;
						case "NUMERIC":
						case "DECIMAL":
							BigDecimal bd = rs.getBigDecimal(i + 1);
							// toPlainString avoids exponent notation, so a value of 1E+3 is
							// written as 1000.
							write(os,bd == null ? NULL_BYTES : bd.toPlainString().getBytes(StandardCharsets.UTF_8),bytes);
							break;
						case "TINYINT":
						case "SMALLINT":
						case "INT":
						case "BIGINT":
						case "BIT":
							// getLong returns 0 for NULL, so wasNull is what tells a real zero
							// from a missing value.
							long lv = rs.getLong(i + 1);
							if (rs.wasNull())
								writeNull(os,bytes);
							else
								write(os,String.valueOf(lv).getBytes(StandardCharsets.UTF_8),bytes);
							break;
						case "FLOAT":
						case "MONEY":
						case "REAL":
						case "SMALLMONEY":
							double f = rs.getDouble(i + 1);
							write(os,rs.wasNull() ? NULL_BYTES : String.valueOf(f).getBytes(StandardCharsets.UTF_8),bytes);
							break;
						default:
							// Any other type, including character types, is written as an N'...'
							// Unicode literal with single quotes doubled.
							writeString(os, rs.getString(i + 1),bytes);
					}
				}
				write(os, ")".getBytes(), bytes);
			}

			if (count % 500 > 0)
				write(os, SEMICOLON, bytes);
		}
		catch (IOException ex)
		{
			throw new RuntimeException("Error occured while writing to output", ex);
		}

		return bytes.get();
	}

	/**
	 * The counter is increased before the write, so a failed write still counts its bytes.
	 */
	private void write(OutputStream stream, byte[] bytes, AtomicLong total) throws IOException {
		total.addAndGet(bytes.length);
		stream.write(bytes);
	}

	private void writeNull(OutputStream stream,AtomicLong total) throws IOException {
		write(stream,NULL_BYTES,total);
	}

	private void writeSafeString(OutputStream stream, String s, AtomicLong total) throws IOException {
		if (s == null)
			write(stream,NULL_BYTES,total);
		else {
			write(stream,QUOTE_BYTES,total);
			write(stream,s.getBytes(StandardCharsets.UTF_8),total);
			write(stream,QUOTE_BYTES,total);
		}
	}

	private void writeString(OutputStream stream, String s, AtomicLong total) throws IOException {
		if (s == null)
			writeNull(stream,total);
		else {
			write(stream,"N".getBytes(StandardCharsets.UTF_8),total);
			write(stream,QUOTE_BYTES,total);
			write(stream,s.replace("'", "''").getBytes(StandardCharsets.UTF_8),total);
			write(stream,QUOTE_BYTES,total);
		}
	}

	public static String getTimestampValue(Timestamp ts)
	{
		// A timestamp with zero hours, minutes, seconds and nanos is written in the yyyy-MM-dd
		// pattern; any other value uses yyyy-MM-dd HH:mm:ss.SSS.
		if (ts.getNanos() == 0 && ts.getSeconds() == 0 && ts.getMinutes() == 0 && ts.getHours() == 0)
		{
			return FORMAT_YYYYMMDD.format(ts.getTime());
		}
		return FORMAT_WITH_TIME_AND_MS.format(ts);
	}
}
