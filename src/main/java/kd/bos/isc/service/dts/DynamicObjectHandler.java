/*
 * Saves the imported records of one entity. By default a record's JSON object becomes a new
 * DynamicObject of the entity with every key that names one of its properties set (a value of
 * an entry, a list or an object, is left out), and is saved as it is by the platform. A subclass
 * changes any step; afterSave gets the saved objects of the entity once per import.
 */
package kd.bos.isc.service.dts;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.isc.util.misc.Json;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DynamicObjectHandler {

	protected final String entityName;

	public DynamicObjectHandler(String entityName) {
		this.entityName = entityName;
	}

	@SuppressWarnings("unchecked")
	public DynamicObject jsonToObject(String json) {
		Map<String, Object> data = (Map<String, Object>) Json.toObject(json);
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entityName);
		DataEntityPropertyCollection properties = obj.getDataEntityType().getProperties();
		for (Map.Entry<String, Object> e : data.entrySet()) {
			Object value = e.getValue();
			if (properties.get(e.getKey()) != null && !(value instanceof Collection) && !(value instanceof Map)) {
				obj.set(e.getKey(), value);
			}
		}
		return obj;
	}

	/**
	 * @param isNew true when no record with the object's id is stored yet
	 * @param externInfo what the caller passed to the import
	 */
	public void save(DynamicObject obj, boolean isNew, Map<String, Object> externInfo) {
		SaveServiceHelper.save(new DynamicObject[] { obj });
	}

	public void afterSave(List<DynamicObject> objects) {
	}
}
