/*
 * An in-memory cache of this JVM holding at most maxSize entries; when full, the entry used
 * least recently is dropped. Thread-safe.
 */
package kd.bos.isc.util.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocalCache<K, V> {

	private final Map<K, V> map;

	public LocalCache(final int maxSize) {
		map = new LinkedHashMap<K, V>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > maxSize;
			}
		};
	}

	public synchronized V get(K key) {
		return map.get(key);
	}

	public synchronized V put(K key, V value) {
		return map.put(key, value);
	}

	/**
	 * Returns the value in the cache after the call: the one already there, or else the given one.
	 */
	public synchronized V putIfAbsent(K key, V value) {
		V old = map.get(key);
		if (old != null) {
			return old;
		}
		map.put(key, value);
		return value;
	}

	public synchronized V remove(K key) {
		return map.remove(key);
	}

	public synchronized boolean isEmpty() {
		return map.isEmpty();
	}

	public synchronized int size() {
		return map.size();
	}

	public synchronized void clear() {
		map.clear();
	}
}
