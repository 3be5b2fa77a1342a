/*
 * Stand-in SQL Server for the tests: no SQL Server runs on these machines and no registry serves
 * one. A JDBC driver for jdbc:sqlserver-standin:NAME that keeps its data in the in-memory H2
 * database NAME in MSSQLServer mode and hands every statement to H2. It answers itself only the
 * SQL Server parts that the project sends and H2 lacks: SET options, @@SPID, @@TRANCOUNT,
 * SERVERPROPERTY('productversion'), (NOLOCK), '&', master..sysdatabases, the old catalog
 * (sysobjects, sysusers, syscolumns, systypes, OBJECT_ID) and SQL Server's type names in
 * result-set metadata. Its metadata reports H2's version, so the project takes it for a SQL Server
 * older than 2005.
 */
package standin.sqlserver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInDriver implements Driver {

	static final String PREFIX = "jdbc:sqlserver-standin:";

	/** H2's type names and SQL Server's, for the types the project creates and a few more. */
	static final Map<String, String> TYPES = Map.ofEntries(Map.entry("INTEGER", "int"), Map.entry("BIGINT", "bigint"),
			Map.entry("SMALLINT", "smallint"), Map.entry("TINYINT", "tinyint"), Map.entry("BOOLEAN", "bit"),
			Map.entry("DOUBLE PRECISION", "float"), Map.entry("REAL", "real"), Map.entry("NUMERIC", "numeric"),
			Map.entry("DECIMAL", "decimal"), Map.entry("TIMESTAMP", "datetime"), Map.entry("DATE", "date"), Map.entry("TIME", "time"),
			Map.entry("CHARACTER VARYING", "nvarchar"), Map.entry("NTEXT", "ntext"), Map.entry("BINARY VARYING", "varbinary"));

	/** H2 gives NTEXT this length; SQL Server keeps 16 bytes for it in syscolumns. */
	static final String NTEXT = "(DATA_TYPE = 'CHARACTER VARYING' AND CHARACTER_MAXIMUM_LENGTH >= 1000000000)";

	static final String[] CATALOG = {
			"CREATE ALIAS IF NOT EXISTS OBJECT_ID FOR 'standin.sqlserver.StandInDriver.objectId'",
			"CREATE VIEW IF NOT EXISTS sysobjects AS SELECT TABLE_SCHEMA || '.' || TABLE_NAME AS id, TABLE_NAME AS name,"
					+ " 'U' AS type, TABLE_SCHEMA AS uid FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE'"
					+ " AND TABLE_SCHEMA <> 'INFORMATION_SCHEMA'",
			"CREATE VIEW IF NOT EXISTS sysusers AS SELECT SCHEMA_NAME AS uid, SCHEMA_NAME AS name FROM INFORMATION_SCHEMA.SCHEMATA",
			"CREATE VIEW IF NOT EXISTS syscolumns AS SELECT TABLE_SCHEMA || '.' || TABLE_NAME AS id, COLUMN_NAME AS name,"
					+ " CASE WHEN " + NTEXT + " THEN 16 WHEN DATA_TYPE = 'CHARACTER VARYING' THEN CHARACTER_MAXIMUM_LENGTH * 2"
					+ " WHEN DATA_TYPE IN ('NUMERIC', 'DECIMAL') THEN CASE WHEN NUMERIC_PRECISION < 10 THEN 5 WHEN NUMERIC_PRECISION < 20 THEN 9"
					+ " WHEN NUMERIC_PRECISION < 29 THEN 13 ELSE 17 END"
					+ " ELSE NUMERIC_PRECISION END AS length, NUMERIC_PRECISION AS xprec, NUMERIC_SCALE AS xscale,"
					+ " CASE WHEN " + NTEXT + " THEN 'NTEXT' ELSE DATA_TYPE END AS xusertype, ORDINAL_POSITION AS colid"
					+ " FROM INFORMATION_SCHEMA.COLUMNS",
			"CREATE VIEW IF NOT EXISTS systypes AS SELECT * FROM (VALUES " + String.join(", ",
					TYPES.entrySet().stream().map(e -> "('" + e.getKey() + "', '" + e.getValue() + "')").toList())
					+ ") AS t(xusertype, name)" };

	static final Pattern SET_OPTION = Pattern.compile("^\\s*SET\\s+(ARITHABORT|PARSEONLY|NOEXEC|SHOWPLAN_XML|SHOWPLAN_ALL|SHOWPLAN"
			+ "|STATISTICS\\s+PROFILE|STATISTICS\\s+XML)\\s+(ON|OFF)\\s*;?", Pattern.CASE_INSENSITIVE);

	static {
		try {
			DriverManager.registerDriver(new StandInDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Connection h2 = DriverManager.getConnection("jdbc:h2:mem:" + url.substring(PREFIX.length())
				+ ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
		try (Statement s = h2.createStatement()) {
			for (String sql : CATALOG) {
				s.execute(sql);
			}
		}
		return new Session(h2).connection;
	}

	/** OBJECT_ID(name): the id that sysobjects gives the table, or null. */
	public static String objectId(Connection c, String name) throws SQLException {
		String[] parts = name.replaceAll("[\\[\\]\"]", "").split("\\.");
		try (PreparedStatement ps = c.prepareStatement("SELECT id FROM sysobjects WHERE UPPER(name) = UPPER(?)"
				+ " AND UPPER(uid) = UPPER(COALESCE(?, SCHEMA()))")) {
			ps.setString(1, parts[parts.length - 1]);
			ps.setString(2, parts.length > 1 ? parts[parts.length - 2] : null);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	/** One connection: its SET options, and proxies that hand on to H2. */
	static class Session {
		final Connection h2;
		final Connection connection;
		final Map<String, Boolean> options = new HashMap<>();
		/** The JDBC setting; H2's own turns off while a BEGIN TRANSACTION is open, as @@TRANCOUNT shows. */
		boolean autoCommit = true;

		Session(Connection h2) {
			this.h2 = h2;
			this.connection = proxy(Connection.class, h2, (target, m, args) -> {
				if (m.getName().equals("getAutoCommit")) {
					return autoCommit;
				}
				if (m.getName().equals("setAutoCommit")) {
					autoCommit = (Boolean) args[0];
				}
				if (m.getName().equals("prepareStatement")) {
					args[0] = translate((String) args[0]);
					return proxy(PreparedStatement.class, m.invoke(h2, args), this::onStatement);
				}
				Object result = m.invoke(h2, args);
				return m.getName().equals("createStatement") ? proxy(Statement.class, result, this::onStatement) : result;
			});
		}

		/** Statement calls: SQL text is translated first; with PARSEONLY or NOEXEC on, it is only prepared. */
		Object onStatement(Object target, Method m, Object[] args) throws Exception {
			String name = m.getName();
			if (name.equals("getConnection")) {
				return connection;
			}
			boolean runs = name.startsWith("execute") && !name.equals("executeBatch");
			String sql = "";
			if (runs && args != null && args[0] instanceof String) {
				sql = translate(applySetOptions((String) args[0]));
				args[0] = sql;
			}
			if (runs && !executes() && !name.equals("executeQuery")) {
				if (!sql.isBlank()) {
					h2.prepareStatement(sql).close();
				}
				return name.equals("execute") ? (Object) false : (Object) 0;
			}
			Object result = m.invoke(target, args);
			return result instanceof ResultSet ? proxy(ResultSet.class, result, this::onResultSet) : result;
		}

		Object onResultSet(Object target, Method m, Object[] args) throws Exception {
			Object result = m.invoke(target, args);
			if (!(result instanceof ResultSetMetaData)) {
				return result;
			}
			return proxy(ResultSetMetaData.class, result, (md, mm, a) -> {
				Object value = mm.invoke(md, a);
				return mm.getName().equals("getColumnTypeName") ? TYPES.getOrDefault(value, (String) value) : value;
			});
		}

		boolean executes() {
			return !options.getOrDefault("PARSEONLY", false) && !options.getOrDefault("NOEXEC", false);
		}

		/** Keeps the SET options at the start of the text and returns the rest. */
		String applySetOptions(String sql) {
			Matcher m;
			while ((m = SET_OPTION.matcher(sql)).find()) {
				options.put(m.group(1).toUpperCase().replaceAll("\\s+", " "), m.group(2).equalsIgnoreCase("ON"));
				sql = sql.substring(m.end());
			}
			return sql;
		}

		String translate(String sql) throws SQLException {
			return sql.replaceAll("\\(\\s*(?i:NOLOCK)\\s*\\)", "")
					.replaceAll("(?i)@@SPID", "SESSION_ID()")
					.replaceAll("(?i)@@TRANCOUNT", h2.getAutoCommit() ? "0" : "1")
					.replaceAll("(?i)SERVERPROPERTY\\s*\\(\\s*'productversion'\\s*\\)", "H2VERSION()")
					.replaceAll("(\\w+)\\s*&\\s*(\\d+)", "BITAND($1, $2)")
					.replaceAll("(?i)master\\.\\.sysdatabases", "(SELECT SCHEMA_NAME AS name, 0 AS category FROM INFORMATION_SCHEMA.SCHEMATA)");
		}
	}

	interface Handler {
		Object handle(Object target, Method method, Object[] args) throws Exception;
	}

	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type, Object target, Handler handler) {
		return (T) Proxy.newProxyInstance(StandInDriver.class.getClassLoader(), new Class<?>[] { type }, (p, m, args) -> {
			try {
				return handler.handle(target, m, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}
}
