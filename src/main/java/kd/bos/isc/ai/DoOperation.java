/*
 * Runs a named operation on an entity. After the extension's permission check, query, get_details,
 * create and patch go to fixed handlers, and any other name goes to the entity's extension
 * handler. The getId helpers take an id from a bare value or a map and pass it through D.l when
 * the primary key is long.
 */
package kd.bos.isc.ai;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.isc.util.dt.D;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DoOperation {

	/**
	 * A non-map input is returned as is, null included; a map that yields null throws with the
	 * map's text.
	 */
	public static Object getId(Object input) {
		Object value = input;
		if (value instanceof Map) {
			// A single-entry map holds the id as its only value; otherwise the "id" key is used
			Map map = (Map) input;
			if (map.size() == 1) {
				value = map.values().iterator().next();
			} else {
				value = map.get("id");
			}
			if (value == null) {
				throw new IllegalArgumentException(String.valueOf(input));
			}
		}
		return value;
	}

	public static Object getId(String entity, Object input) {
		Object id = getId(input);
		MainEntityType main = EntityMetadataCache.getDataEntityType(entity);
		if (long.class == main.getPrimaryKey().getPropertyType()) {
			id = D.l(id);
		}
		return id;
	}

	/**
	 * The permission check runs before any dispatch. Query, create and patch cast the input to Map
	 * and throw ClassCastException otherwise, and a null handler result becomes an Unsupported
	 * message rather than an exception.
	 */
	public static Object invoke(MetaExt ext, String entity, String operation, Object input) {
		ext.checkPermission(entity, operation);
		if ("query".equals(operation)) {
			return DoQuery.exec(entity, (Map) input);
		}
		if ("get_details".equals(operation)) {
			return getDetails(entity, input);
		}
		if ("create".equals(operation)) {
			return DoSave.create(ext, entity, (Map) input);
		}
		if ("patch".equals(operation)) {
			return DoSave.patch(ext, entity, (Map) input);
		}

		// Other operations are delegated to the entity's extension handler
		MetaExt.ExtHandler h = ext.getExtHandler(entity);
		Object result = h.invoke(operation, input);

		return result != null ? result : "Unsupported - " + entity + "." + operation;
	}

	private static Object getDetails(String entity, Object input) {
		Object id = getId(entity, input);
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, entity);
		return DoQuery.toMap(obj);
	}

}
