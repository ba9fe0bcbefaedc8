/*
 * Hooks that transform cached values on read and on write, chosen per cache name.
 */
package com.ixtatec.component.ddd.cache.decorating;

public interface ValuePostProcessor {

	public boolean supportsCacheName(String cacheName);

	public Object postProcessAfterGet(Object value, Object key);

	public Object postProcessBeforePut(Object value, Object key);

}
