// Stand-in for the platform: saves records (own table, second tables, entry rows) over JDBC, giving new ids to id 0.
package kd.bos.servicehelper.operation;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Host;

public class SaveServiceHelper {

    public static Object[] save(final DynamicObject[] dataEntities) {
        Host.call(new Host.Work<Void>() {
            public Void run(Connection cn) throws SQLException {
                for (DynamicObject obj : dataEntities) {
                    save(cn, obj);
                }
                return null;
            }
        });
        return dataEntities;
    }

    private static void save(Connection cn, DynamicObject obj) throws SQLException {
        EntityType type = ORM.table(obj.getDataEntityType().getName());
        if (obj.getLong("id") == 0) {
            obj.set("id", Host.newId());
        }
        Object id = obj.getLong("id");
        for (Map.Entry<String, List<DynamicProperty>> t : ORM.columns(type).entrySet()) {
            merge(cn, t.getKey(), "fid", id, t.getValue(), obj, new ArrayList<Object>());
        }
        // Entry rows are saved one level deep, and entries nested inside entry rows are not
        // written, unlike the platform, which saves the whole record tree.
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                EntityType item = ((EntryProp) p).getItemType();
                List<DynamicProperty> cols = ORM.columns(item).get(item.getAlias());
                StringBuilder keep = new StringBuilder();
                List<Object> params = new ArrayList<Object>();
                params.add(id);
                int seq = 0;
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    if (row.getLong("id") == 0) {
                        row.set("id", Host.newId());
                    }
                    row.set("seq", ++seq);
                    List<Object> values = new ArrayList<Object>();
                    values.add(id);
                    values.add(seq);
                    merge(cn, item.getAlias(), "fentryid, fid, fseq", row.getLong("id"), cols, row, values);
                    keep.append(keep.length() > 0 ? ",?" : "?");
                    params.add(row.getLong("id"));
                }
                Host.execute(cn, "DELETE FROM " + item.getAlias() + " WHERE fid = ?" + (seq > 0 ? " AND fentryid NOT IN (" + keep + ")" : ""), params);
            }
        }
    }

    // Inserts or updates one row: the key, the given values of the other key columns, then the properties' columns.
    private static void merge(Connection cn, String table, String keys, Object key, List<DynamicProperty> cols, DynamicObject obj, List<Object> values)
            throws SQLException {
        StringBuilder names = new StringBuilder(keys);
        StringBuilder marks = new StringBuilder("?");
        values.add(0, key);
        for (int i = 1; i < values.size(); i++) {
            marks.append(", ?");
        }
        for (DynamicProperty p : cols) {
            names.append(", ").append(p.getAlias());
            marks.append(", ?");
            values.add(p instanceof DynamicComplexProperty ? obj.getRefId(p.getName()) : value(p, obj.get(p.getName())));
        }
        String key0 = keys.split(",")[0];
        Host.execute(cn, "MERGE INTO " + table + " (" + names + ") KEY(" + key0 + ") VALUES (" + marks + ")", values);
    }

    private static Object value(DynamicProperty p, Object v) {
        if (p instanceof MulBasedataProp) {
            StringBuilder ids = new StringBuilder();
            for (Object ref : (List<?>) v) {
                ids.append(ids.length() > 0 ? "," : "").append(DynamicObject.toLong(ref));
            }
            return ids.toString();
        }
        return v == null ? null : QFilter.toDb(p, v);
    }
}
