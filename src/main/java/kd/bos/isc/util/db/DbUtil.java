/*
 * Plain JDBC with parameters: each value is bound with the java.sql.Types code at the same index
 * (setNull for a null). Rows come back as DataRows keyed by lower-case column labels, CLOB values
 * as text. SQL errors are rethrown unchecked. close(cn, true) commits, close(cn) and
 * close(cn, false) roll back; both then close the connection.
 */
package kd.bos.isc.util.db;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.io.ObjectReader;

public final class DbUtil {

	private DbUtil() {
	}

	public static List<DataRow> executeList(Connection cn, String sql, List<?> params, List<Integer> types) {
		List<DataRow> rows = new ArrayList<DataRow>();
		try (ObjectReader<DataRow> reader = executeQuery(cn, sql, params, types)) {
			for (DataRow row = reader.read(); row != null; row = reader.read()) {
				rows.add(row);
			}
		}
		return rows;
	}

	public static DataRow executeRow(Connection cn, String sql, List<?> params, List<Integer> types) {
		try (ObjectReader<DataRow> reader = executeQuery(cn, sql, params, types)) {
			return reader.read();
		}
	}

	/**
	 * The first column of the first row, or null when there is no row.
	 */
	public static Object executeScalar(Connection cn, String sql, List<?> params, List<Integer> types) {
		try (PreparedStatement ps = prepare(cn, sql, params, types); ResultSet rs = ps.executeQuery()) {
			return rs.next() ? value(rs.getObject(1)) : null;
		} catch (SQLException e) {
			throw D.e(e);
		}
	}

	public static int executeUpdate(Connection cn, String sql, List<?> params, List<Integer> types) {
		try (PreparedStatement ps = prepare(cn, sql, params, types)) {
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw D.e(e);
		}
	}

	/**
	 * A cursor over the result; the caller closes it (close(reader)) before the connection.
	 */
	public static ObjectReader<DataRow> executeQuery(Connection cn, String sql, List<?> params, List<Integer> types) {
		PreparedStatement ps = prepare(cn, sql, params, types);
		try {
			return new RowReader(ps, ps.executeQuery());
		} catch (SQLException e) {
			closeQuietly(ps);
			throw D.e(e);
		}
	}

	public static void close(ObjectReader<?> reader) {
		if (reader != null) {
			reader.close();
		}
	}

	public static void close(Connection cn) {
		close(cn, false);
	}

	public static void close(Connection cn, boolean commit) {
		if (cn == null) {
			return;
		}
		try {
			if (!cn.getAutoCommit()) {
				if (commit) {
					cn.commit();
				} else {
					cn.rollback();
				}
			}
		} catch (SQLException e) {
			throw D.e(e);
		} finally {
			try {
				cn.close();
			} catch (SQLException e) {
				// nothing left to release
			}
		}
	}

	private static PreparedStatement prepare(Connection cn, String sql, List<?> params, List<Integer> types) {
		try {
			PreparedStatement ps = cn.prepareStatement(sql);
			try {
				for (int i = 0; params != null && i < params.size(); i++) {
					Object v = params.get(i);
					Integer type = types != null && i < types.size() ? types.get(i) : null;
					if (type == null) {
						ps.setObject(i + 1, v);
					} else if (v == null) {
						ps.setNull(i + 1, type);
					} else {
						ps.setObject(i + 1, v, type);
					}
				}
				return ps;
			} catch (SQLException e) {
				closeQuietly(ps);
				throw e;
			}
		} catch (SQLException e) {
			throw D.e(e);
		}
	}

	private static Object value(Object v) throws SQLException {
		if (v instanceof Clob) {
			Clob c = (Clob) v;
			return c.getSubString(1, (int) c.length());
		}
		return v;
	}

	private static final class RowReader implements ObjectReader<DataRow> {
		private final PreparedStatement ps;
		private final ResultSet rs;

		private RowReader(PreparedStatement ps, ResultSet rs) {
			this.ps = ps;
			this.rs = rs;
		}

		@Override
		public DataRow read() {
			try {
				if (!rs.next()) {
					return null;
				}
				ResultSetMetaData meta = rs.getMetaData();
				DataRow row = new DataRow();
				for (int i = 1, n = meta.getColumnCount(); i <= n; i++) {
					row.put(meta.getColumnLabel(i).toLowerCase(Locale.ENGLISH), value(rs.getObject(i)));
				}
				return row;
			} catch (SQLException e) {
				throw D.e(e);
			}
		}

		@Override
		public void close() {
			closeQuietly(ps);
		}
	}

	private static void closeQuietly(PreparedStatement ps) {
		try {
			ps.close();
		} catch (SQLException e) {
			// nothing left to release
		}
	}
}
