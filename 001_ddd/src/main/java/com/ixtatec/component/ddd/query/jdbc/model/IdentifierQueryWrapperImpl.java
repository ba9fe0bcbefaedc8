/*
 * Pages through the ids a query selects without loading them all. getRecordBlock runs the id-only
 * query, skips to the block holding a start index and reads at most blockSize ids as longs,
 * caching the array under the query text and block number; getRecordCount caches counts by the
 * count query's text. Both identifiers methods fetch the first needed block and the count, then
 * walk an inner RecordBlockIterator that loads further blocks on demand as it crosses block
 * boundaries. reset clears both caches.
 */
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

public class IdentifierQueryWrapperImpl implements IdentifierQueryWrapper{

	protected static final Log logger = LogFactory.getLog(IdentifierQueryWrapperImpl.class);
	
	protected Cache recordListCache;
	protected Cache recordCountCache;
	private final int blockSize;
	private final JdbcTemplate jdbcTemplate;

	public IdentifierQueryWrapperImpl(JdbcTemplate jdbcTemplate,QueryCacheFactory queryCacheFactory) {
		if(jdbcTemplate == null){
			throw new IllegalArgumentException("jdbcTemplate must not be null");
		}
		if(queryCacheFactory == null){
			throw new IllegalArgumentException("queryCacheFactory must not be null");
		}
		this.jdbcTemplate = jdbcTemplate;
		
		// Any block size of zero or less becomes DEFAULT_BLOCK_SIZE, so the divisions by blockSize
		// below never see zero.
		if(queryCacheFactory.getBlockSize() <=0){
			this.blockSize = QueryCacheFactory.DEFAULT_BLOCK_SIZE; 
		}else{
			this.blockSize = queryCacheFactory.getBlockSize();
		}
		this.recordListCache = queryCacheFactory.createRecordListCache();

		this.recordCountCache = queryCacheFactory.createRecordCountCache();
	}

	public Cache getRecordListCache() {
		return this.recordListCache;
	}
	
	public Cache getRecordCountCache() {
		return this.recordCountCache;
	}

	public JdbcTemplate getJdbcTemplate() {
		return this.jdbcTemplate;
	}

	public int getBlockSize() {
		return this.blockSize;
	}
	
	public Iterator<Object> identifiers(final QueryContext queryContext) {
		// Iterates the whole result from index 0 up to the cached count; ids past that count are
		// not read even if the query now returns more.
		long[] recordBlock = getRecordBlock(queryContext,0);
		int totalCount = getRecordCount(queryContext.getCountQuery());
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("Query [").
					append(queryContext.getQuery()).append("], Records count [").
					append(totalCount).append("]").toString());
		}
		return new RecordBlockIterator<Object>(queryContext,recordBlock, 0,totalCount);
	}

	public MutablePagedList<Object> identifiers(final QueryContext queryContext,final int pageIndex, final int pageSize) {
		// Pages are 1-based and any index of zero or less means the first page; e.g. page 3 of
		// size 20 starts at index 40 and, with 45 records, ends at 45, giving 5 ids.
		final int startIndex = (pageIndex <= 0) ? 0 : (pageIndex - 1) * pageSize;
		long[] recordBlock = getRecordBlock(queryContext,startIndex);
		final int totalCount = getRecordCount(queryContext.getCountQuery());
		int endIndex = Math.min(totalCount, pageSize + startIndex);

		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("Query [").
					append(queryContext.getQuery()).append("] with startIndex [").append(startIndex).
					append("] and endIndex [").append(endIndex).append("], Block length [").
					append(recordBlock.length).append("], Record count [").
					append(totalCount).append("]").toString());
		}
		final List<Object> identifiers = new ArrayList<Object>(pageSize);
		// The ids are copied into a list here, so the returned page does not touch the caches or
		// the database again.
		Iterator<Object> itor = new RecordBlockIterator<Object>(queryContext,recordBlock, startIndex, endIndex);
		while (itor.hasNext()) {
			identifiers.add(itor.next());
		} 
		return new MutablePagedList<Object>() {
			List<Object> items;
			public List<Object> getItems() {
				// A list given through setItems replaces the ids for callers, while the counts
				// stay those of the id query.
				return items != null ? items : identifiers;
			}
			public int getTotalPageCount() {
				// 45 records at 20 per page give 2 full pages plus 1 for the remainder, 3 in all;
				// 0 records still count as one page.
				int totalPage= totalCount/pageSize;
				if ((totalCount % pageSize) > 0
						|| totalPage == 0) {
					totalPage = totalPage + 1;
				}
				return totalPage;
			}
			public int getTotalItemCount() {
				return totalCount;
			}
			public int getCurrentPageIndex() {
				return Math.max(pageIndex, 1);
			}
			public int getPageSize() {
				return pageSize;
			}
			public int getNextPageIndex() {
				return Math.max(pageIndex, 1) + 1;
			}
			public int getPreviousPageIndex() {
				return Math.max(pageIndex, 1) - 1;
			}
			public void setItems(List<Object> items) {
				this.items = items;
			}	  
		};
	}

	public int getRecordCount(Object countQuery) {
		// The key is the count query's toString, so two counts share an entry only when that text
		// matches; a cached count is returned without running any SQL.
		Cache.ValueWrapper  valueWrapper = this.recordCountCache.get(countQuery.toString());
		if (valueWrapper != null) {
			
			return ((Integer) valueWrapper.get()).intValue();
		}
		else {
			// A ConditionalQuery runs as a prepared statement with its parameters bound; any other
			// object runs as plain SQL text.
			int recordCount = countQuery instanceof ConditionalQuery? 
					this.jdbcTemplate.queryForInt(((ConditionalQuery)countQuery).getQuerySql(),((ConditionalQuery)countQuery).getQueryParameters()): 
					this.jdbcTemplate.queryForInt(countQuery.toString());

			this.recordCountCache.put(countQuery.toString(), Integer.valueOf(recordCount));
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("Cached record count [").
						append(countQuery).append(", ").append(recordCount).
						append("]").toString());
			}
			return recordCount;
		}
	}

	public void reset() {
		this.recordListCache.clear();
		this.recordCountCache.clear();
	}

	protected long[] getRecordBlock(final QueryContext queryContext,final int startIndex) {
		// E.g. start index 450 with blocks of 200 is block 2, which begins at row 400.
		final int blockID = startIndex/this.blockSize;
		final int blockStart = blockID * this.blockSize;
		// The key is the query text, "#" and the block number, so a query ending in a digit keeps
		// its own key.
		String key = new StringBuilder(queryContext.getQuery().toString()).append("#").append(blockID).toString();
		Cache.ValueWrapper  valueWrapper = this.recordListCache.get(key);

		if (valueWrapper != null) {
			long[] records = (long[]) valueWrapper.get();

			// A block shorter than blockSize means the result ran out; a start past its end gets
			// the shared empty array rather than ids from earlier rows.
			if (startIndex >= blockStart + records.length) {
				return QueryCacheFactory.EMPTY_BLOCK;
			}
			else {
				return records;
			}
		}
		else {
			// Cache miss: run the id query, skip the rows before the block and keep at most
			// blockSize ids from the first column, read as longs.
			final LongList recordsList = new LongList(this.blockSize);
			final Object idBlockQuery = queryContext.getIdBlockQuery();
			if(idBlockQuery instanceof ConditionalQuery){
				final ConditionalQuery query = (ConditionalQuery) idBlockQuery;
				this.jdbcTemplate.execute(new PreparedStatementCreator(){
					public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
						return con.prepareStatement(query.getQuerySql(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
					}
				}, new PreparedStatementCallback<Object>() {
					public Object doInPreparedStatement(PreparedStatement ps)throws SQLException, DataAccessException {
						// Max rows caps the fetch at the end of this block, e.g. 600 rows for
						// block 2, so the driver need not return rows beyond it.
						ps.setMaxRows(blockSize * (blockID + 1));
						Object[] args = query.getQueryParameters();
						if(args != null){
							for (int i = 0; i < args.length; i++) {
								// TYPE_UNKNOWN lets Spring work out the SQL type from each
								// argument's value.
								StatementCreatorUtils.setParameterValue(ps, i +1, SqlTypeValue.TYPE_UNKNOWN, null, args[i]);
							}
						}
						ResultSet rs = ps.executeQuery();
						rs.setFetchSize(blockSize);

						// Rows before the block are stepped over one by one, so deeper blocks step
						// over more rows each time they are fetched.
						for (int i = 0; i < blockStart; i++)
							rs.next();

						for (int count = 0; (rs.next()) && (count < blockSize); count++){
							recordsList.add(rs.getLong(1));
						}
						return null;
					}
				});
			}else{
				jdbcTemplate.execute(new StatementCallback<Object>() {
					public Object doInStatement(Statement stmt)throws SQLException, DataAccessException {
						stmt.setMaxRows(blockSize * (blockID + 1));
						ResultSet rs = stmt.executeQuery(idBlockQuery.toString());
						rs.setFetchSize(blockSize);
						
						for (int i = 0; i < blockStart; i++) {
							rs.next();
						}
						
						for (int count = 0; (rs.next()) && (count < blockSize); count++) {
							recordsList.add(rs.getLong(1));
						}
						return null;
					}
				}
				);
			}
			long[] records = recordsList.toArray();
			// The block is cached even when short or empty, so a later request for it runs no SQL
			// until the cache drops it or reset is called.
			this.recordListCache.put(key, records);
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("Cached record block [").
						append(key).append(", ").
						append(Arrays.toString(records)).append("]").toString());
			}
			if (startIndex >= blockStart + records.length) {
				return QueryCacheFactory.EMPTY_BLOCK;
			}
			else
				return records;
		}
	}
	
	/**
	 * Walks indexes from a start up to, but not including, an end, turning each into an id through
	 * the current block and swapping blocks through getRecordBlock when an index leaves it.
	 * hasNext looks one element ahead and keeps it in nextElement, so next returns it without
	 * reading again.
	 */
	private class RecordBlockIterator<E> implements Iterator<E> {
		private QueryContext queryContext;
		private long[] recordBlock;
		private int blockID;
		private int blockStart;
		private int currentIndex;
		private int endIndex;
		private Object nextElement = null;
		
		protected RecordBlockIterator(QueryContext queryContext,long[] recordBlock, int startIndex,int endIndex) {
			this.queryContext = queryContext;
			this.recordBlock = recordBlock;
			this.blockID = (startIndex / blockSize);
			this.blockStart = (this.blockID * IdentifierQueryWrapperImpl.this.blockSize);
			// Starts one before the first index because getNextElement increments before reading.
			this.currentIndex = (startIndex - 1);
			this.endIndex = endIndex;
		}
		
		public boolean hasNext() {
			if (this.currentIndex == this.endIndex) {
				return false;
			} else if (this.nextElement == null) {
				this.nextElement = getNextElement();
				if (this.nextElement == null) {
					return false;
				}
			}
			return true;
		}
		
		public E next() throws NoSuchElementException {
			Object element = null;
			if (this.nextElement != null) {
				element = this.nextElement;
				this.nextElement = null;
			} else {
				element = getNextElement();
				if (element == null) {
					throw new NoSuchElementException();
				}
			}
			return (E)element;
		}
		
		private Object getNextElement() {
			Object element = null;
			// Indexes with no id in their block are skipped; the loop stops at endIndex or at the
			// first id found.
			while ((this.currentIndex + 1 < this.endIndex) && (element == null)) {
				this.currentIndex += 1;
				element = getElement(this.currentIndex);
			}
			return element;
		}
		
		private Object getElement(int index) {
			Object element = null;
			if (index < 0) {
				return null;
			}
			// An index outside the window of blockSize rows from blockStart loads the block
			// holding it, e.g. index 200 with blocks of 200 loads block 1 starting at 200.
			if ((index < this.blockStart) || (index >= this.blockStart + IdentifierQueryWrapperImpl.this.blockSize)) {
				if (IdentifierQueryWrapperImpl.logger.isDebugEnabled()) {
					logger.debug(new StringBuilder("Load up the appropriate block for index [").
							append(index).append("]").toString());
				}
				this.recordBlock = IdentifierQueryWrapperImpl.this.getRecordBlock(this.queryContext,index);
				this.blockID = (index / IdentifierQueryWrapperImpl.this.blockSize);
				this.blockStart = (this.blockID * IdentifierQueryWrapperImpl.this.blockSize);
			}
			// The position inside the block; in a short block, indexes past its length yield null.
			int relativeIndex = index % IdentifierQueryWrapperImpl.this.blockSize;
			if (relativeIndex < this.recordBlock.length) {
				try {
					element = Long.valueOf(this.recordBlock[relativeIndex]);
				}
				catch (IncorrectResultSizeDataAccessException ex) {
				}
			}
			return element;
		}
		
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

}
