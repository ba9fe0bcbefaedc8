package com.ixtatec.component.ddd.query.jdbc.combination;

import com.ixtatec.component.ddd.query.jdbc.ConditionalQuery;

/**
 * A {@link CombinedQueryWrapper.QueryContext} whose
 * {@link CombinedQueryWrapper.QueryContext#getQuery()} and
 * {@link CombinedQueryWrapper.QueryContext#getCountQuery()} are plain SQL strings.
 */
public class StatementQueryContext implements CombinedQueryWrapper.QueryContext {

    protected String querySql;
    private String countSql;
    private int offset;
    private int limit = -1;

    public StatementQueryContext() {
    }

    public StatementQueryContext(final String querySql) {
        this.querySql = querySql;
    }

    public StatementQueryContext(final String querySql, final String countSql) {
        this.querySql = querySql;
        this.countSql = countSql;
    }

    public StatementQueryContext querySql(final String querySql) {
        this.querySql = querySql;
        return this;

    }

    public StatementQueryContext countSql(final String countSql) {
        this.countSql = countSql;
        return this;
    }

    @Override
    public String getQuery() {
        // The page is appended once setOffset has been called; both numbers are ints.
        if (limit < 0) {
            return querySql;
        }
        return new StringBuilder(querySql).append(" limit ").append(limit).append(" offset ").append(offset).toString();
    }

    @Override
    public String getCountQuery() {
        if (countSql == null) {
            // Count SQL is built from the first FROM keyword, in any case and outside parentheses,
            // up to the query's own ORDER BY: "select a from t" becomes "select count(1) from t".
            // With no FROM, substring(-1) throws. The result is stored, so later querySql changes
            // do not update it.
            final int index = ConditionalQuery.indexOfKeyword(querySql, "from");
            final String suffix = querySql.substring(index, ConditionalQuery.indexOfOrderBy(querySql));
            countSql = new StringBuilder("select count(1) ").append(suffix).toString();
        }
        return countSql;
    }

    @Override
    public void setOffset(final int startIndex, final int endIndex) {
        // A page past the end gives a negative difference; 0 rows keeps that page empty.
        this.offset = startIndex;
        this.limit = Math.max(0, endIndex - startIndex);
    }
}
