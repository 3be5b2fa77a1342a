package com.torvirix.dbrunner;

import com.torvirix.dbrunner.table.IBinder;
import com.torvirix.dbrunner.table.IBulk;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Test helpers: configs, a query that reads one column, rows as an IBinder or an IBulk, and a
 * connection that keeps the statements it makes.
 */
public class TestDb {

	public static DatabaseServerConfig config(String url) {
		return new DatabaseServerConfig(null, null, null, url, null);
	}

	/** A connection setting from a system property, with a localhost default. */
	public static String setting(String name, String localDefault) {
		return System.getProperty(name, localDefault);
	}

	/** The first column of every row, joined with '|'. */
	public static String query(Database db, String database, String sql) throws SQLException {
		StringBuilder sb = new StringBuilder();
		try (Connection c = db.createConnection(database, null); ResultSet rs = c.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				sb.append(rs.getString(1)).append('|');
			}
		}
		return sb.toString();
	}

	public static IBinder binder(List<Object[]> rows) {
		return new IBinder() {
			int row = -1;

			@Override
			public boolean next() {
				return ++row < rows.size();
			}

			@Override
			public void bind(PreparedStatement st, int rowNumber, int fromColumn, int toIndex) throws SQLException {
				st.setObject(toIndex, rows.get(row)[fromColumn]);
			}
		};
	}

	public static IBulk bulk(List<Object[]> rows) {
		return new IBulk() {
			int row = -1;

			@Override
			public boolean next() {
				return ++row < rows.size();
			}

			@Override
			public Object[] getData() {
				return rows.get(row);
			}
		};
	}

	/** The connection, adding every statement that it makes to statements. */
	public static Connection tracked(Connection c, List<Statement> statements) {
		return (Connection) Proxy.newProxyInstance(TestDb.class.getClassLoader(), new Class<?>[] { Connection.class }, (p, m, args) -> {
			try {
				Object result = m.invoke(c, args);
				if (result instanceof Statement) {
					statements.add((Statement) result);
				}
				return result;
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	public static boolean allClosed(List<Statement> statements) throws SQLException {
		for (Statement s : statements) {
			if (!s.isClosed()) {
				return false;
			}
		}
		return !statements.isEmpty();
	}
}
