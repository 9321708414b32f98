/*
 * Simple flow control: at most maxTps visits per second for each key. A visit over the limit
 * waits for the next second. A key without a positive limit is not limited.
 */
package kd.bos.isc.util.misc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.isc.util.dt.D;

public final class SimpleFC {

	private static final Map<String, Slot> slots = new ConcurrentHashMap<String, Slot>();

	private SimpleFC() {
	}

	/**
	 * The authority part of a URL, between "://" and the next '/', '?' or '#'; for
	 * "http://proxy:8080=>host/a" it is "proxy:8080=>host".
	 */
	public static String getHost(String url) {
		int i = url.indexOf("://");
		i = i < 0 ? 0 : i + 3;
		int j = i;
		while (j < url.length() && "/?#".indexOf(url.charAt(j)) < 0) {
			j++;
		}
		return url.substring(i, j);
	}

	public static void setMaxTpsByKey(String key, int maxTps) {
		slot(key).maxTps = maxTps;
	}

	public static void visitByKey(String key) {
		Slot s = slot(key);
		synchronized (s) {
			for (;;) {
				long now = System.currentTimeMillis();
				if (now / 1000 != s.second) {
					s.second = now / 1000;
					s.count = 0;
				}
				if (s.maxTps <= 0 || s.count < s.maxTps) {
					s.count++;
					return;
				}
				D.sleep(1000 - now % 1000);
			}
		}
	}

	private static Slot slot(String key) {
		return slots.computeIfAbsent(key, k -> new Slot());
	}

	private static final class Slot {
		private volatile int maxTps;
		private long second;
		private int count;
	}
}
