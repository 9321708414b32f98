// Stand-in for the platform: new and loaded records of an entity (all fields and entries; references loaded on use).
package kd.bos.servicehelper;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        List<DynamicObject> list = ORM.load(ORM.table(entityName), Collections.singletonList(pk), false);
        if (list.isEmpty()) {
            throw new KDException("bos.orm.read.dataNotExist", "The record " + pk + " of " + entityName + " does not exist.");
        }
        return list.get(0);
    }

    /** The selector names the fields wanted; the stand-in loads them all. */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    /**
     * Loads from the store on every call with no cache, unlike the platform's method, which reads
     * through a cache.
     */
    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        DynamicObject[] list = load(entityName, null, filters);
        return list.length == 0 ? null : list[0];
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingleFromCache(entityName, filters);
    }

    /**
     * selectProperties is ignored and every field is loaded, unlike the platform, which loads only
     * the listed fields.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        MainEntityType type = ORM.table(entityName);
        return ORM.load(type, ORM.ids(type, filters, null, -1), false).toArray(new DynamicObject[0]);
    }
}
