/*
 * A map that serves its entries in turn: first() returns the entry at the front and moves it to
 * the back. Not thread-safe.
 */
package kd.bos.isc.util.data;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class RollMap<K, V> {

	private final LinkedHashMap<K, V> map;

	public RollMap(int initialCapacity) {
		map = new LinkedHashMap<K, V>(initialCapacity);
	}

	public Map.Entry<K, V> first() {
		Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
		if (!it.hasNext()) {
			return null;
		}
		Map.Entry<K, V> e = new AbstractMap.SimpleImmutableEntry<K, V>(it.next());
		it.remove();
		map.put(e.getKey(), e.getValue());
		return e;
	}

	public V put(K key, V value) {
		return map.put(key, value);
	}

	public V remove(K key) {
		return map.remove(key);
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}
}
