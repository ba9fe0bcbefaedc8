/*
 * Runs row-level JDBC operations and paged listings through a JdbcTemplate and caches three kinds
 * of data: blocks of record ids keyed by query text and block number, record counts keyed by
 * count-query text, and loaded rows keyed by id. A listing first fetches the id block that holds
 * its start index, then the total count. A RecordBlockIterator then walks the ids, loads each row
 * through load, and switches blocks when it crosses a block boundary. A query is either a
 * ConditionalQuery, run with its parameters, or any other object whose toString is the SQL, with
 * "<id>" replaced by the record id.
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

public class MappingQueryWrapperImpl
  implements MappingQueryWrapper
{
  protected static final Log logger = LogFactory.getLog(MappingQueryWrapperImpl.class);
  protected Cache recordListCache;
  protected Cache recordCountCache;
  protected Cache recordCache;
  /**
   * Fixed at construction: the factory's value, or 200 if that value is zero or below. Every block
   * number and offset below divides by it.
   */
  private final int blockSize;
  private final JdbcTemplate jdbcTemplate;

  public MappingQueryWrapperImpl(JdbcTemplate jdbcTemplate, MappingQueryWrapper.QueryCacheFactory queryCacheFactory)
  {
    if (jdbcTemplate == null) {
      throw new IllegalArgumentException("jdbcTemplate must not be null");
    }
    if (queryCacheFactory == null) {
      throw new IllegalArgumentException("queryCacheFactory must not be null");
    }
    this.jdbcTemplate = jdbcTemplate;
    if (queryCacheFactory.getBlockSize() <= 0)
      this.blockSize = QueryCacheFactory.DEFAULT_BLOCK_SIZE;
    else {
      this.blockSize = queryCacheFactory.getBlockSize();
    }
    // The caches are obtained once here and kept for the wrapper's life, so the factory is not
    // consulted again.
    this.recordListCache = queryCacheFactory.createRecordListCache();
    this.recordCountCache = queryCacheFactory.createRecordCountCache();
    this.recordCache = queryCacheFactory.createRecordCache();
  }

  public Cache getRecordListCache()
  {
    return this.recordListCache;
  }

  public Cache getRecordCountCache()
  {
    return this.recordCountCache;
  }

  public Cache getRecordCache()
  {
    return this.recordCache;
  }

  public JdbcTemplate getJdbcTemplate()
  {
    return this.jdbcTemplate;
  }

  public int getBlockSize()
  {
    return this.blockSize;
  }

  public void save(Object saveQuery)
  {
    // A ConditionalQuery goes through update with its parameters; any other object is executed as
    // plain SQL text with no parameters.
    if ((saveQuery instanceof ConditionalQuery))
      this.jdbcTemplate.update(((ConditionalQuery)saveQuery).getQuerySql(), ((ConditionalQuery)saveQuery).getQueryParameters());
    else
      this.jdbcTemplate.execute(saveQuery.toString());
    // A new row can shift every cached id block and count, so both are cleared; the row cache is
    // keyed by id and has nothing stale to drop.
    this.recordListCache.clear();
    this.recordCountCache.clear();
  }

  public int update(long recordID, Object updateQuery)
  {
    int count;
    if ((updateQuery instanceof ConditionalQuery)) {
      // Each "<id>" in the SQL becomes the decimal id: with id 42, "update t set x=? where
      // id=<id>" runs as "update t set x=? where id=42".
      count = this.jdbcTemplate.update(((ConditionalQuery)updateQuery).getQuerySql()
        .replaceAll("<id>", Long.toString(recordID)), ((ConditionalQuery)updateQuery).getQueryParameters());
    }
    else count = this.jdbcTemplate.update(updateQuery.toString().replaceAll("<id>", 
        Long.toString(recordID)));
    // Only the row cache is touched here; cached id blocks and counts stay as they are. The old
    // value is read only for the debug message.
    Cache.ValueWrapper valueWrapper = this.recordCache.get(Long.valueOf(recordID));
    Object record = valueWrapper != null ? valueWrapper.get() : null;
    this.recordCache.evict(Long.valueOf(recordID));
    if (logger.isDebugEnabled()) {
      logger.debug(new StringBuilder().append("Record [").append(recordID).append(", ").append(record)
        .append("] has been removed from recordCache").toString());
    }
    return count;
  }

  public Map<String, Object> load(long recordID, Object loadQuery)
  {
    // A cache hit returns the stored map itself without querying. A miss goes through queryForMap,
    // which throws IncorrectResultSizeDataAccessException unless exactly one row comes back; the
    // iterator relies on that to skip rows deleted since their ids were cached.
    Cache.ValueWrapper valueWrapper = this.recordCache.get(Long.valueOf(recordID));
    Map map = (Map) (valueWrapper != null ? valueWrapper.get() : null);
    if (map != null) {
      return map;
    }
    if ((loadQuery instanceof ConditionalQuery)) {
      map = this.jdbcTemplate.queryForMap(((ConditionalQuery)loadQuery).getQuerySql()
        .replaceAll("<id>", Long.toString(recordID)), ((ConditionalQuery)loadQuery).getQueryParameters());
    }
    else map = this.jdbcTemplate.queryForMap(loadQuery.toString().replaceAll("<id>", 
        Long.toString(recordID)));
    this.recordCache.put(Long.valueOf(recordID), map);
    if (logger.isDebugEnabled()) {
      logger.debug(new StringBuilder().append("Cached record [").append(recordID).append(", ").append(map).append("]")
        .toString());
    }
    return map;
  }

  public void delete(long recordID, Object deleteQuery)
  {
    if ((deleteQuery instanceof ConditionalQuery))
      this.jdbcTemplate.update(((ConditionalQuery)deleteQuery).getQuerySql()
        .replaceAll("<id>", Long.toString(recordID)), ((ConditionalQuery)deleteQuery).getQueryParameters());
    else
      this.jdbcTemplate.execute(deleteQuery.toString().replaceAll("<id>", Long.toString(recordID)));
    // Removing a row shifts later positions and lowers counts, so the list and count caches are
    // cleared as well as the row entry.
    this.recordListCache.clear();
    this.recordCountCache.clear();
    Cache.ValueWrapper valueWrapper = this.recordCache.get(Long.valueOf(recordID));
    Object map = valueWrapper != null ? valueWrapper.get() : null;
    this.recordCache.evict(Long.valueOf(recordID));
    if (logger.isDebugEnabled())
      logger.debug(new StringBuilder().append("Record [").append(recordID).append(", ").append(map)
        .append("] has been removed from recordCache").toString());
  }

  public Iterator<Map<String, Object>> records(MappingQueryWrapper.QueryContext queryContext)
  {
    // A full iteration always starts at block 0 and runs up to the total count, loading further
    // blocks only as the iterator reaches them.
    long[] recordBlock = getRecordBlock(queryContext, 0);

    int totalCount = getRecordCount(queryContext.getCountQuery());
    if (logger.isDebugEnabled()) {
      logger.debug(new StringBuilder().append("Query [").append(queryContext.getQuery()).append("], Records count [")
        .append(totalCount).append("]").toString());
    }
    return new RecordBlockIterator(queryContext, recordBlock, 0, totalCount);
  }

  public PagedList<Map<String, Object>> records(MappingQueryWrapper.QueryContext queryContext, int pageIndex, int pageSize)
  {
    // Page numbers are 1-based, and zero or negative means the first page. For pageIndex 3 and
    // pageSize 20, startIndex is 40; with 45 rows in total, endIndex is min(45, 60) = 45, so
    // indexes 40 to 44 are read.
    int startIndex = 0;
    if (pageIndex <= 0)
      startIndex = 0;
    else
      startIndex = (pageIndex - 1) * pageSize;
    long[] recordBlock = getRecordBlock(queryContext, startIndex);

    int totalCount = getRecordCount(queryContext.getCountQuery());
    int endIndex = Math.min(totalCount, pageSize + startIndex);
    if (logger.isDebugEnabled()) {
      logger.debug(new StringBuilder().append("Query [").append(queryContext.getQuery()).append("] with startIndex [")
        .append(startIndex).append("] and endIndex [").append(endIndex).append("], Block length [")
        .append(recordBlock.length).append("], Record count [").append(totalCount).append("]").toString());
    }
    // The page's rows are loaded here, before the PagedList is returned, so later cache changes do
    // not alter an already returned page.
    final List items = new ArrayList(pageSize);
    Iterator itor = new RecordBlockIterator(queryContext, recordBlock, startIndex, endIndex);
    while (itor.hasNext()) {
      items.add(itor.next());
    }
    return new PagedList() {
      public List<Map<String, Object>> getItems() {
        return items;
      }

      // Rounds up and never returns fewer than 1: 45 rows at 20 per page gives 2 with remainder 5,
      // so 3; zero rows gives 1.
      public int getTotalPageCount() {
        int totalPage = totalCount / pageSize;
        if ((totalCount % pageSize > 0) || (totalPage == 0)) {
          totalPage++;
        }
        return totalPage;
      }

      public int getTotalItemCount() {
        return totalCount;
      }

      // Reported with the same clamp as startIndex, so a pageIndex of 0 reads as page 1 and its
      // previous index is 0.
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
    };
  }

  public int getRecordCount(Object countQuery)
  {
    // Counts are cached under the count query's string form, so two count queries with the same
    // string share one entry.
    Cache.ValueWrapper valueWrapper = this.recordCountCache.get(countQuery.toString());

    if (valueWrapper != null) {
      return ((Integer)valueWrapper.get()).intValue();
    }
    int recordCount = (countQuery instanceof ConditionalQuery) ? 
      this.jdbcTemplate.queryForInt(((ConditionalQuery)countQuery).getQuerySql(), 
      ((ConditionalQuery)countQuery).getQueryParameters()) : this.jdbcTemplate.queryForInt(countQuery.toString());
    this.recordCountCache.put(countQuery.toString(), Integer.valueOf(recordCount));
    if (logger.isDebugEnabled()) {
      logger.debug(new StringBuilder().append("Cached record count [").append(countQuery).append(", ").append(recordCount)
        .append("]").toString());
    }
    return recordCount;
  }

  /**
   * The only method that clears the row cache as a whole.
   */
  public void reset()
  {
    this.recordListCache.clear();
    this.recordCountCache.clear();
    this.recordCache.clear();
  }

  /**
   * Returns the ids of the block that holds startIndex, from the cache or by running the id-block
   * query. With block size 200 and startIndex 450, blockID is 2, blockStart is 400 and the key is
   * the query text followed by "#2".
   */
  protected long[] getRecordBlock(MappingQueryWrapper.QueryContext queryContext, int startIndex)
  {
    final int blockID = startIndex / this.blockSize;
    final int blockStart = blockID * this.blockSize;

    // The key is the query text, "#" and the block number, so a query ending in a digit keeps its
    // own key.
    String key = new StringBuilder().append(queryContext.getQuery().toString()).append("#").append(blockID).toString();

    Cache.ValueWrapper valueWrapper = this.recordListCache.get(key);
    if (valueWrapper != null) {
      long[] records = (long[])valueWrapper.get();
      // A last block can be short: if block 2 holds 30 ids (400 to 429), startIndex 450 gets
      // EMPTY_BLOCK instead of ids from a different position.
      if (startIndex >= blockStart + records.length) {
        return MappingQueryWrapper.QueryCacheFactory.EMPTY_BLOCK;
      }
      return records;
    }

    final LongList recordsList = new LongList(this.blockSize);
    final Object idBlockQuery = queryContext.getIdBlockQuery();
    if ((idBlockQuery instanceof ConditionalQuery)) {
      final ConditionalQuery query = (ConditionalQuery)idBlockQuery;
      this.jdbcTemplate.execute(new PreparedStatementCreator()
      {
        public PreparedStatement createPreparedStatement(Connection con)
          throws SQLException
        {
          // The skip loop below reads forward only.
          return con.prepareStatement(query.getQuerySql(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        }
      }, new PreparedStatementCallback()
      {
        public Object doInPreparedStatement(PreparedStatement ps)
          throws SQLException, DataAccessException
        {
          // Caps the result at the end of the wanted block, 200 * (2 + 1) = 600 rows for block 2,
          // so the driver does not return rows beyond it.
          ps.setMaxRows(MappingQueryWrapperImpl.this.blockSize * (blockID + 1));
          Object[] args = query.getQueryParameters();
          if (args != null) {
            for (int i = 0; i < args.length; i++) {
              // The SQL type is left for the driver to infer.
              StatementCreatorUtils.setParameterValue(ps, i + 1, SqlTypeValue.TYPE_UNKNOWN, null, args[i]);
            }

          }

          ResultSet rs = ps.executeQuery();
          rs.setFetchSize(MappingQueryWrapperImpl.this.blockSize);
          // Rows before the block are stepped over without checking the result; if the query has
          // fewer rows, the read loop below adds nothing and the block is empty.
          for (int i = 0; i < blockStart; i++) {
            rs.next();
          }
          int count = 0;
          // rs.next() is tested first, so the loop ends at the last row; the counter stops it
          // after blockSize ids. Each id is read from the first column as a long.
          while ((rs.next()) && (count++ < MappingQueryWrapperImpl.this.blockSize)) {
            recordsList.add(rs.getLong(1));
          }
          return null;
        }
      });
    } else {
      // Without a ConditionalQuery, the same skip-and-read runs on a plain Statement, using the
      // query's string form as the SQL.
      this.jdbcTemplate.execute(new StatementCallback()
      {
        public Object doInStatement(Statement stmt)
          throws SQLException, DataAccessException
        {
          stmt.setMaxRows(MappingQueryWrapperImpl.this.blockSize * (blockID + 1));
          ResultSet rs = stmt.executeQuery(idBlockQuery.toString());
          rs.setFetchSize(MappingQueryWrapperImpl.this.blockSize);
          for (int i = 0; i < blockStart; i++) {
            rs.next();
          }
          int count = 0;
          while ((rs.next()) && (count++ < MappingQueryWrapperImpl.this.blockSize))
          {
            recordsList.add(rs.getLong(1));
          }

          return null;
        }
      });
    }

    long[] records = recordsList.toArray();
    // The block is cached even when it is empty, so repeat requests for that key skip the database
    // until save, delete or reset clears the cache.
    this.recordListCache.put(key, records);
    if (logger.isDebugEnabled()) {
      logger.debug(new StringBuilder().append("Cached record block [").append(key).append(", ")
        .append(Arrays.toString(records)).append("]").toString());
    }
    if (startIndex >= blockStart + records.length) {
      return MappingQueryWrapper.QueryCacheFactory.EMPTY_BLOCK;
    }
    return records;
  }

  /**
   * Walks positions from startIndex up to endIndex, turning each position into a row through the
   * current id block and load. Positions whose id is missing or whose row cannot be loaded are
   * skipped, so it can yield fewer rows than endIndex minus startIndex.
   */
  private class RecordBlockIterator<E> implements Iterator<E> {
    private MappingQueryWrapper.QueryContext queryContext;
    private long[] recordBlock;
    private int blockID;
    private int blockStart;
    private int currentIndex;
    private int endIndex;
    /**
     * Holds a row fetched ahead by hasNext, so that next returns it instead of advancing again.
     */
    private Object nextElement = null;

    protected RecordBlockIterator(MappingQueryWrapper.QueryContext queryContext, long[] recordBlock, int startIndex, int endIndex)
    {
      this.queryContext = queryContext;
      this.recordBlock = recordBlock;
      this.blockID = (startIndex / MappingQueryWrapperImpl.this.blockSize);
      this.blockStart = (this.blockID * MappingQueryWrapperImpl.this.blockSize);
      // Starts one before startIndex because getNextElement increments before each read.
      this.currentIndex = (startIndex - 1);
      this.endIndex = endIndex;
    }

    public boolean hasNext()
    {
      if (this.currentIndex == this.endIndex) {
        return false;
      }
      if (this.nextElement == null) {
        this.nextElement = getNextElement();
        if (this.nextElement == null) {
          return false;
        }
      }
      return true;
    }

    public E next()
      throws NoSuchElementException
    {
      Object element = null;
      if (this.nextElement != null) {
        element = this.nextElement;
        this.nextElement = null;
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
      // Keeps advancing past positions that yield null until it finds a row or reaches endIndex.
      while ((this.currentIndex + 1 < this.endIndex) && (element == null)) {
        this.currentIndex += 1;

        element = getElement(this.currentIndex);
      }
      return element;
    }

    private Object getElement(int index) {
      if (index < 0) {
        return null;
      }
      // A position outside the current block's span of blockSize positions causes that position's
      // block to be fetched. Positions in the unfilled tail of a short block stay in range and get
      // no row.
      if ((index < this.blockStart) || (index >= this.blockStart + MappingQueryWrapperImpl.this.blockSize))
      {
        if (MappingQueryWrapperImpl.logger.isDebugEnabled()) {
          MappingQueryWrapperImpl.logger.debug(new StringBuilder()
            .append("Load up the appropriate block for index [").append(index).append("]").toString());
        }
        this.recordBlock = MappingQueryWrapperImpl.this.getRecordBlock(this.queryContext, index);
        this.blockID = (index / MappingQueryWrapperImpl.this.blockSize);
        this.blockStart = (this.blockID * MappingQueryWrapperImpl.this.blockSize);
      }
      Object element = null;
      // The offset within the block, for example 450 % 200 = 50; an offset at or past the block's
      // length yields no row.
      int relativeIndex = index % MappingQueryWrapperImpl.this.blockSize;
      if (relativeIndex < this.recordBlock.length)
        try {
          element = MappingQueryWrapperImpl.this.load(this.recordBlock[relativeIndex], this.queryContext.getLoadQuery());
        }
        catch (IncorrectResultSizeDataAccessException e)
        {
          // a record that can no longer be loaded is skipped
        }
      return element;
    }

    /**
     * Removal is not supported; the iterator only reads.
     */
    public void remove()
    {
      throw new UnsupportedOperationException();
    }
  }
}
