// Stand-in for the platform: a record of an entity type, its values by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.ORM;

public class DynamicObject {
    private final EntityType type;
    private final Map<String, Object> values = new HashMap<String, Object>();
    // A referenced record: its own references stay ids.
    private boolean shallow;

    public DynamicObject(EntityType type) {
        this.type = type;
    }

    public EntityType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return get("id");
    }

    public Object get(IDataEntityProperty p) {
        return get(p.getName());
    }

    public Object get(String name) {
        DynamicProperty p = prop(name);
        if (isRefId(p)) {
            return getRefId(name.substring(0, name.length() - 3));
        }
        Object value = values.get(name);
        if (value != null) {
            return value;
        }
        if (p instanceof EntryProp) {
            value = new DynamicObjectCollection(((EntryProp) p).getItemType());
            values.put(name, value);
        } else if (p instanceof MulBasedataProp) {
            value = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(((MulBasedataProp) p).getBaseEntityId()));
            values.put(name, value);
        } else if (p instanceof DynamicComplexProperty) {
            long id = toLong(values.get(name + "_id"));
            if (id != 0 && !shallow) {
                MainEntityType ref = (MainEntityType) ((DynamicComplexProperty) p).getComplexType();
                List<DynamicObject> list = ORM.load(ref, Collections.<Object>singletonList(id), true);
                value = list.isEmpty() ? null : list.get(0);
                values.put(name, value);
            }
        } else {
            value = p.getDefValue();
        }
        return value;
    }

    public void set(IDataEntityProperty p, Object value) {
        set(p.getName(), value);
    }

    public void set(String name, Object value) {
        DynamicProperty p = prop(name);
        if (p instanceof EntryProp || p instanceof MulBasedataProp) {
            DynamicObjectCollection rows = (DynamicObjectCollection) get(name);
            if (value == rows) {
                return;
            }
            rows.clear();
            for (Object row : value == null ? Collections.emptyList() : (Collection<?>) value) {
                rows.add((DynamicObject) row);
            }
        } else if (p instanceof DynamicComplexProperty) {
            if (value instanceof DynamicObject) {
                values.put(name, value);
                values.put(name + "_id", ((DynamicObject) value).getPkValue());
            } else {
                values.remove(name);
                values.put(name + "_id", value == null ? 0L : toLong(value));
            }
        } else if (isRefId(p)) {
            values.remove(name.substring(0, name.length() - 3));
            values.put(name, toLong(value));
        } else {
            values.put(name, convert(p, value));
        }
    }

    private DynamicProperty prop(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("Entity '" + type.getName() + "' has no property '" + name + "'.");
        }
        return p;
    }

    // The property `x_id` of a reference `x`.
    private boolean isRefId(DynamicProperty p) {
        String name = p.getName();
        return p.isDbIgnore() && name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof DynamicComplexProperty;
    }

    /** The id a reference property holds, without loading the record (stand-in). */
    public long getRefId(String name) {
        Object ref = values.get(name);
        return toLong(ref != null ? ref : values.get(name + "_id"));
    }

    /** Marks a record loaded as a reference: its references are not loaded (stand-in). */
    public void setShallow(boolean shallow) {
        this.shallow = shallow;
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(convert(new BooleanProp(), get(name)));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty p) {
        return getDynamicObjectCollection(p.getName());
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0;
        } else if (v instanceof Number) {
            return ((Number) v).longValue();
        } else if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0 : new BigDecimal(s).longValue();
    }

    /** The value as the property's type holds it (stand-in). */
    public static Object convert(DynamicProperty p, Object v) {
        if (v == null || p instanceof TextProp && v instanceof String) {
            return v;
        } else if (p instanceof BooleanProp) {
            return v instanceof Boolean ? v : v instanceof Number ? ((Number) v).intValue() != 0
                    : "1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim());
        } else if (p instanceof IntegerProp) {
            return (int) toLong(v);
        } else if (p instanceof LongProp) {
            return toLong(v);
        } else if (p instanceof DecimalProp) {
            return v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
        } else if (p instanceof DateTimeProp) {
            if (v instanceof Date) {
                return v;
            } else if (v instanceof Number) {
                return new Timestamp(((Number) v).longValue());
            }
            String s = v.toString().trim().replace('T', ' ');
            if (s.isEmpty()) {
                return null;
            }
            return s.matches("\\d+") ? new Timestamp(Long.parseLong(s)) : Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s);
        }
        return v instanceof Map || v instanceof Collection ? v : v.toString();
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
