package com.ixtatec.component.ddd.query.jdbc;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        // Key is the SQL followed by "+" and, for each parameter, "null" or the length of its
        // toString, ":" and the text, so "a" with (1, null) gives "a+1:1+null" and (null, 1) gives
        // "a+null+1:1".
        final StringBuilder sb = new StringBuilder(querySql);
        if (this.queryParameters != null) {
            for (final Object queryParameter : this.queryParameters) {
                sb.append("+");
                if (queryParameter != null) {
                    sb.append(queryParameter.toString().length()).append(":");
                }
                sb.append(queryParameter);
            }
        }
        return sb.toString();
    }

    /**
     * Finds an SQL keyword as a whole word in any case, outside parentheses and quotes, so "FROM"
     * matches and neither "valid_from" nor the "from" of a subquery or a literal does.
     * @return the index of its first such occurrence, or -1
     */
    public static int indexOfKeyword(final String sql, final String keyword) {
        final Matcher matcher = Pattern.compile("(?i)\\b" + keyword + "\\b").matcher(sql);
        int depth = 0;
        boolean quoted = false;
        int index = 0;
        while (matcher.find()) {
            for (; index < matcher.start(); index++) {
                final char c = sql.charAt(index);
                quoted ^= c == '\'';
                depth += quoted ? 0 : c == '(' ? 1 : c == ')' ? -1 : 0;
            }
            if (depth == 0 && !quoted) {
                return matcher.start();
            }
        }
        return -1;
    }

    /**
     * Finds the ORDER BY clause of the SQL itself, which a count leaves out.
     * @return its index, or the length of the SQL when there is none
     */
    public static int indexOfOrderBy(final String sql) {
        final int index = indexOfKeyword(sql, "order\\s+by");
        return index != -1 ? index : sql.length();
    }

    @Override
    public String toString() {
        return getSqlKey();
    }
}
