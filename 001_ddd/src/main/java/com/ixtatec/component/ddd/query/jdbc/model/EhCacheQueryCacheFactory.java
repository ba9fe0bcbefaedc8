/*
 * Builds the two Spring caches an identifier query wrapper uses, one for blocks of record ids and
 * one for record counts, and carries the block size it should use. Each create method looks up a
 * same-named cache in the Spring cache manager; when one exists, its native Ehcache configuration
 * is copied into a new, separate instance, otherwise fixed defaults are used.
 */
package com.ixtatec.component.ddd.query.jdbc.model;

import net.sf.ehcache.Ehcache;

import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.ehcache.EhCacheCache;

public class EhCacheQueryCacheFactory implements IdentifierQueryWrapper.QueryCacheFactory {
	
	private CacheManager cacheManager;
	/**
	 * -1 defers to the wrapper, which turns any value of zero or less into 200.
	 */
	private int blockSize = -1; 
	
	public EhCacheQueryCacheFactory(CacheManager cacheManager){
		this.cacheManager = cacheManager;
	}

	public EhCacheQueryCacheFactory setBlockSize(int blockSize) {
		this.blockSize = blockSize;
		return this;
	}

	public Cache createRecordListCache() {
		Cache cache = cacheManager.getCache("recordListCache");
		Ehcache nativeCache = cache != null ? (Ehcache) cache.getNativeCache():null;
		if(nativeCache == null){
			// Up to 2000 entries in memory, no disk, a six-hour (21600 s) lifetime and 120 s idle
			// expiry; the count cache below keeps only 32.
			net.sf.ehcache.Cache c = new net.sf.ehcache.Cache("recordListCache",2000, false, false, 60 * 60 * 6, 120, false, 120); 
			c.initialise();
			return new EhCacheCache(c);
		}else{
			net.sf.ehcache.Cache c = new net.sf.ehcache.Cache(nativeCache.getCacheConfiguration()); 
			c.initialise();
			return new EhCacheCache(c);
		}
	}

	public Cache createRecordCountCache() {
		Cache cache = cacheManager.getCache("recordCountCache");
		Ehcache nativeCache = cache != null ? (Ehcache) cache.getNativeCache():null;
		if(nativeCache == null){
			net.sf.ehcache.Cache c = new net.sf.ehcache.Cache("recordCountCache",32, false, false, 60 * 60 * 6, 120, false, 120); 
			c.initialise();
			return new EhCacheCache(c);
		}else{
			net.sf.ehcache.Cache c = new net.sf.ehcache.Cache(nativeCache.getCacheConfiguration()); 
			c.initialise();
			return new EhCacheCache(c);
		}
	}

	public int getBlockSize() {
		return this.blockSize;
	}

}
