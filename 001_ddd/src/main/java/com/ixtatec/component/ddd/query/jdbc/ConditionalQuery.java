package com.ixtatec.component.ddd.query.jdbc;

/**
 * Represent a conditional {@code QUERY} with parameters.
 */
public class ConditionalQuery {
    
    /**
     * Shared empty array used whenever no parameters are given, so the parameter array is never
     * null after construction or setQueryParameters.
     */
    public static final Object[] NULL_PARAMETERS = new Object[0];

    private String querySql;
    private Object[]   queryParameters;

    public ConditionalQuery(final String querySql, final Object... queryParameters) {
        this.querySql = querySql;
        this.queryParameters = queryParameters != null ? queryParameters : NULL_PARAMETERS;
    }

    public Object[] getQueryParameters() {
        return queryParameters;
    }

    public void setQueryParameters(final Object[] queryParameters) {
        this.queryParameters = queryParameters != null ? queryParameters : NULL_PARAMETERS;
    }

    public String getQuerySql() {
        return querySql;
    }

    public void setSqlquery(final String querySql) {
        this.querySql = querySql;
    }

    /**
     * Calculate and get the SQL key to uniquely identify a statement.
     * @return key base on SQL and parameters
     */
    public String getSqlKey() {
        // Key is the SQL followed by "+" and each non-null parameter's toString; null parameters
        // are skipped, so "a" with (1, null) and (1) give the same key "a+1".
        final StringBuilder sb = new StringBuilder(querySql);
        if (this.queryParameters != null) {
            for (final Object queryParameter : this.queryParameters) {
                if (queryParameter != null) {
                    sb.append("+");
                    sb.append(queryParameter.toString());
                }
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return getSqlKey();
    }
}
