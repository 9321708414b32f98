package kd.bos.isc.util.script;

import kd.bos.isc.util.misc.Json;

public class Script {

	/** JSON text as Map, List, String, Number, Boolean or null; bad JSON throws unchecked. */
	public static Object parseJson(String json) {
		return Json.toObject(json);
	}
}
