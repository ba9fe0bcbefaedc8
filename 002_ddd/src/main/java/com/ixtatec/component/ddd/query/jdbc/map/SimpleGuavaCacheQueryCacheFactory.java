package com.ixtatec.component.ddd.query.jdbc.map;

import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import org.springframework.cache.Cache;
import org.springframework.cache.guava.GuavaCache;

/**
 * A simple QueryCacheFactory producing GuavaCache
 * built by Guava's {@link CacheBuilder}
 *
 */
public class SimpleGuavaCacheQueryCacheFactory implements MappingQueryWrapper.QueryCacheFactory {
	
	/**
	 * the default block size of records. the default is -1 and means auto.
	 */
	private int blockSize = -1;
	/**
	 * maximum size of record lists cache, the default is 1000
	 */
	private int recordListCacheMaximumSize = 1000;
	/**
	 * maximum size of record counts cache, the default is 32
	 */
	private int recordCountCacheMaximumSize = 32;
	/**
	 * maximum size of records cache, the default is 1000
	 */
	private int recordCacheMaximumSize = 1000;
	/**
	 * the time frame minutes of expire, the default is 20 minutes
	 */
	private int expireAfterAccess = 20;
	
	@Override
	public int getBlockSize() {
		return blockSize;
	}

	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	public int getRecordListCacheMaximumSize() {
		return recordListCacheMaximumSize;
	}

	public void setRecordListCacheMaximumSize(int recordListCacheMaximumSize) {
		this.recordListCacheMaximumSize = recordListCacheMaximumSize;
	}

	public int getRecordCountCacheMaximumSize() {
		return recordCountCacheMaximumSize;
	}

	public void setRecordCountCacheMaximumSize(int recordCountCacheMaximumSize) {
		this.recordCountCacheMaximumSize = recordCountCacheMaximumSize;
	}

	public int getRecordCacheMaximumSize() {
		return recordCacheMaximumSize;
	}

	public void setRecordCacheMaximumSize(int recordCacheMaximumSize) {
		this.recordCacheMaximumSize = recordCacheMaximumSize;
	}

	public int getExpireAfterAccess() {
		return expireAfterAccess;
	}

	public void setExpireAfterAccess(int expireAfterAccess) {
		this.expireAfterAccess = expireAfterAccess;
	}

	// each cache needs its own builder, a builder's maximum size and expiry can be set only once
	@Override
	public Cache createRecordListCache() {
		// Each cache expires an entry once it has gone expireAfterAccess minutes without a read or
		// write, in addition to its own size limit.
		return new GuavaCache("recordListCache"
				, CacheBuilder.newBuilder()
					.maximumSize(recordListCacheMaximumSize)
					.expireAfterAccess(expireAfterAccess, TimeUnit.MINUTES)
					.build());
	}

	@Override
	public Cache createRecordCountCache() {
		return new GuavaCache("recordCountCache"
				, CacheBuilder.newBuilder()
					.maximumSize(recordCountCacheMaximumSize)
					.expireAfterAccess(expireAfterAccess, TimeUnit.MINUTES)
					.build());
	}

	@Override
	public Cache createRecordCache() {
		return new GuavaCache("recordCache"
				, CacheBuilder.newBuilder()
					.maximumSize(recordCacheMaximumSize)
					.expireAfterAccess(expireAfterAccess, TimeUnit.MINUTES)
					.build());
	}

}
