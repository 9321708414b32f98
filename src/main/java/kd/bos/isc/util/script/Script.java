package kd.bos.isc.util.script;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.isc.util.dt.D;

public class Script {

	private static final ObjectMapper JSON = new ObjectMapper();

	/** JSON text as Map, List, String, Number, Boolean or null; bad JSON throws unchecked. */
	public static Object parseJson(String json) {
		try {
			return JSON.readValue(json, Object.class);
		} catch (IOException e) {
			throw D.e(e);
		}
	}
}
