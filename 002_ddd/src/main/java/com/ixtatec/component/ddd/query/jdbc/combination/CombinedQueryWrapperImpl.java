/*
 * Runs combined queries through a JdbcTemplate, each given either as a ConditionalQuery with bound
 * parameters or as any object whose toString is the SQL. A paged read first runs the context's
 * count query, then passes the page window to the context through setOffset before asking it for
 * the query, so the query it builds includes that page. The rows and page figures come back in an
 * anonymous paged list.
 */
package com.ixtatec.component.ddd.query.jdbc.combination;

import com.ixtatec.component.ddd.pagination.PagedList;
import com.ixtatec.component.ddd.query.jdbc.ConditionalQuery;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 *	Implementation of {@link CombinedQueryWrapper}
 */
public class CombinedQueryWrapperImpl implements CombinedQueryWrapper {

	protected static final Log logger = LogFactory.getLog(CombinedQueryWrapperImpl.class);

	private final JdbcTemplate jdbcTemplate;

	public CombinedQueryWrapperImpl(JdbcTemplate jdbcTemplate) {
		if(jdbcTemplate == null){
			
			throw new IllegalArgumentException("jdbcTemplate must not be null");
		}
		this.jdbcTemplate = jdbcTemplate;
	}
	
	@Override
	public JdbcTemplate getJdbcTemplate(){
		return jdbcTemplate;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public List<Map<String, Object>> records(Object query){
		return query instanceof ConditionalQuery ?
				jdbcTemplate.queryForList(((ConditionalQuery) query).getQuerySql(), ((ConditionalQuery) query).getQueryParameters()) :
					jdbcTemplate.queryForList(query.toString());
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public PagedList<Map<String, Object>> records(final QueryContext queryContext, final int pageIndex, final int pageSize){
		int startIndex;
		// Page indexes start at 1; zero or a negative index reads the first page, e.g. page 3 of
		// size 10 starts at row 20.
		if(pageIndex <= 0) {
			startIndex = 0;
		}
		else {
			startIndex = (pageIndex - 1) * pageSize;
		}
		final int totalCount = getRecordCount(queryContext.getCountQuery());
		// The end is capped at the row count: 25 rows, start 20, size 10 gives end 25; a page past
		// the end gives an end below the start.
		int endIndex = Math.min(totalCount, pageSize + startIndex);
		queryContext.setOffset(startIndex, endIndex);
		if(logger.isDebugEnabled()){
			logger.debug("Query [" + queryContext.getQuery() + "] with startIndex [" + startIndex + "] and endIndex [" + endIndex + "], Record count [" + totalCount + "]");
		}
		final List<Map<String, Object>> items = records(queryContext.getQuery());
		return new PagedList<Map<String,Object>>(){
			@Override
			public List<Map<String, Object>> getItems() {
				return items;
			}

			@Override
			public int getTotalPageCount() {
				// Rounds up and never returns 0: 25 rows of 10 gives 2 plus 1 for the remainder,
				// so 3, and 0 rows gives 1 page.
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
				// Reports the same clamped index used for startIndex, so page 0 shows as page 1
				// with a previous index of 0.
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
		};
	}

	@Override
	public int getRecordCount(Object countQuery) {
		return countQuery instanceof ConditionalQuery ?
				jdbcTemplate.queryForInt(((ConditionalQuery) countQuery).getQuerySql(), ((ConditionalQuery) countQuery).getQueryParameters()):
					jdbcTemplate.queryForInt(countQuery.toString());
	}

}
