/*
 * Adapts a memcached client to Spring's Cache interface. Keys become strings through toString, and
 * puts are stored with this instance's expiry in seconds. Any client failure on get, put or evict
 * is rethrown as MemcacheException with the original cause. The name comes from the constructor
 * or, failing that, from the Spring bean name. The client can be replaced later through setClient,
 * which MemcacheCacheManager uses to point existing caches at its own client. Clearing does
 * nothing.
 */
package com.ixtatec.component.ddd.cache.memcache;

import net.rubyeye.xmemcached.MemcachedClient;

import org.springframework.beans.factory.BeanNameAware;
import org.springframework.cache.Cache;
import org.springframework.cache.support.SimpleValueWrapper;

/**
 * 一级缓存(memcache)简单实现
 *
 */
public class MemcacheCache implements Cache, BeanNameAware {

    private MemcachedClient client;
    /**
     * The name of the cache
     */
    private String name;
    /**
     * The expiry time in seconds for cache entries
     */
    private int expiry = 3600;

    /**
     * Used for bean configuration, so the name and client must then come from setBeanName and
     * setClient.
     */
    public MemcacheCache() {
    }

    public MemcacheCache(String name, MemcachedClient client) {
        this.name = name;
        this.client = client;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getNativeCache() {
        return this.client;
    }

    @Override
    public ValueWrapper get(Object key) {
        final String stringKey = objectToString(key);

        try {
            Object value = this.client.get(stringKey);
            // A null from the client is reported as a miss, so a stored null cannot be told apart
            // from an absent key.
            return (value != null ? new SimpleValueWrapper(value) : null);
        }
        catch (Exception ex) {
            throw new MemcacheException("Failed to get value [key=" + stringKey + "]", ex);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(Object key, Class<T> type) {
        final String stringKey = objectToString(key);

        Object value;
        try {
            value = this.client.get(stringKey);
        }
        catch (Exception ex) {
            throw new MemcacheException("Failed to get value [key=" + stringKey + "]", ex);
        }
        // A miss returns null and a null type skips the check. A value of the wrong type raises
        // IllegalStateException here instead of a ClassCastException at the caller.
        if (value != null && type != null && !type.isInstance(value)) {
            throw new IllegalStateException("Cached value is not of required type [" + type.getName() + "]: " + value);
        }
        return (T) value;
    }

    @Override
    public void put(Object key, Object value) {
        final String stringKey = objectToString(key);

        try {
            // The expiry is read on each put, so setExpiry affects later puts only, not entries
            // already stored.
            this.client.set(stringKey, expiry, value);
        }
        catch (Exception ex) {
            throw new MemcacheException("Failed to set entry [key=" + stringKey + ",expiry=" + expiry + "(s),value="
                    + value + "]", ex);
        }
    }

    @Override
    public void evict(Object key) {
        final String stringKey = objectToString(key);

        try {
            this.client.delete(stringKey);
        }
        catch (Exception ex) {
            throw new MemcacheException("Failed to delete entry [key=" + stringKey + "]", ex);
        }
    }

    @Override
    public void clear() {
        // no-op: clearing is not supported
    }

    public MemcachedClient getClient() {
        return client;
    }

    public void setExpiry(int expiry) {
        this.expiry = expiry;
    }

    public void setClient(MemcachedClient client) {
        this.client = client;
    }

    @Override
    public String toString() {
        return new StringBuffer("MemcacheCache{").
                append("name=").append(name).
                append(",expiry=").append(expiry).
                append(",client=").append(client).
                append('}').
                toString();
    }

    @Override
    public void setBeanName(String beanName) {
        // Keeps a name given to the constructor, so the bean name is only a fallback.
        if (this.name == null) {
            this.name = beanName;
        }
    }

    private static String objectToString(Object object) {
        if (object == null) {
            return null;
        }

        if (object instanceof String) {
            return (String) object;
        }
        else {
            return object.toString();
        }
    }
}
