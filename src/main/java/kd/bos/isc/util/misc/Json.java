/*
 * JSON text of plain values (maps, lists, text, numbers, booleans) and back, through Jackson.
 * Objects read back are LinkedHashMaps and ArrayLists.
 */
package kd.bos.isc.util.misc;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import kd.bos.isc.util.dt.D;

public final class Json {

	static final ObjectMapper MAPPER = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

	private Json() {
	}

	public static String toString(Object value) {
		return toString(value, false);
	}

	public static String toString(Object value, boolean pretty) {
		try {
			return pretty ? MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(value)
					: MAPPER.writeValueAsString(value);
		} catch (IOException e) {
			throw D.e(e);
		}
	}

	public static Object toObject(String json) {
		if (json == null) {
			return null;
		}
		try {
			return MAPPER.readValue(json, Object.class);
		} catch (IOException e) {
			throw D.e(e);
		}
	}
}
