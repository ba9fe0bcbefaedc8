package com.ixtatec.component.ddd.query.jdbc;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@link ConditionalQuery} provides a query string and parameters that should be passed
 * to {@link org.springframework.jdbc.core.JdbcTemplate#queryForList(String, Object...)}
 */
public class ConditionalQuery {
  /**
   * Shared empty array that stands in for null parameters, so callers can pass the array straight
   * to the template without a null check.
   */
  public static final Object[] NULL_PARAMETERS = new Object[0];

  private String querySql;
  private Object[] queryParameters;

  /**
   * Instantiates a new {@link ConditionalQuery}.
   * @param querySql the query sql.
   * @param queryParameters query parameters.
   */
  public ConditionalQuery(String querySql, Object... queryParameters) {
    this.querySql = querySql;
    // A null varargs array becomes the shared empty array, so getQueryParameters never returns
    // null after construction.
    this.queryParameters = queryParameters != null ? queryParameters : NULL_PARAMETERS;
  }

  /**
   * Gets the query parameters.
   * @return query parameters.
   */
  public Object[] getQueryParameters() {
    return queryParameters;
  }

  /**
   * Sets the query parameters.
   * @param queryParameters queryParameters.
   */
  public void setQueryParameters(Object[] queryParameters) {
    this.queryParameters = queryParameters != null ? queryParameters : NULL_PARAMETERS;
  }

  /**
   * Gets the query sql.
   * @return query sql.
   */
  public String getQuerySql() {
    return querySql;
  }

  /**
   * Sets the query sql.
   * @param querySql query sql.
   */
  public void setSqlquery(String querySql) {
    this.querySql = querySql;
  }

  /**
   * Gets the sql key.
   * @return sql key
   */
  public String getSqlKey() {
    // The key joins the SQL and each parameter with "+", a parameter written as "null" or as the
    // length of its text, ":" and the text, e.g. "select x from t where a=?" with (5, null) gives
    // "select x from t where a=?+1:5+null", so neither nulls nor "+" in a value make keys collide.
    StringBuilder sb = new StringBuilder(querySql);
    if(queryParameters != null){
      for(Object queryParameter : queryParameters){
        sb.append("+");
        if(queryParameter != null){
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
  public static int indexOfKeyword(String sql, String keyword) {
    Matcher matcher = Pattern.compile("(?i)\\b" + keyword + "\\b").matcher(sql);
    int depth = 0;
    boolean quoted = false;
    int index = 0;
    while (matcher.find()) {
      for (; index < matcher.start(); index++) {
        char c = sql.charAt(index);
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
  public static int indexOfOrderBy(String sql) {
    int index = indexOfKeyword(sql, "order\\s+by");
    return index != -1 ? index : sql.length();
  }

  @Override
  public String toString() {
    return getSqlKey();
  }
}
