/*
 * Runs arbitrary SELECT statements through the JdbcTemplate, binding parameters when the query
 * object is a ConditionalQuery and otherwise executing its toString as plain SQL. The paged
 * records method runs the context's count query first, uses that total to clamp the page, tells
 * the context its offset and only then runs the query. The returned page reads from the numbers
 * captured in that single call.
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
 * Executes combined queries through a {@link JdbcTemplate}.
 */
public class CombinedQueryWrapperImpl implements CombinedQueryWrapper {

    protected static final Log logger = LogFactory.getLog(CombinedQueryWrapperImpl.class);

    private final JdbcTemplate jdbcTemplate;

    public CombinedQueryWrapperImpl(final JdbcTemplate jdbcTemplate) {
        if (jdbcTemplate == null) {
            // Checked here because every method dereferences the template.
            throw new IllegalArgumentException("jdbcTemplate must not be null");
        }
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public JdbcTemplate getJdbcTemplate() {
        return jdbcTemplate;
    }

    @Override
    public List<Map<String, Object>> records(final Object query) {
        // Any non-ConditionalQuery object, such as the String from StatementQueryContext, is run
        // unbound; a null query throws on toString.
        return query instanceof ConditionalQuery ? jdbcTemplate.queryForList(((ConditionalQuery) query).getQuerySql(),
            ((ConditionalQuery) query).getQueryParameters()) : jdbcTemplate.queryForList(query.toString());
    }

    @Override
    public PagedList<Map<String, Object>> records(final QueryContext queryContext, final int pageIndex,
                                                  final int pageSize) {
        final int startIndex;
        // Page indexes start at 1; zero or negative means the first page. For pageIndex 3 and
        // pageSize 10, startIndex is 20.
        if (pageIndex <= 0) {
            startIndex = 0;
        } else {
            startIndex = (pageIndex - 1) * pageSize;
        }
        // The count must run before setOffset: the end index depends on it. With 25 rows, endIndex
        // is min(25, 30) = 25, a limit of 5.
        final int totalCount = getRecordCount(queryContext.getCountQuery());
        final int endIndex = Math.min(totalCount, pageSize + startIndex);
        // Must precede getQuery, since the contexts append limit and offset only after this call;
        // beyond the last page the contexts limit to 0 rows.
        queryContext.setOffset(startIndex, endIndex);
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("Query [").append(queryContext.getQuery()).append(
                "] with startIndex [").append(startIndex).append("] and endIndex [").append(endIndex).append(
                "], Record count [").append(totalCount).append("]").toString());
        }
        final List<Map<String, Object>> items = records(queryContext.getQuery());
        
        return new PagedList<Map<String, Object>>() {

            @Override
            public List<Map<String, Object>> getItems() {
                return items;
            }

            @Override
            public int getTotalPageCount() {
                // pageSize must be positive, as it is divided by here. For 25 rows of 10 this
                // gives 2, then 3 for the remainder; 0 rows still reports 1 page.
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
                // Zero or negative is reported as the first page, which was fetched.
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
                // Gives 0 when the current page is the first; there is no lower bound check.
                return Math.max(pageIndex, 1) - 1;
            }
        };
    }

    @Override
    public int getRecordCount(final Object countQuery) {
        // Same dispatch as records: parameters are bound only for a ConditionalQuery, and the
        // count query must return a single integer.
        return countQuery instanceof ConditionalQuery ? jdbcTemplate.queryForInt(
            ((ConditionalQuery) countQuery).getQuerySql(), ((ConditionalQuery) countQuery).getQueryParameters())
            : jdbcTemplate.queryForInt(countQuery.toString());
    }
}
