package com.ixtatec.component.ddd.query.jdbc.combination;

import com.ixtatec.component.ddd.pagination.PagedList;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Manage to execute an arbitrary {@code SELECT} SQL and return the
 * {@code RECORD}s.
 */
public interface CombinedQueryWrapper {

    /**
     * Get the jdbc template.
     * @return the jdbc template
     */
    JdbcTemplate getJdbcTemplate();

    /**
     * Execute the {@code QUERY} statistic SQL and return the counting result.
     * @param countQuery
     *            the {@code QUERY} statistic SQL
     * @return the counting number
     */
    int getRecordCount(Object countQuery);

    /**
     * Execute the {@code QUERY} SQL and return the {@code RECORD}s.
     * <p>
     * Each {@code RECORD} is represented by a {@link Map}.
     * @param query
     *            the {@code QUERY} SQL
     * @return the {@code RECORD}s
     */
    List<Map<String, Object>> records(Object query);

    /**
     * Execute the {@code QUERY} SQL and return the {@code RECORD}s within given
     * paging condition.
     * <p>
     * Each {@code RECORD} is represented by a {@link Map}.
     * @param queryContext
     *            the query context
     * @param pageIndex
     *            the page index, zero or negative means the first page
     * @param pageSize
     *            the page size
     * @return the paged {@code RECORD}s
     */
    PagedList<Map<String, Object>> records(QueryContext queryContext, int pageIndex, int pageSize);

    /**
     * Used to provide information of an arbitrary SQL query.
     */
    interface QueryContext {

        /**
         * Get the {@code QUERY} SQL or its representation
         * @return the {@code QUERY} SQL or its representation
         */
        Object getQuery();

        /**
         * Get the {@code QUERY} SQL for statistic
         * @return the {@code QUERY} SQL for statistic
         */
        Object getCountQuery();

        /**
         * Set the offset for query statement
         * @param startIndex
         *            the start index
         * @param endIndex
         *            the end index
         */
        void setOffset(int startIndex, int endIndex);
    }
}
