/*
 * Declares the contract for paging through the ids a SQL query selects: ids are fetched in
 * fixed-size blocks and counts once, both kept in caches that reset clears. QueryCacheFactory
 * supplies those caches and the block size, and QueryContext supplies the row query, its count
 * query and the id-only query used to load blocks.
 */
package com.ixtatec.component.ddd.query.jdbc.model;

import com.ixtatec.component.ddd.pagination.MutablePagedList;

import java.util.Iterator;

import org.springframework.cache.Cache;
import org.springframework.jdbc.core.JdbcTemplate;

public interface IdentifierQueryWrapper {
	
	public Cache getRecordListCache();
	
	public Cache getRecordCountCache();
	
	public int getBlockSize();
	
	public JdbcTemplate getJdbcTemplate();

	public Iterator<Object> identifiers(QueryContext context);
	
	public MutablePagedList<Object> identifiers(QueryContext context,int pageIndex, int pageSize);
	
	public int getRecordCount(Object countQuery);
	
	/**
	 * Resets the query wrapper.
	 */
	public void reset();
	
	public interface QueryCacheFactory {

		static final long[] EMPTY_BLOCK = new long[0];

		static final int DEFAULT_BLOCK_SIZE = 200;
		
		public Cache createRecordListCache();
		
		public Cache createRecordCountCache();

		public int getBlockSize();

	}
	
	public interface QueryContext {
		
		public Object getQuery();
		
		public Object getCountQuery();
		
		public Object getIdBlockQuery();

	}
}
