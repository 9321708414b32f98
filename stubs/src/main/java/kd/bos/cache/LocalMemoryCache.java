// Stand-in for the platform: an in-memory cache whose entries expire after their timeout.
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocalMemoryCache {

	private final long timeoutMillis;
	private final Map<String, Object[]> map; // key -> {value, expiry time or 0}

	LocalMemoryCache(long timeoutMillis, final int maxSize) {
		this.timeoutMillis = timeoutMillis;
		this.map = new LinkedHashMap<String, Object[]>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
				return maxSize > 0 && size() > maxSize;
			}
		};
	}

	public synchronized Object get(String key) {
		Object[] e = map.get(key);
		if (e == null) {
			return null;
		}
		long expiry = (Long) e[1];
		if (expiry != 0 && expiry <= System.currentTimeMillis()) {
			map.remove(key);
			return null;
		}
		return e[0];
	}

	public void put(String key, Object value) {
		put(key, value, timeoutMillis);
	}

	synchronized void put(String key, Object value, long millis) {
		map.put(key, new Object[] { value, millis > 0 ? System.currentTimeMillis() + millis : 0L });
	}

	public synchronized void remove(String key) {
		map.remove(key);
	}

	public boolean contains(String key) {
		return get(key) != null;
	}

	public synchronized void clear() {
		map.clear();
	}
}
