/*
 * Writes one row, given as column name to value, into a Table: update by the table's key, or
 * insert. Entries whose name is no column of the table are ignored. A null text value of a
 * not-null text column is written as the table's filler.
 */
package kd.bos.isc.util.connector;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.isc.util.db.DbUtil;
import kd.bos.isc.util.db.Table;

public final class TableUtil {

	private TableUtil() {
	}

	/**
	 * Updates the row with the data's key values; false when no row has them.
	 */
	public static boolean update(Connection cn, Table table, Map<String, Object> data) {
		data = lowerCase(data);
		List<Object> values = new ArrayList<Object>();
		List<Integer> types = new ArrayList<Integer>();
		StringBuilder sql = new StringBuilder("UPDATE ").append(table.getName()).append(" SET ");
		for (Map.Entry<String, Object> e : data.entrySet()) {
			Table.Column c = table.getColumn(e.getKey());
			if (c != null && !table.getKeys().contains(c.getName())) {
				sql.append(values.isEmpty() ? "" : ", ").append(c.getName()).append("=?");
				add(table, c, e.getValue(), values, types);
			}
		}
		if (values.isEmpty() || table.getKeys().isEmpty()) {
			throw new IllegalArgumentException("Nothing to update by key in " + table.getName() + ": " + data.keySet());
		}
		String and = " WHERE ";
		for (String key : table.getKeys()) {
			Object v = data.get(key);
			if (v == null) {
				throw new IllegalArgumentException("Key " + key + " of " + table.getName() + " is null.");
			}
			sql.append(and).append(key).append("=?");
			and = " AND ";
			add(table, table.getColumn(key), v, values, types);
		}
		return DbUtil.executeUpdate(cn, sql.toString(), values, types) > 0;
	}

	public static int insert(Connection cn, Table table, Map<String, Object> data) {
		data = lowerCase(data);
		List<Object> values = new ArrayList<Object>();
		List<Integer> types = new ArrayList<Integer>();
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		for (Table.Column c : table.getColumns()) {
			if (data.containsKey(c.getName()) || (c.isText() && !c.isNullable())) {
				names.append(values.isEmpty() ? "" : ", ").append(c.getName());
				marks.append(values.isEmpty() ? "?" : ", ?");
				add(table, c, data.get(c.getName()), values, types);
			}
		}
		String sql = "INSERT INTO " + table.getName() + " (" + names + ") VALUES (" + marks + ")";
		return DbUtil.executeUpdate(cn, sql, values, types);
	}

	private static Map<String, Object> lowerCase(Map<String, Object> data) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> e : data.entrySet()) {
			map.put(e.getKey().toLowerCase(Locale.ENGLISH), e.getValue());
		}
		return map;
	}

	private static void add(Table table, Table.Column c, Object v, List<Object> values, List<Integer> types) {
		if (v == null && c.isText() && !c.isNullable()) {
			v = String.valueOf(table.getFiller());
		}
		values.add(v);
		types.add(c.getType());
	}
}
