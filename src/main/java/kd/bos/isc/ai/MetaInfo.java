/*
 * Builds a nested map that describes one main entity as a typed schema plus a list of callable
 * operations. get puts together the name, the title, the schema under the key "<entity
 * name>_schema" and the operations. The operation builders refer to that same key as a type
 * string, so both must be derived from getName in the same way. The schema comes from walking the
 * entity's properties through getProperties and getDataType, which recurse into entry entities.
 * Per-field hidden flags, tips and titles are read from the form design through
 * MetaParser.readFields. Every map is a LinkedHashMap, so the output keys follow insertion order.
 */
package kd.bos.isc.ai;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.isc.util.dt.D;

public class MetaInfo {

    /**
     * For example, an entity named bd_x yields the keys name, title, bd_x_schema and operations,
     * in that order. The title goes through String.valueOf, so a missing display name becomes the
     * text "null".
     */
    public static Map<String, Object> get(MetaExt ext, MainEntityType entity) {
        Map<String, Object> meta = new LinkedHashMap<String, Object>();
        String name = entity.getName();
        meta.put("name", name);
        meta.put("title", String.valueOf(entity.getDisplayName()));
        meta.put(name + "_schema", getSchema(entity));
        meta.put("operations", getOperations(ext, entity));
        return meta;
    }

    private static List<Map<String, Object>> getOperations(MetaExt ext, MainEntityType entity) {
        List<Map<String, Object>> operations = new ArrayList<Map<String, Object>>();
        // The four standard operations are added only when D.s gives a non-null value for the
        // alias. The MetaExt extension operations are always appended after them, so an entity
        // without an alias exposes only its extensions.
        if (D.s(entity.getAlias()) != null) {
            operations.add(getQueryOperation(entity));
            operations.add(getDetailsOperation(entity));
            operations.add(getCreateOperation(entity));
            operations.add(getPatchOperation(entity));
        }
        operations.addAll(ext.getExtOperations(entity));
        return operations;
    }

    /**
     * Patch takes the full entity schema as input and returns the primary key. As its title
     * describes, array members are addressed by __index together with a __delete or __update flag.
     * Apart from its name and title it is built exactly like create.
     */
    private static Map<String, Object> getPatchOperation(MainEntityType entity) {
        Map<String, Object> op = new LinkedHashMap<String, Object>();
        op.put("name", "patch");
        op.put("title", ResManager.loadKDString("修改部分内容；对于object数组，使用 {\"__index\": index, \"__delete\":true} 删除指定成员，使用 {\"__index\": index, \"__update\":true} 修改指定成员，无特殊标志则为新增成员，在一次请求中完成数组中多个成员的删除、修改和新增。", "MetaInfo_12",
          "bos-isc-service", new Object[0]));

        Map<String, Object> input = new LinkedHashMap<String, Object>();
        input.put("type", entity.getName() + "_schema");
        input.put("title", ResManager.loadKDString("%s内容", "MetaInfo_1", "bos-isc-service", new Object[]{entity.getDisplayName()}));
        op.put("input", input);

        Map<String, Object> output = new LinkedHashMap<String, Object>();
        // The output type is the Java simple class name of the primary key's property type, so a
        // Long key gives "Long" rather than the lowercase type names used elsewhere.
        output.put("type", entity.getPrimaryKey().getPropertyType().getSimpleName());
        output.put("title", entity.getDisplayName() + "ID");
        op.put("output", output);
        return op;
    }

    private static Map<String, Object> getCreateOperation(MainEntityType entity) {
        Map<String, Object> op = new LinkedHashMap<String, Object>();
        op.put("name", "create");
        op.put("title", ResManager.loadKDString("新增", "MetaInfo_0", "bos-isc-service", new Object[0]));

        Map<String, Object> input = new LinkedHashMap<String, Object>();
        input.put("type", entity.getName() + "_schema");
        input.put("title", ResManager.loadKDString("%s内容", "MetaInfo_1", "bos-isc-service", new Object[]{entity.getDisplayName()}));
        op.put("input", input);

        Map<String, Object> output = new LinkedHashMap<String, Object>();
        ISimpleProperty primaryKey = entity.getPrimaryKey();
        output.put("type", primaryKey.getPropertyType().getSimpleName());
        output.put("title", entity.getDisplayName() + "ID");
        op.put("output", output);
        return op;
    }

    private static Map<String, Object> getDetailsOperation(MainEntityType entity) {
        Map<String, Object> op = new LinkedHashMap<String, Object>();
        op.put("name", "get_details");
        op.put("title", ResManager.loadKDString("详细信息", "MetaInfo_14", "bos-isc-service", new Object[0]));

        // Here the id travels as a string, even when create and patch report a numeric key type.
        Map<String, Object> input = new LinkedHashMap<String, Object>();
        input.put("type", "string");
        input.put("title", entity.getDisplayName() + "ID");
        op.put("input", input);

        Map<String, Object> output = new LinkedHashMap<String, Object>();
        output.put("type", entity.getName() + "_schema");
        output.put("title", ResManager.loadKDString("%s内容", "MetaInfo_1", "bos-isc-service", new Object[]{entity.getDisplayName()}));
        op.put("output", output);
        return op;
    }

    /**
     * Query input and output are inline object descriptions rather than references to the schema
     * key. Only the items of the result list point at the schema.
     */
    private static Map<String, Object> getQueryOperation(MainEntityType entity) {
        Map<String, Object> op = new LinkedHashMap<String, Object>();
        op.put("name", "query");
        op.put("title", ResManager.loadKDString("查询", "MetaInfo_2", "bos-isc-service", new Object[0]));

        Map<String, Object> input = new LinkedHashMap<String, Object>();
        input.put("type", "object");
        input.put("object_properties", getQueryInput(entity));
        op.put("input", input);

        Map<String, Object> output = new LinkedHashMap<String, Object>();
        output.put("type", "object");
        output.put("object_properties", getQueryOutput(entity));
        op.put("output", output);
        return op;
    }

    /**
     * The limits stated in these titles are only described here; nothing in this class enforces
     * them. They are: page 0 is the first page, page_size lies between 1 and 50, and params holds
     * one value per ? in filter.
     */
    private static Object getQueryInput(MainEntityType entity) {
        List<Map<String, Object>> properties = new ArrayList<Map<String, Object>>();

        Map<String, Object> page = new LinkedHashMap<String, Object>();
        page.put("name", "page");
        page.put("title", ResManager.loadKDString("页号，0表示首页", "MetaInfo_3", "bos-isc-service", new Object[0]));
        page.put("type", "int");
        properties.add(page);

        Map<String, Object> page_size = new LinkedHashMap<String, Object>();
        page_size.put("name", "page_size");
        page_size.put("title", ResManager.loadKDString("每页行数，最大50行，最小1行", "MetaInfo_4", "bos-isc-service", new Object[0]));
        page_size.put("type", "int");
        properties.add(page_size);

        Map<String, Object> filter = new LinkedHashMap<String, Object>();
        filter.put("name", "filter");
        String filter_title = ResManager.loadKDString("查询条件，其中各组成部分之间必须使用空格分隔，具体的比较值用问号代替，不支持BETWEEN。示例：field = ? AND (field = ? OR field is null) AND field like ? ",
          "MetaInfo_5", "bos-isc-service", new Object[0]);
        filter.put("title", filter_title);
        filter.put("type", "string");
        properties.add(filter);

        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("name", "params");
        params.put("title", ResManager.loadKDString("查询条件参数值，与查询条件中的 ? 占位符需要一一匹配。", "MetaInfo_6", "bos-isc-service", new Object[0]));
        params.put("type", "array");
        params.put("item_type", "string");
        properties.add(params);

        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        fields.put("name", "fields");
        fields.put("title", ResManager.loadKDString("查询结果字段列表，可以包含分录或引用的字段，例如：creator.number，entries.seq", "MetaInfo_7", "bos-isc-service", new Object[0]));
        fields.put("type", "array");
        fields.put("item_type", "string");
        properties.add(fields);

        Map<String, Object> order_by = new LinkedHashMap<String, Object>();
        order_by.put("name", "order_by");
        order_by.put("title", ResManager.loadKDString("排序字段名列表，例如：name，按名称排序；modifytime DESC，按修改时间逆序", "MetaInfo_8", "bos-isc-service", new Object[0]));
        order_by.put("type", "array");
        order_by.put("item_type", "string");
        properties.add(order_by);
        return properties;
    }

    /**
     * count is the total row count, and page_size is reported next to the list of entity rows.
     */
    private static List<Map<String, Object>> getQueryOutput(MainEntityType entity) {
        List<Map<String, Object>> properties = new ArrayList<Map<String, Object>>();

        Map<String, Object> count = new LinkedHashMap<String, Object>();
        count.put("name", "count");
        count.put("title", ResManager.loadKDString("总行数", "MetaInfo_9", "bos-isc-service", new Object[0]));
        count.put("type", "int");
        properties.add(count);

        Map<String, Object> page_size = new LinkedHashMap<String, Object>();
        page_size.put("name", "page_size");
        page_size.put("title", ResManager.loadKDString("每页行数", "MetaInfo_10", "bos-isc-service", new Object[0]));
        page_size.put("type", "int");
        properties.add(page_size);

        Map<String, Object> list = new LinkedHashMap<String, Object>();
        list.put("name", "list");
        list.put("title", ResManager.loadKDString("查询结果列表", "MetaInfo_11", "bos-isc-service", new Object[0]));
        list.put("type", "array");
        list.put("item_type", entity.getName() + "_schema");
        properties.add(list);
        return properties;
    }

    /**
     * Field overrides are read from the form design with the same name, which costs one database
     * query per call. rewriteTitle is false, so schema titles keep the entity metadata names,
     * while hidden flags and tips still apply.
     */
    private static Map<String, Object> getSchema(MainEntityType entity) {
        Map<String, Map<String, String>> fields = MetaParser.readFields(entity.getName());
        Map<String, Object> schema = new LinkedHashMap<String, Object>();
        schema.put("type", "object");
        schema.put("object_properties", getProperties(entity, entity, fields, false));
        return schema;
    }

    /**
     * Looks the entity up by name in the metadata cache and then builds its schema.
     */
    public static Map<String, Object> getSchema(String entity) {
        return getSchema(EntityMetadataCache.getDataEntityType(entity));
    }

    /**
     * Public variant for callers that already hold the field overrides. It passes rewriteTitle as
     * true, so designer titles replace metadata titles.
     */
    public static List<Map<String, Object>> getProperties(MainEntityType main, Map<String, Map<String, String>> fields) {
        return getProperties(main, main, fields, true);
    }

    /**
     * entity is main itself at the top level and an entry entity on recursion. main and fields are
     * passed down unchanged, so fields of every entry are looked up by property name in the same
     * flat field map.
     */
    private static List<Map<String, Object>> getProperties(IDataEntityType entity, MainEntityType main, Map<String, Map<String, String>> fields, boolean rewriteTitle) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        DataEntityPropertyCollection properties = entity.getProperties();
        for (IDataEntityProperty prop : properties) {
            String name = prop.getName();
            // The multilanguagetext property is skipped entirely and never appears in the schema.
            if ("multilanguagetext".equals(prop.getName())) {
                continue;
            }
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            map.put("name", prop.getName());
            map.put("title", getTitle(prop, properties));
            // getDataType may itself write type, item_type, ref_entity, enum_values or
            // object_properties into map, and the returned string is then stored under type again
            // with the same value. Entry properties recurse here, before the hidden check below.
            map.put("type", getDataType(prop, map, main, fields, rewriteTitle));
            Map<String, String> field = fields.get(name);
            if (field != null) {
                // A hidden field is dropped only after its map was built, so it appears neither as
                // a property nor as a primary key.
                if (D.x(field.get("hidden"))) {
                    continue;
                }
                String tips = D.s(field.get("tips"));
                if (tips != null) {
                    map.put("tips", tips);
                }
                if (rewriteTitle) {
                    String title = D.s(field.get("title"));
                    if (title != null) {
                        map.put("title", title);
                    }
                }
            }
            // Any property named id is flagged, including the id of each entry entity reached by
            // recursion.
            if ("id".equals(name)) {
                map.put("primary_key", true);
            }
            list.add(map);
        }
        return list;
    }

    private static String getTitle(IDataEntityProperty prop, DataEntityPropertyCollection properties) {
        String title = String.valueOf(prop.getDisplayName());
        // String.valueOf turns a null display name into "null", which is the value compared here.
        // A property with a sibling named "<name>_tag" gets its title wrapped by the MetaInfo_13
        // pattern.
        if (!title.equals("null")) {
            if (properties.containsKey(prop.getName() + "_tag")) {
                title = ResManager.loadKDString("%s_概述", "MetaInfo_13", "bos-isc-service", new Object[]{title});
            }
            return title;
        }

        String name = prop.getName();
        if (name.equals("id")) {
            return "ID";
        }
        // For example, creator_id with a sibling creator titled Creator gives "Creator_ID".
        // Without such a sibling, the raw name is returned.
        if (name.endsWith("_id")) {
            IDataEntityProperty p = properties.get(name.substring(0, name.length() - 3));
            if (p != null) {
                return p.getDisplayName() + "_ID";
            }
        }
        return name;
    }

    /**
     * The first matching instanceof branch wins, so a property that matches several types gets the
     * earliest one, and reordering the branches changes the reported type. For example, an
     * ItemClassProp whose type property is itemtype yields "ref(#{itemtype})".
     */
    private static String getDataType(IDataEntityProperty prop, Map<String, Object> map, MainEntityType main, Map<String, Map<String, String>> fields, boolean rewriteTitle) {
        if (prop instanceof ItemClassProp) {
            ItemClassProp p = (ItemClassProp) prop;
            return "ref(#{" + p.getTypePropName() + "})";
        } else if (prop instanceof FlexProp) {
            return "object";
        } else if (prop instanceof BasedataProp) {
            return getBaseDataType((BasedataProp) prop, map);
        } else if (prop instanceof EntryProp) {
            return getEntryDataType((EntryProp) prop, map, main, fields, rewriteTitle);
        } else if (prop instanceof MulBasedataProp) {
            return getMulBaseDataType((MulBasedataProp) prop, map);
        } else if (prop instanceof MuliLangTextProp) {
            return "string";
        } else if (prop instanceof DateTimeProp) {
            return "datetime";
        } else if (prop instanceof BooleanProp) {
            return "boolean";
        } else if (prop instanceof ComboProp) {
            return getEnumDataType((ComboProp) prop, map);
        } else if ((prop instanceof BigIntProp) || (prop instanceof LongProp)) {
            return "long";
        } else if ((prop instanceof IntegerProp)) {
            return "int";
        } else if ((prop instanceof DecimalProp)) {
            return "decimal";
        } else if ((prop instanceof FieldProp)) {
            return ((FieldProp) prop).getPropertyType().getSimpleName();
        } else if ((prop instanceof RefBillProp)) {
            return getRefBillType((RefBillProp) prop, map);
        } else {
            return prop.getPropertyType().getSimpleName();
        }
    }

    /**
     * A multi-fillable combo becomes an array of enum items; otherwise the type is enum.
     * enum_values maps each item value to its name in combo order. A repeated value keeps its
     * first position but takes the last name.
     */
    private static String getEnumDataType(ComboProp prop, Map<String, Object> map) {
        String type = prop.isMultiFillable() ? "array" : "enum";
        map.put("type", type);
        if (prop.isMultiFillable()) {
            map.put("item_type", "enum");
        }
        List<ValueMapItem> comboItems = prop.getComboItems();
        Map<String, String> values = new LinkedHashMap<String, String>(comboItems.size());
        for (ValueMapItem item : comboItems) {
            values.put(item.getValue(), D.s(item.getName()));
        }
        map.put("enum_values", values);
        return type;
    }

    /**
     * A single reference reports type ref and names the target entity in ref_entity.
     * getRefBillType below follows the same shape using the bill entity id.
     */
    private static String getBaseDataType(BasedataProp prop, Map<String, Object> map) {
        String type = "ref";
        map.put("ref_entity", prop.getBaseEntityId());
        return type;
    }

    private static String getRefBillType(RefBillProp prop, Map<String, Object> map) {
        String type = "ref";
        map.put("ref_entity", prop.getBillEntityId());
        return type;
    }

    /**
     * A multi base data field is an array whose items are refs to one entity.
     */
    private static String getMulBaseDataType(MulBasedataProp prop, Map<String, Object> map) {
        String type = "array";
        map.put("type", type);
        map.put("item_type", "ref");
        map.put("ref_entity", prop.getBaseEntityId());
        return type;
    }

    private static String getEntryDataType(EntryProp prop, Map<String, Object> map, MainEntityType main, Map<String, Map<String, String>> fields, boolean rewriteTitle) {
        String type = "array";
        map.put("type", type);
        map.put("item_type", "object");
        // The entry entity is found by the property's name among all entities of main, so an entry
        // property and its entity must share that name. The entry's own properties are nested
        // under object_properties.
        EntityType entryEntity = main.getAllEntities().get(prop.getName());
        List<Map<String, Object>> properties = getProperties(entryEntity, main, fields, rewriteTitle);
        map.put("object_properties", properties);
        return type;
    }
}
