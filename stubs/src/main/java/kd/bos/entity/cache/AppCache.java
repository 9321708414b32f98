// Stand-in for the platform: one in-memory cache per app (one JVM is the whole cluster).
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache implements IAppCache {

	private static final Map<String, IAppCache> APPS = new ConcurrentHashMap<String, IAppCache>();
	private final Map<String, Object> map = new ConcurrentHashMap<String, Object>();

	public static IAppCache get(String appId) {
		return APPS.computeIfAbsent(appId, k -> new AppCache());
	}

	@Override
	public void put(String key, Object value) {
		if (value == null) {
			map.remove(key);
		} else {
			map.put(key, value);
		}
	}

	@Override
	public <T> T get(String key, Class<T> type) {
		return type.cast(map.get(key));
	}

	@Override
	public void remove(String key) {
		map.remove(key);
	}
}
