/*
 * A map whose reads take no lock: every write copies the current map and publishes the copy.
 * Meant for maps that are read often and written seldom. putIfAbsent returns the value in the
 * map after the call.
 */
package kd.bos.isc.util.data;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ReadLockFreeMap<K, V> extends AbstractMap<K, V> {

	private volatile Map<K, V> map = Collections.emptyMap();

	@Override
	public V get(Object key) {
		return map.get(key);
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return Collections.unmodifiableMap(map).entrySet();
	}

	@Override
	public synchronized V put(K key, V value) {
		Map<K, V> copy = new HashMap<K, V>(map);
		V old = copy.put(key, value);
		map = copy;
		return old;
	}

	@Override
	public synchronized V putIfAbsent(K key, V value) {
		V old = map.get(key);
		if (old != null) {
			return old;
		}
		put(key, value);
		return value;
	}

	@Override
	public synchronized void clear() {
		map = Collections.emptyMap();
	}
}
