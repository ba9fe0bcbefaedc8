package com.ixtatec.component.ddd.query.jdbc.combination;

import com.ixtatec.component.ddd.query.jdbc.ConditionalQuery;

import java.util.Arrays;

/**
 * A {@link CombinedQueryWrapper.QueryContext} whose
 * {@link CombinedQueryWrapper.QueryContext#getQuery()} and
 * {@link CombinedQueryWrapper.QueryContext#getCountQuery()} are
 * {@link ConditionalQuery}s carrying the SQL and its parameters.
 */
public class PreparedStatementQueryContext implements CombinedQueryWrapper.QueryContext {

    protected String querySql;
    private String countSql;
    private ConditionalQuery countQuery;
    private Object[] queryParameters;
    private int offset;
    private int limit = -1;

    public PreparedStatementQueryContext() {
    }

    public PreparedStatementQueryContext(final String querySql, final Object... queryParameters) {
        this.querySql = querySql;
        this.queryParameters = queryParameters;
    }

    public PreparedStatementQueryContext(final String querySql, final String countSql,
                                         final Object... queryParameters) {
        this.querySql = querySql;
        this.countSql = countSql;
        this.queryParameters = queryParameters;
    }

    public PreparedStatementQueryContext querySql(final String querySql) {
        this.querySql = querySql;
        countQuery = null;
        return this;

    }

    public PreparedStatementQueryContext countSql(final String countSql) {
        this.countSql = countSql;
        // The cached count query is dropped so the new count SQL is used; the querySql and
        // queryParameters setters drop it too.
        countQuery = null;
        return this;
    }

    public PreparedStatementQueryContext queryParameters(final Object... queryParameters) {
        this.queryParameters = queryParameters;
        countQuery = null;
        return this;

    }

    @Override
    public ConditionalQuery getQuery() {
        // A new ConditionalQuery on each call, picking up the current SQL and parameters; once
        // setOffset has been called the page is bound after the query's own parameters.
        if (limit < 0) {
            return new ConditionalQuery(querySql, queryParameters);
        }
        final Object[] parameters = queryParameters != null ? queryParameters : ConditionalQuery.NULL_PARAMETERS;
        final Object[] pageParameters = Arrays.copyOf(parameters, parameters.length + 2);
        pageParameters[parameters.length] = limit;
        pageParameters[parameters.length + 1] = offset;
        return new ConditionalQuery(querySql + " limit ? offset ?", pageParameters);
    }

    @Override
    public ConditionalQuery getCountQuery() {
        if (countQuery == null) {
            String countSql = this.countSql;
            if (countSql == null) {
                // Derived count SQL, not kept: everything from the first FROM keyword, in any case
                // and outside parentheses, up to the query's own ORDER BY is kept, so
                // "select a from t where x=? order by a" becomes "select count(1) from t where x=? ".
                // With no FROM, indexOfKeyword returns -1 and substring throws.
                final int index = ConditionalQuery.indexOfKeyword(querySql, "from");
                final String suffix = querySql.substring(index, ConditionalQuery.indexOfOrderBy(querySql));
                countSql = new StringBuilder("select count(1) ").append(suffix).toString();
            }
            // The count query reuses the main query's parameters, so the derived text must keep
            // every placeholder.
            countQuery = new ConditionalQuery(countSql, queryParameters);
        }
        return countQuery;
    }

    @Override
    public void setOffset(final int startIndex, final int endIndex) {
        // A page past the end gives a negative difference; 0 rows keeps that page empty.
        this.offset = startIndex;
        this.limit = Math.max(0, endIndex - startIndex);
    }

}
