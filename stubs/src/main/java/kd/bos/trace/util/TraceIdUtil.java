// Stand-in for the platform: makes trace ids.
package kd.bos.trace.util;

import kd.bos.id.IDService;

public class TraceIdUtil {

	public static String createTraceIdString() {
		return Long.toHexString(IDService.get().genLongId());
	}
}
