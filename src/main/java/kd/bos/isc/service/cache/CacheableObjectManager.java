/*
 * Keeps a per-process cache of objects built from business entities, keyed by lookup value, target
 * class and the current account. Callers fetch by id, number or filter. On a miss the manager
 * resolves the entity id through a query, loads the row, has the target's registered factory build
 * the object, and stores it. Missing results are stored as a NULL sentinel so repeated misses skip
 * the query. Factories must be registered with registerFactory before any lookup of their target
 * class, and clearCache drops every entry at once.
 */
package kd.bos.isc.service.cache;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.isc.util.data.ReadLockFreeMap;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CacheableObjectManager {

    /**
     * 根据id获取对应的实例，如果实例已缓存，则从缓存当中取。
     * 
     * @param target 需要返回的对象
     * @param id     实例ID
     * @return 根据id获取的实例对象
     */
    public static <T> T get(Class<T> target, Long id) {
        return get(target, "id", id);
    }
    
    public static <T> void remove(Class<T> target, Long id) {
        // Removes only the entry keyed by this id; entries for the same object under a number or
        // filter key stay until the cache is cleared.
        String key = generateCacheKey(id, target);
        cache.remove(key);
    }
    
    public static <T> void removeByFilter(Class<T> target, QFilter filter) {
        // Builds the same key that getByFilter and findOne use, so it drops either one's entry,
        // but not the L: or ONE: prefixed entries.
        String key = generateCacheKey(filter, target);
        cache.remove(key);
    }

    /**
     * 根据编码获取对应的实例，如果实例已缓存，则从缓存当中取。
     * 
     * @param target 需要返回的对象
     * @param number 编码
     * @return 根据编码获取的实例对象
     */
    public static <T> T getByNumber(Class<T> target, String number) {
        return get(target, "number", number);
    }

    /**
     * 根据过滤条件获取一个对象
     * 
     * @param target
     * @param filter
     * @return
     */
    public static <T> T getByFilter(Class<T> target, QFilter filter) {
        String key = generateCacheKey(filter, target);
        T obj = (T) cache.get(key);
        if (obj == null) {
            CacheableObjectFactory<T> factory = getFactory(target);
            // find throws IllegalArgumentException if the filter matches more than one row and
            // returns null on zero rows, which is then cached as NULL.
            Object id = find(factory.entityType(), filter);
            obj = id == null ? null : regetFromCacheOrCreate(target, id, factory);
            putInCache(obj, filter, target);
        }
        return obj == NULL ? null : obj;
    }
    
    /**
     * 根据过滤条件获取一批对象
     * 
     * @param target
     * @param filter
     * @return
     */
    public static <T> List<T> getAllByFilter(Class<T> target, QFilter filter) {
        // The L: prefix keeps list entries apart from single-object entries built from the same
        // filter.
        String key = "L:"+generateCacheKey(filter, target);
        List<T> obj = (List<T>) cache.get(key);
        if (obj == null) {
            CacheableObjectFactory<T> factory = getFactory(target);
            // Only ids are loaded here; each object is then reused from the cache or built one by
            // one, so N matches cost up to N further single loads.
            DynamicObject[] list = BusinessDataServiceHelper.load(factory.entityType(), "id", new QFilter[] {filter});
            obj = new ArrayList<>(list.length);
            for (DynamicObject o : list) {
                obj.add(regetFromCacheOrCreate(target, o.get("id"), factory));
            }
            // An empty list is cached as it is, so a filter with no matches is not queried again
            // until the cache is cleared.
            cache.put(key, obj);
        }
        return obj;
    }
    
    /**
     * 根据过滤条件获取一个对象
     * 
     * @param target
     * @param filter
     * @return
     */
    public static <T> T getOneByFilter(Class<T> target, QFilter filter) {
        String key = "ONE:"+generateCacheKey(filter, target);
        T obj = (T) cache.get(key);
        if (obj == null) {
            CacheableObjectFactory<T> factory = getFactory(target);
            DynamicObject[] list = BusinessDataServiceHelper.load(factory.entityType(), "id", new QFilter[] {filter});
            if(list.length > 0) {
                // Unlike getByFilter, several matches are allowed and the first row returned is
                // taken.
                obj = regetFromCacheOrCreate(target, list[0].get("id"), factory);
            }
            putInCache(key, obj);
        }
        return obj == NULL ? null : obj;
    }
    
    /**
     * 根据过滤条件获取一个对象
     * 
     * @param target
     * @param filter
     * @return
     */
    public static <T> T findOne(Class<T> target, QFilter filter) {
        // Uses the same unprefixed key as getByFilter, so whichever of the two runs first fills
        // the entry the other reads.
        String key = generateCacheKey(filter, target);
        T obj = (T) cache.get(key);
        if (obj == null) {
            CacheableObjectFactory<T> factory = getFactory(target);
            DynamicObject[] list = BusinessDataServiceHelper.load(factory.entityType(), "id", new QFilter[] {filter});
            if(list.length > 0) {
                obj = regetFromCacheOrCreate(target, list[0].get("id"), factory);
            }
            putInCache(obj, filter, target);
        }
        return obj == NULL ? null : obj;
    }
    
    public static <T> boolean cacheContains(Class<T> target, Long id) {
        String key = generateCacheKey(id, target);
        // Also true when the id was looked up and found missing, since that miss is stored as
        // NULL.
        return cache.contains(key);
    }

    private static <T> T get(Class<T> target, final String field, final Object value) {
        String key = generateCacheKey(value, target);
        T obj = (T) cache.get(key);
        // A null from the cache means there is no entry; a stored miss comes back as NULL and is
        // turned into null on return.
        if (obj == null) {
            obj = createObject(target, field, value);
            putInCache(obj, value, target);
        }
        return obj == NULL ? null : obj;
    }

    private static <T> T createObject(Class<T> target, String field, Object value) {
        CacheableObjectFactory<T> factory = getFactory(target);
        if ("id".equals(field)) {
            return createById(factory, value);
        }
        // Non-id fields, such as number, are first resolved to an id with an equality filter, then
        // built through regetFromCacheOrCreate.
        Object id = find(factory.entityType(), field, value);
        return id == null ? null : regetFromCacheOrCreate(target, id, factory);
    }

    private static <T> T createById(CacheableObjectFactory<T> factory, Object id) {
        DynamicObject cfg = null;
        String selector = factory.getDynamicObjectSelector();
        // Without a selector the whole entity is loaded; a selector limits loading to the
        // properties it lists.
        if(selector == null) {
            cfg = BusinessDataServiceHelper.loadSingle(id, factory.entityType());
        }else {
            cfg = BusinessDataServiceHelper.loadSingle(id, factory.entityType(), selector);
        }
        return factory.create(cfg);
    }

    /**
     * Reuses an object already cached under its id key; a freshly built object is not stored under
     * the id key here, only under the caller's key.
     */
    private static <T> T regetFromCacheOrCreate(Class<T> target, Object id, CacheableObjectFactory<T> factory) {
        String key = generateCacheKey(id, target);
        T obj = (T) cache.get(key);
        if (obj != null) {
            return obj;
        }
        return createById(factory, id);
    }

    private static <T> CacheableObjectFactory<T> getFactory(Class<T> target) {
        CacheableObjectFactory<T> factory = factories.get(target);
        if (factory == null) {
            throw new IllegalArgumentException(String.format(
                ResManager.loadKDString("目标对象（%s）的工厂对象未注册。", "CacheableObjectManager_6", "bos-isc-service", new Object[0]), target.getName()));
        }
        return factory;
    }

    private static Object find(final String entity, final String field, final Object value) {
        QFilter filter = new QFilter(field, "=", value);
        return find(entity, filter);
    }

    private static Object find(final String entity, QFilter filter) {
        DynamicObject[] list = BusinessDataServiceHelper.load(entity, "id", new QFilter[] {filter});
        switch (list.length) {
            case 0:
                return null;
            case 1:
                return list[0].get("id");
            default:
                String message = ResManager.loadKDString("通过条件（%1$s）获取到多个类型为（%2$s）的动态对象。", "CacheableObjectManager_7", "bos-isc-service", new Object[0]);
                throw new IllegalArgumentException(String.format(message, filter, entity));
        }
    }

    private static void putInCache(Object obj, Object value, Class<?> target) {
        String key = generateCacheKey(value, target);
        putInCache(key, obj);
    }

    private static void putInCache(String key, Object obj) {
        if (obj != null) {
            cache.put(key, obj);
        } else {
            // Storing the sentinel instead of skipping the put is what lets later lookups tell a
            // known miss from an absent entry.
            cache.put(key, NULL);
        }
    }

    private static String generateCacheKey(Object value, Class<?> target) {
        // Example: id 42 gives "42:", then the target class's identity hash, "@" and the account
        // id; filters contribute their toString. The account part keeps each account's entries
        // apart, and the hash separates target classes.
        return value + ":" + System.identityHashCode(target) + "@" + RequestContext.get().getAccountId();
    }
 
    /**
     * 清空缓存
     */
    public static void clearCache() {
            cache.clear();
    }

    /**
     * 该接口将作为外部使用的接口，外部获取的对象，将会被缓存住。
     * 
     * @param factory
     */
    public static <T> void registerFactory(CacheableObjectFactory<T> factory) {
        Class<T> target = factory.target();
        // Only one factory per target class is kept; registration throws unless putIfAbsent
        // reports this very factory instance.
        if (factories.putIfAbsent(target, factory) != factory) {
            throw new IllegalArgumentException(factory.getClass().getName() + " is registered.");
        }
    }

    /**
     * 清空已注册的工厂。
     */
    private static void innerClear() {
        factories.clear();
    }
    
    private final static ReadLockFreeMap<Class,CacheableObjectFactory> factories = new ReadLockFreeMap<>();
    private final static LocalMemoryCache cache;
    private final static Object NULL;  
    static {        
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(360000);
        info.setMaxMemSize(8192);
        
        CacheFactory commonCacheFactory = CacheFactory.getCommonCacheFactory();
        cache = commonCacheFactory.$getOrCreateLocalMemoryCache("BOSS", "bd", info);
        // A private object compared by identity, so it cannot collide with a real cached value.
        NULL = new Object() {
            @Override
            public String toString() {
                return "NULL";
            }
        };
    }
}
