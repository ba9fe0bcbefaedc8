/*
 * Supplies the wrapper with its block size and two Guava-backed Spring caches. Each cache is
 * capped by entry count and drops entries unused for expireAfterAccess minutes. The settings are
 * read only when a create method runs, so set them first; a cache already built keeps its old
 * limits.
 */
package com.ixtatec.component.ddd.query.jdbc.model;

import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import org.springframework.cache.Cache;
import org.springframework.cache.guava.GuavaCache;

public class SimpleGuavaCacheQueryCacheFactory implements IdentifierQueryWrapper.QueryCacheFactory {

	/**
	 * The default -1 makes the wrapper constructor fall back to DEFAULT_BLOCK_SIZE, as it does for
	 * any value of zero or less.
	 */
	private int blockSize = -1;
	private int recordListCacheMaximumSize = 1000;
	private int recordCountCacheMaximumSize = 32;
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

	public int getExpireAfterAccess() {
		return expireAfterAccess;
	}

	public void setExpireAfterAccess(int expireAfterAccess) {
		this.expireAfterAccess = expireAfterAccess;
	}

	@Override
	public Cache createRecordListCache() {
		// Holds one entry per id block, keyed by query text and block number, so the cap of 1000
		// counts blocks, not ids.
		return new GuavaCache("recordListCache", CacheBuilder.newBuilder().maximumSize(recordListCacheMaximumSize)
				.expireAfterAccess(expireAfterAccess, TimeUnit.MINUTES).build());
	}

	@Override
	public Cache createRecordCountCache() {
		return new GuavaCache("recordCountCache", CacheBuilder.newBuilder().maximumSize(recordCountCacheMaximumSize)
				.expireAfterAccess(expireAfterAccess, TimeUnit.MINUTES).build());
	}

}
