/*
 * Imports records from a text stream, one per line, each holding an entity symbol and its JSON
 * data separated by @ISC@. Each record is saved through its entity's handler from the config,
 * marked new or existing by whether its id is already stored, and gets its own ImportResponse; a
 * failure in one record does not stop the others. After every line is processed, saved objects are
 * grouped by entity and each handler's afterSave runs once per group. castSingleValue and
 * getProperty convert the symbol's id to the entity's id property type for the existence check.
 */
package kd.bos.isc.service.dts;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.isc.service.dts.bean.ImportResponse;
import kd.bos.isc.service.dts.bean.ImportStatus;
import kd.bos.isc.service.dts.bean.IscDtsSymbol;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.except.IscBizException;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class ImportService {

    ImportService(DataTranferServiceConfig cfg) {
        this.cfg = cfg;
    }

    List<ImportResponse> doImport(Reader reader, Map<String, Object> externInfo) throws IOException {
        // All lines are read into memory before any is processed.
        List<String> dts = readDts(reader);
        List<ImportResponse> responses = new ArrayList<>(dts.size());
        List<DynamicObject> successObjs = new ArrayList<>(dts.size());
        for (String dt : dts) {
            // An invalid line throws out of doImport, so afterSave never runs for records already
            // saved in this call.
            checkValid(dt);
            // split takes a regular expression, but @ISC@ has no special characters, so it splits
            // on the literal text; split[0] is the symbol and split[1] the data.
            String[] split = dt.split("@ISC@");
            IscDtsSymbol iscSymbol = new IscDtsSymbol(split[0]);
            ImportResponse response = innerSaveObject(successObjs, iscSymbol, split[1], externInfo);
            responses.add(response);
        }
        afterSave(successObjs);
        return responses;
    }

    private ImportResponse innerSaveObject(List<DynamicObject> successObjs, IscDtsSymbol iscSymbol, String dataJsonStr,
        Map<String, Object> externInfo) {
        boolean isExisted = isExisted(iscSymbol.getId(), iscSymbol.getEntityName());
        boolean ignoredRef = iscSymbol.isRef();
        // References whose target already exists are skipped; a reference to a missing id, or any
        // non-reference record, is saved.
        if (ignoredRef && isExisted) {
            return new ImportResponse(ImportStatus.IGNORED, iscSymbol);
        }
        try {
            successObjs.add(saveObject(iscSymbol.getEntityName(), dataJsonStr, isExisted, externInfo));
            return new ImportResponse(iscSymbol);
        } catch (Throwable e) {
            return new ImportResponse(e, iscSymbol);
        }
    }

    private boolean isExisted(Object id, String entityName) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        // The id from the symbol is converted through castSingleValue according to the id
        // property's type before querying.
        Object newVal = cast(entityType, "id", id);
        QFilter qFilter = new QFilter("id", "=", newVal);
        return QueryServiceHelper.exists(entityName, new QFilter[] {qFilter});
    }

    private List<String> readDts(Reader reader) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(reader);
        List<String> dts = new ArrayList<String>(16);
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            dts.add(line);
        }
        return dts;
    }

    private DynamicObject saveObject(String entityName, String dataStr, boolean isExisted,
        Map<String, Object> externInfo) {
        DynamicObjectHandler handler = cfg.getHandler(entityName);
        DynamicObject object = handler.jsonToObject(dataStr);
        // The second argument marks the record as new exactly when no row with its id was found.
        handler.save(object, !isExisted, externInfo);
        return object;
    }

    private void afterSave(List<DynamicObject> successObjs) {
        Map<String, List<DynamicObject>> objectMap = groupByEntityName(successObjs);
        for (Map.Entry<String, List<DynamicObject>> entry : objectMap.entrySet()) {
            cfg.getHandler(entry.getKey()).afterSave(entry.getValue());
        }
    }

    private Map<String, List<DynamicObject>> groupByEntityName(List<DynamicObject> successObjs) {
        // LinkedHashMap keeps entities in the order their first object was saved, so afterSave
        // handlers run in import order.
        Map<String, List<DynamicObject>> objectMap = new LinkedHashMap<>(successObjs.size());
        for (DynamicObject successObj : successObjs) {
            String entityName = successObj.getDataEntityType().getName();
            List<DynamicObject> objectList = objectMap.computeIfAbsent(entityName, k -> new ArrayList<>());
            objectList.add(successObj);
        }
        return objectMap;
    }

    private void checkValid(String line) {
        if (!line.contains("@ISC@")) {
            throw new IscBizException(ResManager.loadKDString("传入的字符串不合法，未包含集成特殊分隔符",
                "ImportService_0", "bos-isc-service", new Object[0]));
        }
    }

    private Object cast(EntityType entityType, String field, Object oldValue) {
        if (oldValue == null) {
            return null;
        }
        return castSingleValue(entityType, field, oldValue);
    }

    private Object castSingleValue(EntityType entityType, String field, Object oldValue) {
        DynamicProperty p = getProperty(entityType, field);
        Object property = p;
        // For a basedata reference, the value is converted by the type of the referenced id
        // property, not by the reference itself.
        if (p instanceof BasedataProp) {
            property = ((BasedataProp)p).getRefIdProp();
        }
        Object s = null;
        try {
            if (oldValue == null) {
                return null;
            }
            // A multilingual value given as a map is reduced to the entry for the current
            // language's name, or null if that entry is absent.
            if (property instanceof MuliLangTextProp && oldValue instanceof Map) {
                return ((Map)oldValue).get(Lang.get().name());
            }
            if (property instanceof DateTimeProp) {
                return D.t(oldValue);
            }
            if (property instanceof LongProp || property instanceof BigIntProp) {
                return D.l(oldValue);
            }
            if (property instanceof IntegerProp) {
                return D.i(oldValue);
            }
            if (property instanceof BooleanProp) {
                return D.x(oldValue);
            }
            // The Varchar check comes before the Text check; if D.s yields null, the value falls
            // through to the remaining checks.
            if (property instanceof VarcharProp) {
                if ((s = D.s(oldValue)) != null) {
                    return s;
                }
            }
            if (property instanceof TextProp) {
                return oldValue.toString();
            }
            // Other property types, and a null property, return the value unchanged.
            return oldValue;
        } catch (Exception e) {
            // Any conversion exception is rethrown with the field, the value and the property class.
            throw new IllegalArgumentException(
                String.format(ResManager.loadKDString("无法将属性%1$s的值%2$s转换为%3$s类型。", "ImportService_8", "bos-isc-service", new Object[0]), field, oldValue,
                    property.getClass()), e);
        }
    }

    private DynamicProperty getProperty(EntityType entityType, String field) {
        // Dotted paths walk references: for "org.number" the index is 3, "org" must be a basedata
        // property, and "number" is then resolved on the entity it references, recursively for
        // deeper paths.
        int index = field.indexOf('.');
        if (index < 0) {
            return entityType.getProperty(field);
        }
        DynamicProperty property = entityType.getProperty(field.substring(0, index));
        if (property instanceof BasedataProp) {
            String name = ((BasedataProp)property).getComplexType().getName();
            MainEntityType type = EntityMetadataCache.getDataEntityType(name);
            return getProperty(type, field.substring(index + 1));
        }

        // A dotted path whose first segment is not a basedata property is rejected.
        throw new IllegalArgumentException(String.format(
            ResManager.loadKDString("只支持引用类型属性过滤, 不支持%1$s的属性%2$s作为过滤条件。", "ImportService_9", "bos-isc-service", new Object[0]),
            entityType.getName(), property.getName()));
    }

    private DataTranferServiceConfig cfg;
}
