/*
 * Hooks that transform a cached value after a get and before a put, filtered by cache name.
 */
package com.ixtatec.component.ddd.cache;

/**
 * 用于对缓存值在存取前后进行处理
 *
 */
public interface ValuePostProcessor {

    boolean supportsCacheName(String cacheName);

    Object postProcessAfterGet(Object key, Object value);

    Object postProcessBeforePut(Object key, Object value);
}
