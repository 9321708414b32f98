// Stand-in for the platform: the cluster-wide cache, here an in-memory map (one JVM is the cluster).
package kd.bos.cache;

public class DistributeSessionlessCache {

	private final LocalMemoryCache cache = new LocalMemoryCache(0, 0);

	public Object get(String key) {
		return cache.get(key);
	}

	/** Keeps the value for timeoutSeconds (0 or less: no expiry). */
	public void put(String key, Object value, int timeoutSeconds) {
		cache.put(key, value, timeoutSeconds * 1000L);
	}

	public boolean contains(String key) {
		return cache.contains(key);
	}

	public void remove(String key) {
		cache.remove(key);
	}
}
