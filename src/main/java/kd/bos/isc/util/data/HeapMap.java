/*
 * A priority map keyed by id: put replaces the value of a key, top and pop give the least value
 * (equal values in the order they were put). Not thread-safe.
 */
package kd.bos.isc.util.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class HeapMap<K, V extends Comparable<? super V>> {

	/**
	 * The map and the tree hold the same nodes, one per key, and each update keeps them in step.
	 */
	private final Map<K, Node<K, V>> map = new HashMap<K, Node<K, V>>();
	private final TreeSet<Node<K, V>> heap = new TreeSet<Node<K, V>>();
	/**
	 * The sequence breaks ties between equal values. Without it, the TreeSet would treat two equal
	 * values as one element and drop the second.
	 */
	private long seq;

	public V put(K key, V value) {
		// Even for an existing key the node is new, so a replaced value is ordered after values
		// equal to it that were already in place.
		Node<K, V> node = new Node<K, V>(key, value, seq++);
		Node<K, V> old = map.put(key, node);
		if (old != null) {
			// The old node must leave the tree before the new one is added, or the key would
			// appear twice in the ordering.
			heap.remove(old);
		}
		heap.add(node);
		return old == null ? null : old.value;
	}

	public V get(K key) {
		Node<K, V> node = map.get(key);
		return node == null ? null : node.value;
	}

	public V remove(K key) {
		Node<K, V> node = map.remove(key);
		if (node == null) {
			return null;
		}
		heap.remove(node);
		return node.value;
	}

	public V top() {
		return heap.isEmpty() ? null : heap.first().value;
	}

	public V pop() {
		Node<K, V> node = heap.pollFirst();
		if (node == null) {
			return null;
		}
		// Keeps the map in step, so get and isEmpty no longer see the popped key.
		map.remove(node.key);
		return node.value;
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	public void clear() {
		map.clear();
		heap.clear();
	}

	/**
	 * The values, least first (a copy).
	 */
	public Collection<V> values() {
		List<V> list = new ArrayList<V>(heap.size());
		for (Node<K, V> node : heap) {
			list.add(node.value);
		}
		return list;
	}

	private static final class Node<K, V extends Comparable<? super V>> implements Comparable<Node<K, V>> {
		private final K key;
		private final V value;
		private final long seq;

		private Node(K key, V value, long seq) {
			this.key = key;
			this.value = value;
			this.seq = seq;
		}

		@Override
		public int compareTo(Node<K, V> o) {
			// Values are ordered first; put order decides only between equal values.
			int c = value.compareTo(o.value);
			return c != 0 ? c : Long.compare(seq, o.seq);
		}
	}
}
