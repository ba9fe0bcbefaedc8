/*
 * Serves JDBC query results as column-name maps, backed by three Spring caches: blocks of record
 * ids per query, counts per count query, and single records by id. records() loads the id block
 * holding the start index and the total count, then a RecordBlockIterator walks the ids, loading
 * further blocks as the index leaves the current one and fetching each record through load(),
 * which reads the record cache before the database. save and delete clear the block and count
 * caches, while update and delete evict the single record. A query is either a ConditionalQuery
 * with SQL and parameters or any object whose toString is the SQL, and "<id>" in that text is
 * replaced by the record id.
 */
package com.ixtatec.component.ddd.query.jdbc.map;

import com.ixtatec.component.ddd.pagination.PagedList;
import com.ixtatec.component.ddd.query.jdbc.ConditionalQuery;
import com.ixtatec.component.ddd.query.jdbc.LongList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.cache.Cache;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCallback;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.SqlTypeValue;
import org.springframework.jdbc.core.StatementCallback;
import org.springframework.jdbc.core.StatementCreatorUtils;

/**
 * Implement of MappingQueryWrapper, retrieve records from database.  
 * Using {@link Cache} to promote performance
 *
 */
public class MappingQueryWrapperImpl implements MappingQueryWrapper {
	protected static final Log logger = LogFactory.getLog(MappingQueryWrapperImpl.class);
	
	/**
	 * Holds long[] id blocks under keys of the form "query text#block number".
	 */
	protected Cache recordListCache;
	/**
	 * Holds Integer counts keyed by the count query's toString.
	 */
	protected Cache recordCountCache;
	/**
	 * Holds record maps keyed by the long record id.
	 */
	protected Cache recordCache;

	private final int blockSize;

	private final JdbcTemplate jdbcTemplate;
	
	/**
	 * create the instance with JdbcTemplate and query cache factory
	 * @param jdbcTemplate 
	 * @param queryCacheFactory
	 */
	public MappingQueryWrapperImpl(JdbcTemplate jdbcTemplate
			, QueryCacheFactory queryCacheFactory) {
		if (jdbcTemplate == null) throw new IllegalArgumentException("jdbcTemplate must not be null");
		if (queryCacheFactory == null) throw new IllegalArgumentException("queryCacheFactory must not be null");
		
		this.jdbcTemplate = jdbcTemplate;
		// A block size of zero or less from the factory falls back to DEFAULT_BLOCK_SIZE, so the
		// divisions by blockSize below are by a positive number as long as that default is
		// positive.
		if (queryCacheFactory.getBlockSize() <= 0) this.blockSize = QueryCacheFactory.DEFAULT_BLOCK_SIZE;
		else this.blockSize = queryCacheFactory.getBlockSize();
		
		this.recordListCache = queryCacheFactory.createRecordListCache();
		this.recordCountCache = queryCacheFactory.createRecordCountCache();
		this.recordCache = queryCacheFactory.createRecordCache();
	}
	
	@Override
	public Cache getRecordListCache() {
		return recordListCache;
	}
	
	@Override
	public Cache getRecordCountCache() {
		return recordCountCache;
	}
	
	@Override
	public Cache getRecordCache() {
		return recordCache;
	}
	
	@Override
	public JdbcTemplate getJdbcTemplate() {
		return this.jdbcTemplate;
	}
	
	@Override
	public int getBlockSize() {
		return this.blockSize;
	}

	@Override
	public void save(Object saveQuery) {
		if (saveQuery instanceof ConditionalQuery)
			jdbcTemplate.update(((ConditionalQuery)saveQuery).getQuerySql()
				, ((ConditionalQuery)saveQuery).getQueryParameters());
		else jdbcTemplate.execute(saveQuery.toString());
		
		// Cached records are kept; a new row can change any query's ids and count, so every block
		// and count is dropped.
		recordListCache.clear();
		recordCountCache.clear();
	}

	@Override
	public int update(long recordID, Object updateQuery) {
		int i = 0;
		if (updateQuery instanceof ConditionalQuery) {
			// "<id>" becomes the decimal id, so with id 42 "where id=<id>" becomes "where id=42";
			// the pattern has no regex metacharacters.
			i = jdbcTemplate.update(((ConditionalQuery)updateQuery).getQuerySql().replaceAll("<id>", Long.toString(recordID)), 
				((ConditionalQuery)updateQuery).getQueryParameters());
		}
		else i = jdbcTemplate.update(updateQuery.toString().replaceAll("<id>", Long.toString(recordID)));
		
		// The old record is read only for the debug message. The block and count caches are kept,
		// so a changed row stays at its old position in cached blocks until they expire or reset()
		// is called.
		Cache.ValueWrapper valueWrapper = recordCache.get(recordID);
		Object record = valueWrapper != null ? valueWrapper.get(): null;
		recordCache.evict(recordID);
		if (logger.isDebugEnabled()) logger.debug("Record [" + recordID + ", " + record + "] has been removed from recordCache");
		
		return i;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> load(long recordID, Object loadQuery) {
		// A cache hit returns the stored map without touching the database.
		Cache.ValueWrapper valueWrapper = recordCache.get(recordID);
		Map<String, Object> map = (Map<String, Object>) (valueWrapper != null ? valueWrapper.get(): null);
		
		if (map == null) {
			if (loadQuery instanceof ConditionalQuery) {
				// queryForMap throws IncorrectResultSizeDataAccessException unless exactly one row
				// matches, and nothing is cached in that case.
				map = jdbcTemplate.queryForMap(((ConditionalQuery)loadQuery).getQuerySql().replaceAll("<id>", Long.toString(recordID)), 
					((ConditionalQuery)loadQuery).getQueryParameters());
			}
			else map = jdbcTemplate.queryForMap(loadQuery.toString().replaceAll("<id>", Long.toString(recordID)));
			
			recordCache.put(recordID, map);
			if (logger.isDebugEnabled()) logger.debug("Cached record [" + recordID + ", " + map + "]");
		}
		return map;
	}

	@Override
	public void delete(long recordID, Object deleteQuery) {
		if (deleteQuery instanceof ConditionalQuery) {
			jdbcTemplate.update(((ConditionalQuery)deleteQuery).getQuerySql().replaceAll("<id>", Long.toString(recordID)), 
				((ConditionalQuery)deleteQuery).getQueryParameters());
		}
		else jdbcTemplate.execute(deleteQuery.toString().replaceAll("<id>", Long.toString(recordID)));
		
		// A removed row shifts every later position, so all blocks and counts are dropped before
		// the record itself is evicted.
		recordListCache.clear();
		recordCountCache.clear();
		
		Cache.ValueWrapper valueWrapper = recordCache.get(recordID);
		Object map = valueWrapper != null ? valueWrapper.get(): null;
		
		recordCache.evict(recordID);
		if (logger.isDebugEnabled()) logger.debug("Record [" + recordID + ", " + map + "] has been removed from recordCache");
	}

	@Override
	public Iterator<Map<String, Object>> records(QueryContext queryContext) {
		// The whole result is iterated, so the end index is the total count.
		long[] recordBlock = getRecordBlock(queryContext, 0);
		int totalCount = getRecordCount(queryContext.getCountQuery());
		if (logger.isDebugEnabled()) logger.debug("Query [" + queryContext.getQuery() + "], Records count [" + totalCount + "]");

		return this.new RecordBlockIterator<>(queryContext, recordBlock, 0, totalCount);
	}

	@Override
	public PagedList<Map<String,Object>> records(final QueryContext queryContext
			, final int pageIndex, final int pageSize) {
		int startIndex = 0;
		// A page index of zero or less is treated as page 1. Example: pageIndex 3 and pageSize 20
		// give startIndex 40; with 45 records endIndex is 45, so the page holds at most 5 items.
		if (pageIndex <= 0) startIndex = 0;
		else startIndex = (pageIndex - 1) * pageSize;

		long[] recordBlock = getRecordBlock(queryContext, startIndex);
		final int totalCount = getRecordCount(queryContext.getCountQuery());
		final int endIndex = Math.min(totalCount, pageSize + startIndex);
		if (logger.isDebugEnabled()) {
			logger.debug("Query [" + queryContext.getQuery() 
					+ "] with startIndex [" + startIndex 
					+ "] and endIndex [" + endIndex 
					+ "], Block length [" + recordBlock.length 
					+ "], Record count [" + totalCount + "]");
		}
		// Items are loaded eagerly, so the returned page holds a fixed list and runs no further
		// queries.
		final List<Map<String, Object>> items = new ArrayList<Map<String, Object>>(pageSize);
		Iterator<Map<String, Object>> itor = this.new RecordBlockIterator<>(queryContext, recordBlock, startIndex, endIndex);
		while (itor.hasNext()) {
			items.add(itor.next()); 
		}
		
		return new PagedList<Map<String, Object>>() {
			@Override
			public List<Map<String, Object>> getItems() {
				return items;
			}

			@Override
			public int getTotalPageCount() {
				// Example: 45 records with pageSize 20 give 2, remainder 5, so 3 pages; 0 records
				// give 0, raised to 1. pageSize must be positive, since zero makes this division
				// throw ArithmeticException.
				int totalPage = totalCount / pageSize;
				if (totalCount % pageSize > 0 || totalPage == 0) totalPage += 1;
				return totalPage;
			}

			@Override
			public int getTotalItemCount() {
				return totalCount;
			}

			@Override
			public int getCurrentPageIndex() {
				return Math.max(pageIndex, 1);
			}

			@Override
			public int getPageSize() {
				return pageSize;
			}

			@Override
			public int getNextPageIndex() {
				return (Math.max(pageIndex, 1) + 1);
			}

			@Override
			public int getPreviousPageIndex() {
				// On page 1 this gives 0.
				return (Math.max(pageIndex, 1) - 1);
			}
		};
	}

	@Override
	public int getRecordCount(Object countQuery) {
		// Two count queries with the same toString share one cached count.
		Cache.ValueWrapper valueWrapper = recordCountCache.get(countQuery.toString());
		if (valueWrapper != null) return (Integer) valueWrapper.get();
		
		int recordCount = 0;
		if (countQuery instanceof ConditionalQuery) {
			recordCount = jdbcTemplate.queryForInt(((ConditionalQuery)countQuery).getQuerySql(), 
					((ConditionalQuery)countQuery).getQueryParameters());
		}
		else recordCount = jdbcTemplate.queryForInt(countQuery.toString());
		
		recordCountCache.put(countQuery.toString(), recordCount);
		if (logger.isDebugEnabled()) logger.debug("Cached record count [" + countQuery + ", " + recordCount + "]");
		return recordCount;
	}
	
	@Override
	public void reset() {
		// Clears all three caches, including the records that save and delete leave in place.
		recordListCache.clear();
		recordCountCache.clear();
		recordCache.clear();
	}

	/**
	 * load a record block according to the context of query and index
	 * @param queryContext
	 * @param startIndex
	 * @return the record ids of the block, or an empty block when startIndex is beyond the loaded records
	 */
	protected long[] getRecordBlock(QueryContext queryContext, int startIndex) {
		// Example: blockSize 100 and startIndex 250 give blockID 2 and blockStart 200.
		final int blockID = startIndex / blockSize;
		final int blockStart = blockID * blockSize;
		// The key is the query text, "#" and the block number, which keeps each block of a query
		// separate in the cache.
		final String key = queryContext.getQuery().toString() + "#" + blockID;
		
		Cache.ValueWrapper valueWrapper = recordListCache.get(key);
		if (valueWrapper != null) {
			long[] records = (long[]) valueWrapper.get();
			// A cached block shorter than blockSize means the query ran out of rows. Example:
			// block 2 holding 30 ids covers positions 200 to 229, so startIndex 250 gets
			// EMPTY_BLOCK.
			if (startIndex >= (blockStart + records.length)) {
				return QueryCacheFactory.EMPTY_BLOCK;
			}
			else return records;
		}
		
		final LongList recordsList = new LongList(blockSize);
		
		Object idBlockQuery = queryContext.getIdBlockQuery();
		if (idBlockQuery instanceof ConditionalQuery) {
			final ConditionalQuery query = (ConditionalQuery) idBlockQuery;
			jdbcTemplate.execute(new PreparedStatementCreator() {
				public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
					// A scroll-insensitive, read-only result set is requested for the id query.
					return con.prepareStatement(query.getQuerySql(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				}
			}, new PreparedStatementCallback<Object>() {
				public Object doInPreparedStatement(PreparedStatement ps) throws SQLException, DataAccessException {
					// Rows are capped at the end of the requested block, 300 for block 2 with size
					// 100, so the database need not return rows past it.
					ps.setMaxRows(blockSize * (blockID + 1));
					Object args[] = query.getQueryParameters();
					if (args != null) {
						for (int i = 0; i < args.length; i++) {
							// Parameters are bound by position from 1, with the SQL type left for
							// StatementCreatorUtils to determine.
							StatementCreatorUtils.setParameterValue(ps, i + 1, SqlTypeValue.TYPE_UNKNOWN, null, args[i]);
						}
					}
					ResultSet rs = ps.executeQuery();
					rs.setFetchSize(blockSize);
					// Rows before the block are skipped one by one; if the result is shorter,
					// next() returns false and the loop below reads nothing.
					for (int i=0; i<blockStart; i++) rs.next();
					
					// Ids come from the first column; rs.next() is checked before the count, so
					// one extra row may be advanced over after a full block, though the row cap
					// normally leaves none.
					for (int count=0; rs.next() && count < blockSize; count++) {
						recordsList.add(rs.getLong(1));
					}
					return null;
				}
				
			});
		}
		else {
			// An id block query that is not a ConditionalQuery runs its toString as plain SQL,
			// with the same cap, skip and read steps.
			jdbcTemplate.execute(new StatementCallback<Object>() {
				@Override
				public Object doInStatement(Statement stmt) throws SQLException, DataAccessException {
					stmt.setMaxRows(blockSize * (blockID + 1));
					ResultSet rs = stmt.executeQuery(idBlockQuery.toString());
					rs.setFetchSize(blockSize);
					for (int i=0; i<blockStart; i++) rs.next();
					
					for (int count=0; rs.next() && count < blockSize; count++) {
						recordsList.add(rs.getLong(1));
					}
					return null;
				}
			});
		}
		long[] records = recordsList.toArray();
		// Short and empty blocks are cached too, so asking again for the same block runs no query.
		recordListCache.put(key, records);
		if (logger.isDebugEnabled()) logger.debug("Cached record block [" + key + ", " + Arrays.toString(records) + "]");
			
		if (startIndex >= (blockStart + records.length)) {
			return QueryCacheFactory.EMPTY_BLOCK;
		}
		else return records;
	}

	/**
	 * Walks positions from startIndex up to endIndex - 1, yielding loaded records. hasNext fetches
	 * ahead into nextElement, which next then hands out, so a null result from a lookup is taken
	 * as no record at that position.
	 */
	private class RecordBlockIterator<E> implements Iterator<E> {
		private QueryContext queryContext;
		//the array record's ids of current record block for querying 
		private long[] recordBlock;
		//the calculated ID of current record block
		private int blockID;
		//the calculated start position of current record block 
		private int blockStart;
		//the index of iterator for current iteration
		private int currentIndex;
		//the end position of iterator for overall iteration
		private int endIndex;
		//the element fetched ahead by hasNext
		private Object nextElement = null;
		
		protected RecordBlockIterator(QueryContext queryContext
				, long[] recordBlock, int startIndex, int endIndex) {
			this.queryContext = queryContext;
			this.recordBlock = recordBlock;
			this.blockID = startIndex / blockSize;
			this.blockStart = blockID * blockSize;
			// Starts one before startIndex because getNextElement increments before reading.
			this.currentIndex = startIndex - 1;
			this.endIndex = endIndex;
		}
		
		@Override
		public boolean hasNext() {
			if (currentIndex == endIndex) return false;
			
			if (nextElement == null) {
				nextElement = getNextElement();
				if (nextElement == null) return false;
				else return true;
			}
			else return true;
		}

		@SuppressWarnings("unchecked")
		@Override
		public E next() throws NoSuchElementException {
			Object element = null;
			if (nextElement != null) {
				element = nextElement;
				nextElement = null;
			}
			else {
				element = getNextElement();
				if (element == null) {
					throw new NoSuchElementException();
				}
			}
			return (E) element;
		}
		
		private Object getNextElement() {
			Object element = null;
			// Positions that yield no record are skipped until one loads or endIndex is reached.
			while (currentIndex + 1 < endIndex && element == null) {
				currentIndex++;
				element = getElement(currentIndex);
			}
			return element;
		}
		
		private Object getElement(int index) {
			if (index < 0) return null;
			// When the index leaves the current block, the block holding it is loaded and its
			// bounds recomputed. Example: blockSize 100, blockStart 200 and index 300 load block 3
			// with blockStart 300.
			if (index < blockStart || (index >= blockStart + blockSize)) {
				if (logger.isDebugEnabled()) 
					logger.debug("Load up the appropriate block for index [" + index + "]");
				recordBlock = getRecordBlock(queryContext, index);
				blockID = index / blockSize;
				blockStart = blockID * blockSize;
			}
			Object element = null;
			// Example: index 305 with blockSize 100 gives 5.
			int relativeIndex = index % blockSize;
			// An EMPTY_BLOCK or a short block leaves the element null, and the position is
			// skipped.
			if (relativeIndex < recordBlock.length) {
				//There might be an IncorrectResultSizeDataAccessException occurring
				try {
					// A record that no longer matches the load query, so that zero or several rows
					// come back, is skipped instead of ending the iteration.
					element = load(recordBlock[relativeIndex], queryContext.getLoadQuery());
				} catch (IncorrectResultSizeDataAccessException irsdae) {}
			}
			return element;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
	}
}
