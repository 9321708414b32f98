// Stand-in for the platform: builds (once) the entity type of a form from its metadata file.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TextProp;
import kd.bos.stub.FormMeta;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> types = new ConcurrentHashMap<String, MainEntityType>();

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType type = types.get(name);
        if (type != null) {
            return type;
        }
        synchronized (types) {
            type = types.get(name);
            if (type != null) {
                return type;
            }
            FormMeta meta = FormMeta.get(name);
            if (meta == null) {
                throw new IllegalArgumentException("Entity '" + name + "' not found.");
            }
            type = new MainEntityType(name, meta.getName(), meta.getTable(), meta.getDbRoute());
            type.addProperty(key("id", "fid"));
            addFields(type, meta.getElement());
            types.put(name, type);
            return type;
        }
    }

    private static LongProp key(String name, String column) {
        LongProp id = new LongProp();
        id.setName(name);
        id.setPropertyType(long.class);
        id.setAlias(column);
        id.setDbIgnore(true);
        return id;
    }

    private static void addFields(EntityType type, Element parent) {
        for (Element e : FormMeta.children(parent, null)) {
            if ("FieldAp".equals(e.getNodeName())) {
                addField(type, e);
            } else if ("EntryProp".equals(e.getNodeName())) {
                EntityType item = new EntityType(e.getAttribute("key"), e.getAttribute("name"), e.getAttribute("table"));
                item.addProperty(key("id", "fentryid"));
                IntegerProp seq = new IntegerProp();
                seq.setName("seq");
                seq.setAlias("fseq");
                seq.setDbIgnore(true);
                item.addProperty(seq);
                addFields(item, e);
                EntryProp entry = new EntryProp();
                entry.setName(item.getName());
                entry.setDisplayName(item.getDisplayName());
                entry.setItemType(item);
                entry.setDbIgnore(true);
                type.addProperty(entry);
            } else if (!"Operation".equals(e.getNodeName())) {
                addFields(type, e);
            }
        }
    }

    private static void addField(EntityType type, Element e) {
        String key = FormMeta.text(e, "Key");
        String kind = String.valueOf(FormMeta.text(e, "Type"));
        DynamicProperty p;
        String dbType;
        if ("longtext".equals(kind)) {
            p = new TextProp();
            dbType = "CLOB";
        } else if ("integer".equals(kind)) {
            p = new IntegerProp();
            dbType = "INT DEFAULT 0";
        } else if ("long".equals(kind)) {
            p = new LongProp();
            dbType = "BIGINT DEFAULT 0";
        } else if ("decimal".equals(kind)) {
            p = new DecimalProp();
            dbType = "DECIMAL(23,10) DEFAULT 0";
        } else if ("boolean".equals(kind)) {
            p = new BooleanProp();
            dbType = "CHAR(1) DEFAULT '0'";
        } else if ("datetime".equals(kind)) {
            p = new DateTimeProp();
            dbType = "TIMESTAMP";
        } else if ("combo".equals(kind)) {
            ComboProp combo = new ComboProp();
            for (Element items : FormMeta.children(e, "Items")) {
                for (Element item : FormMeta.children(items, "Item")) {
                    combo.getComboItems().add(new ValueMapItem(item.getAttribute("value"), item.getAttribute("name")));
                }
            }
            p = combo;
            dbType = "VARCHAR";
        } else if ("basedata".equals(kind) || "refbill".equals(kind)) {
            p = "basedata".equals(kind) ? new BasedataProp() : new RefBillProp();
            ((DynamicComplexProperty) p).setRefEntity(FormMeta.text(e, "RefEntity"));
            dbType = "BIGINT DEFAULT 0";
        } else if ("mulbasedata".equals(kind)) {
            p = new MulBasedataProp();
            ((MulBasedataProp) p).setBaseEntityId(FormMeta.text(e, "RefEntity"));
            dbType = "VARCHAR";
        } else if ("muliLangText".equals(kind)) {
            p = new MuliLangTextProp();
            dbType = "VARCHAR";
        } else {
            p = new TextProp();
            dbType = "VARCHAR";
        }
        p.setName(key);
        p.setDisplayName(FormMeta.text(e, "Name"));
        String column = FormMeta.text(e, "Column");
        p.setAlias(column == null ? "f" + key : column);
        p.setTableName(FormMeta.text(e, "Table"));
        p.setDbType(dbType);
        type.addProperty(p);
        if (p instanceof BasedataProp) {
            LongProp id = ((BasedataProp) p).getRefIdProp();
            id.setName(key + "_id");
            id.setAlias(p.getAlias());
            id.setTableName(p.getTableName());
            type.addProperty(id);
        }
    }
}
