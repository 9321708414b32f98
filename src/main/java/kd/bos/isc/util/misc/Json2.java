/*
 * Compact JSON text with dates written as "yyyy-MM-dd HH:mm:ss" rather than epoch millis.
 */
package kd.bos.isc.util.misc;

import java.io.IOException;
import java.text.SimpleDateFormat;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.isc.util.dt.D;

public final class Json2 {

	private static final ObjectMapper MAPPER = Json.MAPPER.copy().setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

	private Json2() {
	}

	public static String toString(Object value) {
		try {
			return MAPPER.writeValueAsString(value);
		} catch (IOException e) {
			throw D.e(e);
		}
	}
}
