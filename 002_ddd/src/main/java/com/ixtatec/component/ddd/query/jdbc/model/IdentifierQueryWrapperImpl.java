package com.ixtatec.component.ddd.query.jdbc.model;

import com.ixtatec.component.ddd.pagination.MutablePagedList;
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
 * Serves entity identifiers for a query in fixed-size blocks, caching each block of ids and each
 * count query result so repeated paging does not rerun the SQL.
 */
public class IdentifierQueryWrapperImpl implements IdentifierQueryWrapper {

	protected static final Log logger = LogFactory.getLog(IdentifierQueryWrapperImpl.class);
	
	/**
	 * Cache of the list of longs identifier
	 */
	protected Cache recordListCache;
	
	/**
	 * Cache of the recordCount as result of various Count queries.
	 */
	protected Cache recordCountCache;
	
	/**
	 * Number of ids fetched and cached per block; always positive, since a non-positive factory
	 * value falls back to 200.
	 */
	private final int blockSize; 

	/**
	 * The datasource
	 */
	private final JdbcTemplate jdbcTemplate;

	/**
	 * Constructs a bean with the two caches and a reference to the JDBC connection pool data source.
	 *
	 * @param jdbcTemplate Connection pool data source
	 * @param queryCacheFactory Factory of the query caches and their block size
	 */
	public IdentifierQueryWrapperImpl(final JdbcTemplate jdbcTemplate, final QueryCacheFactory queryCacheFactory) {
		super();
		if (jdbcTemplate == null)
			throw new IllegalArgumentException("jdbcTemplate must not be null");
		if (queryCacheFactory == null)
			throw new IllegalArgumentException("queryCacheFactory must not be null");

		this.jdbcTemplate = jdbcTemplate;
			
		// Set the query cache block size.
		if (queryCacheFactory.getBlockSize() <= 0) {
			blockSize = QueryCacheFactory.DEFAULT_BLOCK_SIZE;
		} else {
			blockSize = queryCacheFactory.getBlockSize();
		}
		recordListCache = queryCacheFactory.createRecordListCache();

		// Create the query cache for query record counts
		recordCountCache = queryCacheFactory.createRecordCountCache();
	}

	/**
	 * Accessor for the query cache of recordset identifier lists.
	 */
	public Cache getRecordListCache() {
		return recordListCache;
	}
	/**
	 * Accessor for the query cache of recordset sizes.
	 */
	public Cache getRecordCountCache() {
		return recordCountCache;
	}
	/**
	 * Read only accessor for the JDBC connection pool data source.
	 */
	public JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}
	/**
	 * Read only accessor for the cache block size.
	 */
	public int getBlockSize() {
		return blockSize;
	}
	
	/**
     * Finds and returns Iterator of the identifiers of entities that matched the various 
     * parameters defined in the Query/Filter object.
     * 
     * @param queryContext the query context
     * @return an iterator over the result set. Each row contains a single column 
     * with the 'id' of the object or objects identifiers
     */
	@Override
	public Iterator<Object> identifiers(final QueryContext queryContext) {
		// Get the record block from the startIndex.
		long[] recordBlock = getRecordBlock(queryContext, 0);

		// Get the record count
		int totalCount = getRecordCount(queryContext.getCountQuery());

		if (logger.isDebugEnabled()) {
			// Log the query that's about to be run.
			logger.debug("Query [" + queryContext.getQuery() + "]"
					+ ", Records count [" + totalCount + "]");
		}

		return new RecordBlockIterator<Object>(queryContext, recordBlock, 0, totalCount);
	}
	 
    /**
     * Finds and returns list of the identifiers of entities that matched the various 
     * parameters defined in the Query/Filter object.
     * 
     * @param queryContext the query context
     * @return a page of the identifiers of the matching entities
     */
	@Override
	@SuppressWarnings("unchecked")
	public MutablePagedList<Object> identifiers(final QueryContext queryContext, int pageIndex, int pageSize) {
		// Calculate the start and end indexes.
		int startIndex;
		if (pageIndex <= 0) {
			startIndex = 0;
		} else {
			// Page indexes are 1-based: pageIndex 3 with pageSize 20 gives startIndex 40. Zero or
			// negative is treated as the first page.
			startIndex = (pageIndex - 1) * pageSize;
		}

		// Get the record block from the startIndex.
		long[] recordBlock = getRecordBlock(queryContext, startIndex);

		// Get the record count
		int totalCount = getRecordCount(queryContext.getCountQuery());

		// Calculate the correct end index
		int endIndex = Math.min(totalCount, pageSize + startIndex);

		if (logger.isDebugEnabled()) {
			// Log the query that's about to be run.
			logger.debug("Query [" + queryContext.getQuery() + "]"
					+ " with startIndex [" + startIndex + "] and endIndex [" + endIndex + "]"
					+ ", Block length [" + recordBlock.length + "]" 
					+ ", Record count [" + totalCount + "]");
		}
		// The page is copied eagerly, so it holds at most pageSize ids and no block is loaded
		// after this method returns.
		final List<Object> identifiers = new ArrayList<Object>(pageSize);
		Iterator<Object> itor = new RecordBlockIterator<Object>(queryContext, recordBlock, startIndex, endIndex);
		while(itor.hasNext()) {
			identifiers.add(itor.next());
		}
		return new MutablePagedList<Object>() {
			
			// When set, replaces the identifier list, so callers can swap in loaded entities while
			// keeping the paging figures.
			List<Object> items;
			
			@Override
			public List<Object> getItems() {
				return (items != null) ? items : identifiers;
			}

			@Override
			public int getTotalPageCount() {
				// Integer page count, rounded up and never below one: 45 items at 20 per page give
				// 2 + 1 = 3 pages, and 0 items give 1 page.
				int totalPage = totalCount / pageSize;
				if (totalCount % pageSize > 0 || totalPage == 0) {
					totalPage++;
				}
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
				return Math.max(pageIndex, 1) + 1;
			}

			@Override
			public int getPreviousPageIndex() {
				return Math.max(pageIndex, 1) - 1;
			}

			@Override
			public void setItems(List<Object> items) {
				this.items = items;
			}
		};
	}

	/**
	 * Returns the total number of records in a query. 
	 * The total will either be retrieved directly from a cache, or the 
	 * query will be run to calculate the size if no cache value is available.
	 *
	 * @param countQuery SQL used query to calculate the number of result
	 * @return Total count of records.
	 */
	@Override
	public int getRecordCount(final Object countQuery) {
		// Counts are keyed by the query's string form, so two queries that print the same share
		// one cached count.
		final Cache.ValueWrapper valueWrapper = recordCountCache.get(countQuery.toString());

		// Take the value out of the cache, or calculate it if there is none.
		if (valueWrapper != null) {
			// A cached count is reused until it is evicted or reset() is called, even if the table
			// has since changed.
			return (int) valueWrapper.get();
		} 
		int recordCount;
		if (countQuery instanceof ConditionalQuery) {
			recordCount = jdbcTemplate.queryForInt(((ConditionalQuery)countQuery).getQuerySql(), ((ConditionalQuery)countQuery).getQueryParameters());
		} else {
			recordCount = jdbcTemplate.queryForInt(countQuery.toString());		
		}

		recordCountCache.put(countQuery.toString(), recordCount);

		// Log the cache addition for debug.
		if (logger.isDebugEnabled()) {
			logger.debug("Cached record count [" + countQuery + ", " + recordCount + "]");
		}

		return recordCount;
	}
	
    /**
     * Resets the caches for this wrapper object.
     */
	@Override
	public void reset() {
		recordListCache.clear();
		recordCountCache.clear();
	}
	
	/**
	 * Returns a section of ids as a long array.
	 *
	 * @param queryContext the query context
	 * @param startIndex The record block start index.
	 * @return An array of not more than block size records.
	 */
	protected long[] getRecordBlock(final QueryContext queryContext, int startIndex) {
		// Calculate the indexes of the next closest blocks.
		final int blockID = startIndex / blockSize;
		// Blocks are aligned to multiples of blockSize: with a block size of 200, startIndex 450
		// falls in block 2, which starts at 400.
		final int blockStart = blockID * blockSize;

		// Get the block key.
		final String key = queryContext.getQuery().toString() + "#" + blockID;
		final Cache.ValueWrapper valueWrapper = recordListCache.get(key);

		// Check the cache for the block.
		if (valueWrapper != null) {
			// Get the record block from the cache.
			long[] records = (long[]) valueWrapper.get();
			// An index past the end of a short final block gives an empty block instead of the
			// partial one.
			if (startIndex >= blockStart + records.length) {
				return QueryCacheFactory.EMPTY_BLOCK;
			} else {
				return records;
			}
		} 
		// The block isn't already cached - run the query.
		final LongList recordsList = new LongList(blockSize);
		final Object idBlockQuery = queryContext.getIdBlockQuery();
		if (idBlockQuery instanceof ConditionalQuery) {
			final ConditionalQuery query = (ConditionalQuery) idBlockQuery;
			jdbcTemplate.execute(new PreparedStatementCreator() {
				@Override
				public PreparedStatement createPreparedStatement(Connection con)
						throws SQLException {
					return con.prepareStatement(query.getQuerySql(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				}
			}, new PreparedStatementCallback<Object>() {
				@Override
				public Object doInPreparedStatement(PreparedStatement ps)
						throws SQLException, DataAccessException {
					// Limits the result to the rows up to the end of this block; rows before
					// blockStart are still read and skipped. Block 2 of 200 caps at 600 rows.
					ps.setMaxRows(blockSize * (blockID + 1));
					Object[] args = query.getQueryParameters();
					if (args != null) {
						for (int i = 0; i < args.length; i++) {
							// Parameters are bound by position, starting at 1, with the SQL type
							// left for the driver to infer.
							StatementCreatorUtils.setParameterValue(ps, i + 1, SqlTypeValue.TYPE_UNKNOWN, null, args[i]);
						}
					}
					
					ResultSet rs = ps.executeQuery();
					rs.setFetchSize(blockSize);
					int count;
					// First skip the ID up to the block start.
					for (count = 0; count < blockStart; count++) {
						rs.next();
					}
					// Then add all the IDs up to the block end to a list.
					count = 0;
					// rs.next() is tested before the count, so one row past the block may be read
					// but is never added.
					while(rs.next() && count < blockSize) {
						recordsList.add(rs.getLong(1));
						count++;
					}
					return null;
				}
			});
		} else {
			jdbcTemplate.execute(new StatementCallback<Object>() {
				@Override
				public Object doInStatement(Statement stmt) throws SQLException, DataAccessException {
					stmt.setMaxRows(blockSize * (blockID + 1));
					ResultSet rs = stmt.executeQuery(idBlockQuery.toString());
					rs.setFetchSize(blockSize);
					int count;
					// First skip the ID up to the block start.
					for (count = 0; count < blockStart; count++) {
						rs.next();
					}
					// Then add all the IDs up to the block end to a list.
					count = 0;
					while(rs.next() && count < blockSize) {
						recordsList.add(rs.getLong(1));
						count++;
					}
					return null;
				}
			});
		}
		// An empty result is cached too, so running past the end does not repeat the query.
		long[] records = recordsList.toArray();

		// Add the block to the cache.
		recordListCache.put(key, records);

		// Log the cache addition for debug.
		if (logger.isDebugEnabled()) {
			logger.debug("Cached record block [" + key + ", " + Arrays.toString(records) + "]");
		}

		if (startIndex >= blockStart + records.length) {
			return QueryCacheFactory.EMPTY_BLOCK;
		} else {
			return records;
		}
	}

	/**
	 * A private iterator class used to page through result pages and indexes as required.
	 */
	private class RecordBlockIterator<E> implements Iterator<E> {
		private QueryContext queryContext;
		private long[] recordBlock;
		private int blockID;
		private int blockStart;
		private int currentIndex;
		private int endIndex;
		private Object nextElement = null;

		/**
		 * Complete constructor.
		 *
		 * @param queryContext The query context to decorate.
		 * @param recordBlock The retrieved record block.
		 * @param startIndex The initial retrieve start index.
		 * @param endIndex The end index to never exceed.
		 */
		protected RecordBlockIterator(final QueryContext queryContext, final long[] recordBlock, int startIndex, int endIndex) {
			this.queryContext = queryContext;
			this.recordBlock = recordBlock;

			blockID = startIndex / blockSize;
			blockStart = blockID * blockSize;
			// Starts one before startIndex because getNextElement increments before reading.
			currentIndex = startIndex - 1;
			this.endIndex = endIndex;
		}

		/**
		 * Does this iterator have any more records?
		 *
		 * @return Boolean indicating whether the iterator has any more elements.
		 */
		public boolean hasNext() {
			// Not if we've retrieved all the records.
			if (currentIndex == endIndex)
				return false;

			// The element found here is buffered, so next() returns it without advancing the index
			// again.
			if (nextElement == null) {
				// Get the next element but persist it locally.
				nextElement = getNextElement();

				// If there is one, return true.
				if (nextElement == null)
					return false;
			}
			return true;
		}

		/**
		 * Return the next element.
		 *
		 * @return Object The next element in the iterator.
		 */
		@SuppressWarnings("unchecked")
		public E next() throws  NoSuchElementException {
			Object element = null;
			// Is there one buffered locally from a hasNext() call?
			if (nextElement != null) {
				element = nextElement;
				nextElement = null;
			} else {
				// If not, get it from the block.
				element = getNextElement();
				if (element == null)
					throw new NoSuchElementException();
			}

			return (E) element;
		}

		/**
		 * A wrapper method for getElement() so the correct proxy
		 * can be loaded for the current result page as necessary.
		 *
		 * This method updates the block and index details of the result set.
		 *
		 * @return Object The current element in the results page.
		 */
		private Object getNextElement() {
			Object element = null;

			// Get the next element in the block.
			while (currentIndex + 1 < endIndex && element == null) {
			  	// Get the next element in the block if it isn't the first element.
				currentIndex++;
				element = getElement(currentIndex);
			}
			return element;
		}

		/**
		 * Returns the element at the given index, loading the
		 * matching record block as necessary.
		 *
		 * @param index The index to retrieve.
		 * @return Object The element at the given index.
		 */
		private Object getElement(int index) {
			// Not if it's a negative index.
			if (index < 0)
				return null;

			// Load up the record block if the next index isn't in it.
			if (index < blockStart || index >= blockStart + blockSize) {
				if (logger.isDebugEnabled()) 
					logger.debug("Load up the appropriate block for index [" + index + "]");
				
				recordBlock = getRecordBlock(queryContext, index);
				blockID = index / blockSize;
				blockStart = blockID * blockSize;
			}

			// Get the next element from the block.
			Object element = null;
			// Position inside the block, valid because blockStart is a multiple of blockSize:
			// index 450 with a block size of 200 gives 50.
			int relativeIndex = index % blockSize;
			if (relativeIndex < recordBlock.length) {
				try {
				  element = recordBlock[relativeIndex];
				} catch (IncorrectResultSizeDataAccessException irsdae) {
					// ignore if more than a single row returned
				}
			}

			return element;
		}

		/**
		 * An unimplemented operation required as the interface is implemented.
		 */
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
