// Stand-in for the platform: counts, queries and loads an entity's records over JDBC through its metadata.
package kd.bos.orm;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.open.v3.core.util.DistinctChecker;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Host;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public int count(String algoKey, String entity, String selector, QFilter[] filters, DistinctChecker checker) {
        MainEntityType type = table(entity);
        final List<Object> params = new ArrayList<Object>();
        final String sql = "SELECT COUNT(*) FROM " + type.getAlias() + " t0" + where(type, filters, params);
        return Host.call(new Host.Work<Integer>() {
            public Integer run(Connection cn) throws SQLException {
                return ((Number) Host.query(cn, sql, params).get(0)[0]).intValue();
            }
        });
    }

    /** The rows of the selected fields (dotted paths allowed), keyed by the field as written in the selector. */
    public DataSet queryDataSet(String algoKey, String entity, String selector, QFilter[] filters, String orderBy, int top, DistinctChecker checker) {
        MainEntityType type = table(entity);
        final List<Object> params = new ArrayList<Object>();
        final String[] fields = selector.split(",");
        DynamicProperty[] leaves = new DynamicProperty[fields.length];
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].trim();
            sql.append(i > 0 ? ", " : "").append(QFilter.expr(type, 0, fields[i].split("\\."), 0));
            leaves[i] = QFilter.leaf(type, fields[i].split("\\."), 0);
        }
        sql.append(" FROM ").append(type.getAlias()).append(" t0").append(where(type, filters, params)).append(order(type, orderBy));
        final String text = sql.append(top >= 0 ? " LIMIT " + top : "").toString();
        List<Object[]> rows = Host.call(new Host.Work<List<Object[]>>() {
            public List<Object[]> run(Connection cn) throws SQLException {
                return Host.query(cn, text, params);
            }
        });
        List<Row> list = new ArrayList<Row>(rows.size());
        for (Object[] row : rows) {
            Map<String, Object> values = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
            for (int i = 0; i < fields.length; i++) {
                DynamicProperty p = leaves[i];
                values.put(fields[i], row[i] == null || p instanceof DynamicComplexProperty || p instanceof MulBasedataProp ? row[i] : DynamicObject.convert(p, row[i]));
            }
            list.add(new Row(values));
        }
        return new DataSet(list);
    }

    /** The records matching the filters, in order; each holds its fields, entries and (loaded on use) references. */
    public DynamicObjectCollection query(String entity, String selector, QFilter[] filters, String orderBy) {
        // The selector is ignored here: every stored field, entry and multi-select reference is
        // loaded, whereas the platform's query gives records that hold only the selected fields.
        MainEntityType type = table(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(type);
        result.addAll(load(type, ids(type, filters, orderBy, -1), false));
        return result;
    }

    /** The entity type of a form that has a table (stand-in). */
    public static MainEntityType table(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (type.getAlias() == null) {
            throw new IllegalArgumentException("Entity '" + entity + "' has no table.");
        }
        return type;
    }

    /** The ids of the records matching the filters, in order (stand-in). */
    public static List<Object> ids(MainEntityType type, QFilter[] filters, String orderBy, int top) {
        final List<Object> params = new ArrayList<Object>();
        final String sql = "SELECT t0.fid FROM " + type.getAlias() + " t0" + where(type, filters, params) + order(type, orderBy)
                + (top >= 0 ? " LIMIT " + top : "");
        return Host.call(new Host.Work<List<Object>>() {
            public List<Object> run(Connection cn) throws SQLException {
                List<Object> ids = new ArrayList<Object>();
                for (Object[] row : Host.query(cn, sql, params)) {
                    ids.add(row[0]);
                }
                return ids;
            }
        });
    }

    private static String where(EntityType type, QFilter[] filters, List<Object> params) {
        StringBuilder sb = new StringBuilder();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                sb.append(sb.length() == 0 ? " WHERE " : " AND ").append(f.toSql(type, 0, params));
            }
        }
        return sb.toString();
    }

    private static String order(EntityType type, String orderBy) {
        StringBuilder sb = new StringBuilder(" ORDER BY ");
        for (String part : orderBy == null ? new String[0] : orderBy.split(",")) {
            String[] tokens = part.trim().split("\\s+");
            if (!tokens[0].isEmpty()) {
                sb.append(QFilter.expr(type, 0, tokens[0].split("\\."), 0));
                sb.append(tokens.length > 1 && "desc".equalsIgnoreCase(tokens[1]) ? " DESC, " : ", ");
            }
        }
        return sb.append("t0.fid").toString();
    }

    /** Loads the records with these ids (missing ones left out), in the order of the ids (stand-in). */
    public static List<DynamicObject> load(final MainEntityType type, List<?> ids, final boolean shallow) {
        if (ids.isEmpty()) {
            return Collections.emptyList();
        }
        final List<Object> keys = new ArrayList<Object>();
        StringBuilder in = new StringBuilder();
        for (Object id : ids) {
            keys.add(DynamicObject.toLong(id));
            in.append(in.length() > 0 ? ",?" : "?");
        }
        final String where = " WHERE fid IN (" + in + ")";
        return Host.call(new Host.Work<List<DynamicObject>>() {
            public List<DynamicObject> run(Connection cn) throws SQLException {
                Map<Object, DynamicObject> found = new LinkedHashMap<Object, DynamicObject>();
                Map<String, List<DynamicProperty>> tables = columns(type);
                for (Map.Entry<String, List<DynamicProperty>> t : tables.entrySet()) {
                    boolean main = t.getKey().equals(type.getAlias());
                    List<Object[]> rows = Host.query(cn, "SELECT fid" + names(t.getValue()) + " FROM " + t.getKey() + where, keys);
                    for (Object[] row : rows) {
                        DynamicObject obj = found.get(row[0]);
                        if (main) {
                            obj = new DynamicObject(type);
                            obj.set("id", row[0]);
                            found.put(row[0], obj);
                        }
                        fill(obj, t.getValue(), row, 1, shallow);
                    }
                }
                for (IDataEntityProperty p : type.getProperties()) {
                    if (p instanceof EntryProp) {
                        EntityType item = ((EntryProp) p).getItemType();
                        List<DynamicProperty> cols = columns(item).get(item.getAlias());
                        String sql = "SELECT fentryid, fid, fseq" + names(cols) + " FROM " + item.getAlias() + where + " ORDER BY fid, fseq";
                        for (Object[] row : Host.query(cn, sql, keys)) {
                            DynamicObject parent = found.get(row[1]);
                            if (parent != null) {
                                DynamicObject entry = parent.getDynamicObjectCollection(p.getName()).addNew();
                                entry.set("id", row[0]);
                                entry.set("seq", row[2]);
                                fill(entry, cols, row, 3, shallow);
                            }
                        }
                    }
                }
                List<DynamicObject> list = new ArrayList<DynamicObject>();
                for (Object id : keys) {
                    if (found.containsKey(id)) {
                        list.add(found.get(id));
                    }
                }
                return list;
            }
        });
    }

    private static void fill(DynamicObject obj, List<DynamicProperty> cols, Object[] row, int from, boolean shallow) {
        obj.setShallow(shallow);
        for (int i = 0; i < cols.size(); i++) {
            DynamicProperty p = cols.get(i);
            Object v = row[from + i];
            if (p instanceof MulBasedataProp) {
                List<Object> ids = new ArrayList<Object>();
                for (String id : v == null ? new String[0] : v.toString().split(",")) {
                    if (!id.trim().isEmpty()) {
                        ids.add(id.trim());
                    }
                }
                v = load(EntityMetadataCache.getDataEntityType(((MulBasedataProp) p).getBaseEntityId()), ids, true);
            }
            obj.set(p.getName(), v);
        }
    }

    /** The stored properties of a type by table, its own table first (stand-in). */
    public static Map<String, List<DynamicProperty>> columns(EntityType type) {
        Map<String, List<DynamicProperty>> tables = new LinkedHashMap<String, List<DynamicProperty>>();
        tables.put(type.getAlias(), new ArrayList<DynamicProperty>());
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (!p.isDbIgnore() && p.getAlias() != null) {
                String table = p.getTableName() == null ? type.getAlias() : p.getTableName();
                if (!tables.containsKey(table)) {
                    tables.put(table, new ArrayList<DynamicProperty>());
                }
                tables.get(table).add(p);
            }
        }
        return tables;
    }

    private static String names(List<DynamicProperty> cols) {
        StringBuilder sb = new StringBuilder();
        for (DynamicProperty p : cols) {
            sb.append(", ").append(p.getAlias());
        }
        return sb.toString();
    }
}
