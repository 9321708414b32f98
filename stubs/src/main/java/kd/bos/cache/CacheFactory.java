// Stand-in for the platform: hands out the in-memory caches of this JVM.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class CacheFactory {

	private static final CacheFactory COMMON = new CacheFactory();
	private final Map<String, Object> caches = new HashMap<String, Object>();
	private final TempFileCache tempFileCache = new TempFileCache();

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public synchronized LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo info) {
		String key = "local/" + region + "/" + type;
		LocalMemoryCache cache = (LocalMemoryCache) caches.get(key);
		if (cache == null) {
			caches.put(key, cache = new LocalMemoryCache(info.getTimeout(), info.getMaxMemSize()));
		}
		return cache;
	}

	public synchronized DistributeSessionlessCache getDistributeSessionlessCache(String region) {
		String key = "distribute/" + region;
		DistributeSessionlessCache cache = (DistributeSessionlessCache) caches.get(key);
		if (cache == null) {
			caches.put(key, cache = new DistributeSessionlessCache());
		}
		return cache;
	}

	public TempFileCache getTempFileCache() {
		return tempFileCache;
	}
}
