/*
 * A table's columns and primary key, read through JDBC metadata (the name is tried as given,
 * then in upper and lower case). Column names are kept in lower case. When the database reports
 * no primary key, the column fid is taken as the key. The filler is what a null text value is
 * written as in a not-null text column.
 */
package kd.bos.isc.util.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.isc.util.dt.D;

public class Table {

	private final String name;
	private final char filler;
	private final Map<String, Column> columns = new LinkedHashMap<String, Column>();
	private final List<String> keys = new ArrayList<String>(1);

	public Table(Connection cn, String name, char filler) {
		this.name = name;
		this.filler = filler;
		try {
			DatabaseMetaData meta = cn.getMetaData();
			String esc = meta.getSearchStringEscape();
			for (String n : new String[] { name, name.toUpperCase(Locale.ENGLISH), name.toLowerCase(Locale.ENGLISH) }) {
				String pattern = esc == null ? n : n.replace("_", esc + "_").replace("%", esc + "%");
				try (ResultSet rs = meta.getColumns(null, null, pattern, null)) {
					while (rs.next()) {
						Column c = new Column(rs.getString("COLUMN_NAME").toLowerCase(Locale.ENGLISH), rs.getInt("DATA_TYPE"),
								rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls);
						columns.put(c.name, c);
					}
				}
				if (!columns.isEmpty()) {
					try (ResultSet rs = meta.getPrimaryKeys(null, null, n)) {
						while (rs.next()) {
							keys.add(rs.getString("COLUMN_NAME").toLowerCase(Locale.ENGLISH));
						}
					}
					break;
				}
			}
		} catch (SQLException e) {
			throw D.e(e);
		}
		if (columns.isEmpty()) {
			throw new IllegalArgumentException("Table '" + name + "' not found.");
		}
		if (keys.isEmpty() && columns.containsKey("fid")) {
			keys.add("fid");
		}
	}

	public String getName() {
		return name;
	}

	public char getFiller() {
		return filler;
	}

	public Column getColumn(String name) {
		return columns.get(name.toLowerCase(Locale.ENGLISH));
	}

	public Collection<Column> getColumns() {
		return columns.values();
	}

	public List<String> getKeys() {
		return keys;
	}

	public static final class Column {
		private final String name;
		private final int type;
		private final boolean nullable;

		private Column(String name, int type, boolean nullable) {
			this.name = name;
			this.type = type;
			this.nullable = nullable;
		}

		public String getName() {
			return name;
		}

		public int getType() {
			return type;
		}

		public boolean isNullable() {
			return nullable;
		}

		public boolean isText() {
			switch (type) {
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.LONGNVARCHAR:
			case Types.CLOB:
			case Types.NCLOB:
				return true;
			default:
				return false;
			}
		}
	}
}
