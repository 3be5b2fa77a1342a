package com.torvirix.dbrunner;

import com.torvirix.dbrunner.table.IBinder;
import com.torvirix.dbrunner.table.IBulk;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Test helpers: configs, a query that reads one column, and rows as an IBinder or an IBulk.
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
}
