/*
 * An immutable pair; usable as a map key.
 */
package kd.bos.isc.util.misc;

import java.util.Objects;

public class Pair<K, V> {
	private final K key;
	private final V value;

	public Pair(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}

	@Override
	public int hashCode() {
		// The hash is built from both parts, so pairs that equals accepts, nulls included, always
		// share a hash.
		return Objects.hash(key, value);
	}

	@Override
	public boolean equals(Object obj) {
		// Type arguments are erased, so any Pair with equal parts matches, for example (1, "a")
		// and another (1, "a").
		if (!(obj instanceof Pair)) {
			return false;
		}
		Pair<?, ?> o = (Pair<?, ?>) obj;
		return Objects.equals(key, o.key) && Objects.equals(value, o.value);
	}

	@Override
	public String toString() {
		return "(" + key + ", " + value + ")";
	}
}
