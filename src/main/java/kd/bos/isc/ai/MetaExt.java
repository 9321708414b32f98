/*
 * Per-entity extension registry filled by subclasses through register, keyed by each handler's
 * entity name; a later handler for the same entity replaces the earlier one. getExtHandler never
 * returns null: entities without a handler get NULL, which offers no extra operations, returns
 * null from invoke and still writes fields through DoSave.apply.
 */
package kd.bos.isc.ai;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public abstract class MetaExt {
	public interface ExtHandler {
		String entity();

		List<Map<String, Object>> getOtherOperations(MainEntityType entity);

		Object invoke(String operation, Object input);

		/**
		 * Handlers that keep this default write input exactly as DoSave.apply does; overriding it
		 * lets a handler shape the object itself.
		 */
		default void apply(DynamicObject obj, Map<String, Object> input) {
			DoSave.apply(obj, input);
		}
	}

	private final Map<String, ExtHandler> handlers = new HashMap<>();

	protected final void register(ExtHandler handler) {
		handlers.put(handler.entity(), handler);
	}

	public final ExtHandler getExtHandler(String entity) {
		ExtHandler handler = handlers.get(entity);
		return handler == null ? NULL : handler;
	}

	public final List<Map<String, Object>> getExtOperations(MainEntityType entity) {
		ExtHandler handler = getExtHandler(entity.getName());
		return handler.getOtherOperations(entity);
	}

	public abstract Map<String, String> getEntityList();

	public abstract void checkPermission(String entity, String operation);

	public abstract void checkButtonPermission(String button);

	public abstract AiModel getAiModel(String model);

	private static final ExtHandler NULL = new ExtHandler() {
		@Override
		public String entity() {
			return "";
		}

		@Override
		public List<Map<String, Object>> getOtherOperations(MainEntityType entity) {
			return Collections.emptyList();
		}

		@Override
		public Object invoke(String operation, Object input) {
			return null;
		}
	};
}
