/*
 * Writes input maps onto platform objects and runs the "save" operation. create starts from a new
 * object of the entity, and patch loads the one named by "id". Both let the entity's ExtHandler
 * fill the object, by default through apply, before saving. A failed save throws with the
 * operation result as JSON; a successful one returns the saved primary keys.
 */
package kd.bos.isc.ai;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.id.IDService;
import kd.bos.isc.util.dt.D;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class DoSave {
	public static Object create(MetaExt ext, String entity, Map<String, Object> input) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		ext.getExtHandler(entity).apply(obj, input);
		OperateOption option = OperateOption.create();
		OperationResult result = OperationServiceHelper.executeOperate("save", entity, new DynamicObject[]{obj}, option);
		if (result.isSuccess()) {
			return result.getSuccessPkIds();
		}
		throw new RuntimeException(SerializationUtils.toJsonString(result));
	}

	public static Object patch(MetaExt ext, String entity, Map<String, Object> data) {
		Object id = data.get("id");
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, entity);
		ext.getExtHandler(entity).apply(obj, data);
		OperateOption option = OperateOption.create();
		OperationResult result = OperationServiceHelper.executeOperate("save", entity, new DynamicObject[]{obj}, option);
		if (result.isSuccess()) {
			return result.getSuccessPkIds();
		}
		throw new RuntimeException(SerializationUtils.toJsonString(result));
	}

	/**
	 * Only keys naming a property of the object's type and holding a non-null value are written,
	 * so null cannot clear a field and markers such as "__index" are ignored. Entry lists go to
	 * append, basedata values become references loaded with id, number and name, and all else is
	 * set as is.
	 */
	public static void apply(DynamicObject obj, Map<String, Object> input) {
		DataEntityPropertyCollection properties = obj.getDataEntityType().getProperties();
		for (Map.Entry<String, Object> entry : input.entrySet()) {
			IDataEntityProperty prop = properties.get(entry.getKey());
			if (prop == null || entry.getValue() == null) continue;
			if (prop instanceof EntryProp) {
				append(obj.getDynamicObjectCollection(prop), (List<Map<String, Object>>) entry.getValue());
			} else if (prop instanceof BasedataProp) {
				BasedataProp base = (BasedataProp) prop;
				Object id = DoOperation.getId(entry.getValue());
				// The id goes through D.l only when the base entity's primary key is primitive
				// long.
				if (long.class == base.getComplexType().getPrimaryKey().getPropertyType()) {
					id = D.l(id);
				}
				DynamicObject ref = BusinessDataServiceHelper.loadSingle(id, base.getBaseEntityId(), "id,number,name");
				obj.set(entry.getKey(), ref);
			} else {
				obj.set(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Each item is a delete marked by "__delete", an update of row "__index", or otherwise a new
	 * row; a new row left with id 0 gets a generated id. Deletes run after the loop, so their
	 * indices refer to positions before any removal, and new rows are appended after them.
	 */
	private static void append(DynamicObjectCollection entries, List<Map<String, Object>> list) {
		List<Integer> toDelete = new ArrayList<>();
		for (Map<String, Object> item : list) {
			if (D.x(item.get("__delete"))) {
				int index = D.i(item.get("__index"));
				toDelete.add(index);
				continue;
			}
			if (D.x(item.get("__update"))) {
				int index = D.i(item.get("__index"));
				DynamicObject entry = entries.get(index);
				apply(entry, item);
				continue;
			}
			DynamicObject entry = entries.addNew();
			apply(entry, item);
			if (entry.getLong("id") == 0) {
				entry.set("id", IDService.get().genLongId());
			}
		}
		// Remove from the highest index down so earlier removals don't shift later ones.
		Collections.sort(toDelete, new Comparator<Integer>() {
			@Override
			public int compare(Integer o1, Integer o2) {
				return -Integer.compare(o1, o2);
			}

		});
		for (int index : toDelete) {
			entries.remove(index);
		}
	}
}
