/*
 * Supplies the three Spring caches that MappingQueryWrapperImpl keeps for id blocks, counts and
 * rows, plus the block size it pages by. Each create method looks up a cache of a fixed name in
 * the CacheManager. If one exists, a new Ehcache is built from its configuration; otherwise it is
 * built from fixed settings. The new native cache is then initialised and wrapped in an
 * EhCacheCache.
 */
package com.ixtatec.component.ddd.query.jdbc.map;

import net.sf.ehcache.Ehcache;

import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.ehcache.EhCacheCache;

public class EhCacheQueryCacheFactory implements MappingQueryWrapper.QueryCacheFactory {

	private CacheManager cacheManager;
	/**
	 * Stays -1 unless setBlockSize is called; MappingQueryWrapperImpl treats any value of zero or
	 * below as DEFAULT_BLOCK_SIZE.
	 */
	private int blockSize = -1;
	
	public EhCacheQueryCacheFactory(CacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}
	
	public EhCacheQueryCacheFactory setBlockSize(int blockSize) {
		this.blockSize = blockSize;
		return this;
	}

	@Override
	public Cache createRecordListCache() {
		Cache cache = cacheManager.getCache("recordListCache");
		Ehcache ehcache = cache != null ? (Ehcache) cache.getNativeCache() : null;
		net.sf.ehcache.Cache nativeCache;
		if (ehcache == null) {
			// The Ehcache constructor arguments here are 2000 entries in memory, no disk overflow,
			// not eternal, 21600 s to live, 120 s idle, not disk-persistent, and a 120 s
			// expiry-thread interval.
			nativeCache = new net.sf.ehcache.Cache("recordListCache", 2000, false, false, 21600, 120, false, 120);
			nativeCache.initialise();
		} else {
			// The result is a new instance with its own entries, so each call, and so each wrapper
			// built from this factory, gets caches that are not shared.
			nativeCache = new net.sf.ehcache.Cache(ehcache.getCacheConfiguration());
			nativeCache.initialise();
		}
		return new EhCacheCache(nativeCache);
	}

	@Override
	public Cache createRecordCountCache() {
		Cache cache = cacheManager.getCache("recordCountCache");
		Ehcache ehcache = cache != null ? (Ehcache) cache.getNativeCache() : null;
		net.sf.ehcache.Cache nativeCache;
		if (ehcache == null) {
			nativeCache = new net.sf.ehcache.Cache("recordCountCache", 32, false, false, 21600, 120, false, 120);
			nativeCache.initialise();
		} else {
			nativeCache = new net.sf.ehcache.Cache(ehcache.getCacheConfiguration());
			nativeCache.initialise();
		}
		return new EhCacheCache(nativeCache);
	}

	@Override
	public Cache createRecordCache() {
		Cache cache = cacheManager.getCache("recordCache");
		Ehcache ehcache = cache != null ? (Ehcache) cache.getNativeCache() : null;
		net.sf.ehcache.Cache nativeCache;
		if (ehcache == null) {
			nativeCache = new net.sf.ehcache.Cache("recordCache", 2000, false, false, 21600, 120, false, 120);
			nativeCache.initialise();
		} else {
			nativeCache = new net.sf.ehcache.Cache(ehcache.getCacheConfiguration());
			nativeCache.initialise();
		}
		return new EhCacheCache(nativeCache);
	}

	@Override
	public int getBlockSize() {
		return this.blockSize;
	}
}
