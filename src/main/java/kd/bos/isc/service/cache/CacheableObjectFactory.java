/*
 * Contract for a registered converter that turns a loaded DynamicObject of one entity type into an
 * object of one target class, optionally naming which properties to load.
 */
package kd.bos.isc.service.cache;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 针对DynamicObject的工厂函数
 * @param <T> 需要创建的有缓存的对象的类型
 * 
 */
public interface CacheableObjectFactory<T> {

    /**
     * @return 需要创建的对象对应的实体类型
     */
    String entityType();

    /**
     * @param obj 根据复杂类型返回一个创建对象的对象
     * @return 将DynamicObject转为对象
     */
    T create(DynamicObject obj);

    /**
     * @return 需要转为的对象类
     */
    Class<T> target();
    
    /**
     * @return 多个属性可以使用、号分隔，一般用于复杂属性。
     */
    default String getDynamicObjectSelector() {
        return null;
    }
}
