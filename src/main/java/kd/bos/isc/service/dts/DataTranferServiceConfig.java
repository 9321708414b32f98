/*
 * Chooses the handler that saves the imported records of an entity. This one gives the default
 * DynamicObjectHandler for every entity; a subclass returns its own for the entities it knows.
 */
package kd.bos.isc.service.dts;

public class DataTranferServiceConfig {

	public DynamicObjectHandler getHandler(String entityName) {
		return new DynamicObjectHandler(entityName);
	}
}
