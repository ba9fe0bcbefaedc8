/*
 * Contract for JDBC access that returns rows as column-name maps and pages through listings by
 * caching blocks of record ids, counts per count query and loaded rows. QueryContext supplies the
 * listing, count, row-load and id-block queries; QueryCacheFactory supplies the three caches and
 * the block size.
 */
package com.ixtatec.component.ddd.query.jdbc.map;

import com.ixtatec.component.ddd.pagination.PagedList;

import java.util.Iterator;
import java.util.Map;

import org.springframework.cache.Cache;
import org.springframework.jdbc.core.JdbcTemplate;

public interface MappingQueryWrapper {

	interface QueryContext {
		Object getQuery();

		Object getCountQuery();

		Object getLoadQuery();

		Object getIdBlockQuery();
	}

	interface QueryCacheFactory {

		/**
		 * Returned when a start index lies past the ids actually held in its block.
		 */
		long[] EMPTY_BLOCK = {};

		/**
		 * MappingQueryWrapperImpl falls back to this when getBlockSize() is zero or below.
		 */
		int DEFAULT_BLOCK_SIZE = 200;

		Cache createRecordListCache();

		Cache createRecordCountCache();

		Cache createRecordCache();

		int getBlockSize();
	}

	Cache getRecordListCache();

	Cache getRecordCountCache();

	Cache getRecordCache();

	JdbcTemplate getJdbcTemplate();

	int getBlockSize();

	void save(Object saveQuery);

	int update(long recordID, Object updateQuery);

	Map<String, Object> load(long recordID, Object loadQuery);

	void delete(long recordID, Object deleteQuery);

	Iterator<Map<String, Object>> records(QueryContext queryContext);

	int getRecordCount(Object countQuery);

	PagedList<Map<String, Object>> records(QueryContext queryContext, int pageIndex, int pageSize);

	void reset();
}
