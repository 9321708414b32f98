/*
 * Answers a paged query on one entity from a loosely typed input map with "filter" plus positional
 * "params", "order_by", "fields", "page" and "page_size". exec checks filter paths and sort keys
 * against entity metadata, counts all matches, and reads only the ids of the requested page in
 * sort order. It then loads those rows with the chosen fields and turns each into nested maps
 * shaped by the dotted field paths. getProperty resolves dotted paths for both filter casting and
 * sort checking.
 */
package kd.bos.isc.ai;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.isc.ai.sql.FilterParser;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.misc.StringUtil;
import kd.bos.open.v3.core.util.DistinctChecker;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DoQuery {
	/**
	 * Fields tried, in this order, when the input names none; only those the entity has are kept.
	 */
	private static final String[] DEFAULT_FIELDS = {"number", "name", "billno", "label", "code"};

	public static Map<String, Object> exec(String entity, Map<String, Object> input) {
		ORM orm = ORM.create();
		QFilter[] qfilter = parseFilter(input, entity);
		checkOrderBy(input, entity);
		String orderBy = parseOrderBy(input);
		// Counts every match of the filter regardless of paging, so "count" is the total while
		// "list" holds at most one page.
		int count = orm.count("isc_retrievedata", entity, "id", qfilter, DistinctChecker.INSTANCE);
		List<Object> ids = queryIds(orm, entity, qfilter, orderBy, input);
		List<Map<String, Object>> list = new ArrayList<>(ids.size());
		if (ids.size() > 0) {
			List<String> fields = getFields(input, entity);
			String selector = StringUtil.join(fields);
			// Loads full rows for this page's ids only, sorting again with orderBy so the rows
			// come back in the order the ids were read.
			DynamicObjectCollection objects = orm.query(entity, selector, new QFilter[]{new QFilter("id", "in", ids)}, orderBy);
			for (DynamicObject obj : objects) {
				// For fields ["name", "org.number"] plus the added "id", the tree is {name, org:
				// {number}, id}, so each row map holds name, id and a nested org map with only
				// number.
				list.add(toMap(obj, toRequires(fields)));
			}
		}
		Map<String, Object> output = new LinkedHashMap<>();
		output.put("count", count);
		output.put("page_size", getPageSize(input));
		output.put("list", list);
		return output;
	}

	private static String parseOrderBy(Map<String, Object> input) {
		List<?> orderBy = (List<?>) input.get("order_by");
		return orderBy == null ? "" : StringUtil.join(orderBy);
	}

	/**
	 * Each list item may hold several comma-separated keys, such as "name desc, org.number", and
	 * each must be a path optionally followed by asc or desc, whose path resolves on the entity. A
	 * null item becomes an empty key and is rejected, as is a part with three words.
	 */
	private static void checkOrderBy(Map<String, Object> input, String entity) {
		List<?> orderBy = (List<?>) input.get("order_by");
		if (orderBy == null) return;
		DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(entity).getProperties();
		for (Object item : orderBy) {
			String text = item == null ? "" : item.toString();
			for (String part : text.split(",")) {
				String[] tokens = part.trim().split("\\s+");
				if (tokens.length > 2 || tokens[0].isEmpty()
						|| (tokens.length == 2 && !"asc".equalsIgnoreCase(tokens[1]) && !"desc".equalsIgnoreCase(tokens[1]))) {
					throw new IllegalArgumentException("`" + part.trim() + "` is illegal.");
				}
				// The limit -1 keeps a trailing empty segment, so "org." is resolved with an empty
				// last name instead of collapsing to "org".
				String[] path = tokens[0].split("\\.", -1);
				if (getProperty(properties, path) == null) {
					throw new IllegalArgumentException("`" + tokens[0] + "` is illegal.");
				}
			}
		}
	}

	/**
	 * Takes the caller's "fields" list as given, or else the DEFAULT_FIELDS the entity has, and
	 * then ensures "id" is in it so every row map carries its id.
	 */
	private static List<String> getFields(Map<String, Object> input, String entity) {
		MainEntityType main = EntityMetadataCache.getDataEntityType(entity);
		List<String> fields = (List<String>) input.get("fields");
		if (fields == null) {
			fields = new ArrayList<>();
			for (String field : DEFAULT_FIELDS) {
				if (main.getProperties().containsKey(field)) {
					fields.add(field);
				}
			}
		}
		if (!fields.contains("id")) {
			fields.add("id");
		}
		return fields;
	}

	static Map<String, Object> toMap(DynamicObject obj) {
		return toMap(obj, null);
	}

	/**
	 * With requires, only the tree's keys are read: a TRUE leaf or a null value is stored as is,
	 * and a nested map descends into a referenced object or entry collection. Any other value
	 * under a nested map throws. Without requires, every property is copied, recursing into each
	 * reference and entry.
	 */
	private static Map<String, Object> toMap(DynamicObject obj, Map<String, Object> requires) {
		if (requires != null) {
			Map<String, Object> map = new LinkedHashMap<>(requires.size());
			for (Map.Entry<String, Object> e : requires.entrySet()) {
				String key = e.getKey();
				Object value = desensitize(obj.get(key));
				if (value == null || Boolean.TRUE == e.getValue()) {
					map.put(key, value);
				} else if (value instanceof DynamicObject) {
					map.put(key, toMap((DynamicObject) value, (Map<String, Object>) e.getValue()));
				} else if (value instanceof DynamicObjectCollection) {
					map.put(key, toList((DynamicObjectCollection) value, (Map<String, Object>) e.getValue()));
				} else {
					throw new UnsupportedOperationException("TODO " + value.getClass().getName());
				}
			}
			return map;
		} else {
			Map<String, Object> map = new LinkedHashMap<>();
			for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
				String key = p.getName();
				Object value = desensitize(obj.get(p));
				if (value instanceof DynamicObject) {
					map.put(key, toMap((DynamicObject) value, null));
				} else if (value instanceof DynamicObjectCollection) {
					map.put(key, toList((DynamicObjectCollection) value, null));
				} else {
					map.put(key, value);
				}
			}
			return map;
		}
	}

	private static Object desensitize(Object value) {
		if (!(value instanceof String)) return value;
		String text = (String) value;
		return text;
	}

	private static List<Map<String, Object>> toList(DynamicObjectCollection objects, Map<String, Object> requires) {
		List<Map<String, Object>> list = new ArrayList<>(objects.size());
		for (DynamicObject obj : objects) {
			list.add(toMap(obj, requires));
		}
		return list;
	}

	// Builds a nested tree from dotted field paths; leaves are Boolean.TRUE.
	private static Map<String, Object> toRequires(List<String> fields) {
		if (fields == null) return null;
		Map<String, Object> requires = new LinkedHashMap<>(fields.size());
		for (String field : fields) {
			if (field.indexOf('.') < 0) {
				// putIfAbsent keeps an existing subtree: ["org.number", "org"] leaves org as
				// {number}. For ["org", "org.number"], the TRUE leaf is replaced by a map below,
				// so either way only number is read from org.
				requires.putIfAbsent(field, Boolean.TRUE);
			} else {
				String[] path = field.split("\\.");
				Map<String, Object> entry = requires;
				for (int i = 0, last = path.length - 1; i < last; i++) {
					String name = path[i];
					Object child = entry.get(name);
					if (!(child instanceof Map)) {
						child = new HashMap<>();
						entry.put(name, child);
					}
					entry = (Map<String, Object>) child;
				}
				entry.put(path[path.length - 1], Boolean.TRUE);
			}
		}
		return requires;
	}

	/**
	 * Without a filter no QFilter is returned and every row matches; otherwise params are
	 * converted in place before QFilter.of binds them.
	 */
	private static QFilter[] parseFilter(Map<String, Object> input, String entity) {
		String filter = D.s(input.get("filter"));
		if (filter == null) return new QFilter[0];
		List<Object> params = (List<Object>) input.get("params");
		if (params == null) params = new ArrayList<>();
		cast(entity, filter, params);
		return new QFilter[]{QFilter.of(filter, params.toArray())};
	}

	private static void cast(String entity, String filter, List<Object> params) {
		// Each collected field path is paired by position with one parameter, so a count mismatch
		// fails before any conversion.
		List<String[]> fields = FilterParser.collect(filter);
		if (fields.size() != params.size()) {
			throw new IllegalArgumentException("Params and ? not matched.");
		}
		DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(entity).getProperties();
		int index = 0;
		for (String[] path : fields) {
			IDataEntityProperty prop = getProperty(properties, path);
			if (prop == null) {
				throw new IllegalArgumentException("`" + String.join(".", path) + "` is illegal.");
			}
			Object value = params.get(index);
			params.set(index, cast(prop, value));
			index++;
		}
	}

	/**
	 * The long check precedes the Number check because Long is itself a Number, so long fields go
	 * through D.l rather than D.n. A reference whose target key is long also gets D.l; any other
	 * type passes through unchanged.
	 */
	private static Object cast(IDataEntityProperty prop, Object value) {
		Class<?> type = prop.getPropertyType();
		if (type == long.class || type == Long.class) {
			return D.l(value);
		}
		if (Date.class.isAssignableFrom(type)) {
			return D.t(value);
		}
		if (Number.class.isAssignableFrom(type)) {
			return D.n(value);
		}
		if (type == boolean.class || type == Boolean.class) {
			return D.x(value);
		}
		if (prop instanceof DynamicComplexProperty) {
			Class<?> keyType = ((DynamicComplexProperty) prop).getComplexType().getPrimaryKey().getPropertyType();
			if (keyType == long.class || keyType == Long.class) {
				return D.l(value);
			}
		}
		return value;
	}

	/**
	 * For "org.number", org is found here, and since org is a basedata property, number is looked
	 * up on its base entity. Bill references step into the referenced bill, and entries step into
	 * the row type. A further segment under any other kind of property, or under a name not found,
	 * throws; only an unknown last segment returns null.
	 */
	private static IDataEntityProperty getProperty(DataEntityPropertyCollection properties, String[] path) {
		IDataEntityProperty prop = properties.get(path[0]);
		for (int i = 1; i < path.length; i++) {
			if (prop instanceof BasedataProp) {
				String entity = ((BasedataProp) prop).getBaseEntityId();
				prop = EntityMetadataCache.getDataEntityType(entity).getProperties().get(path[i]);
			} else if (prop instanceof RefBillProp) {
				String entity = ((RefBillProp) prop).getBillEntityId();
				prop = EntityMetadataCache.getDataEntityType(entity).getProperties().get(path[i]);
			} else if (prop instanceof EntryProp) {
				prop = ((EntryProp) prop).getItemType().getProperties().get(path[i]);
			} else {
				throw new IllegalArgumentException("`" + String.join(".", path) + "` is illegal.");
			}
		}
		return prop;
	}

	/**
	 * Reads only the id column in sort order and pages by stepping through the DataSet. Page 2
	 * with page_size 10 skips 20 rows and takes rows 21 to 30, so page is zero-based. Both loops
	 * stop taking rows when the set runs out, giving a short or empty last page.
	 */
	private static List<Object> queryIds(ORM orm, String entity, QFilter[] qfilter, String orderBy, Map<String, Object> input) {
		DataSet rows = orm.queryDataSet("isc_retrievedata", entity, "id", qfilter, orderBy, -1, DistinctChecker.INSTANCE);
		try {
			int page_size = getPageSize(input);
			int page = D.i(input.get("page"));
			for (int i = 0, from = page * page_size; i < from; i++) {
				if (rows.hasNext()) {
					rows.next();
				}
			}
			List<Object> ids = new ArrayList<>(page_size);
			for (int i = 0; i < page_size; i++) {
				if (rows.hasNext()) {
					Row row = rows.next();
					ids.add(row.get("id"));
				}
			}
			return ids;
		} finally {
			if (rows != null) {
				rows.close();
			}
		}
	}

	/**
	 * A non-positive size falls back to 10 and anything above 50 is capped, so 80 gives 50; exec
	 * reports this clamped value as "page_size".
	 */
	private static int getPageSize(Map<String, Object> input) {
		int page_size = D.i(input.get("page_size"));
		if (page_size <= 0) return 10;
		return Math.min(50, page_size);
	}
}
