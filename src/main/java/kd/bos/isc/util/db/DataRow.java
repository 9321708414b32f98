/*
 * One row of a query result: column label (lower case) to value. Lookups ignore the key's case.
 */
package kd.bos.isc.util.db;

import java.util.LinkedHashMap;
import java.util.Locale;

public class DataRow extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = -6125471539380628145L;

	@Override
	public Object get(Object key) {
		return super.get(key instanceof String ? ((String) key).toLowerCase(Locale.ENGLISH) : key);
	}

	@Override
	public boolean containsKey(Object key) {
		return super.containsKey(key instanceof String ? ((String) key).toLowerCase(Locale.ENGLISH) : key);
	}
}
