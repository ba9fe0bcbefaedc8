package com.ixtatec.component.ddd.query.jdbc;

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
    // The key joins the SQL and each non-null parameter with "+", e.g. "select x from t where a=?"
    // with (5, null) gives "select x from t where a=?+5"; null parameters are skipped, so they do
    // not change the key.
    StringBuilder sb = new StringBuilder(querySql);
    if(queryParameters != null){
      for(Object queryParameter : queryParameters){
        if(queryParameter != null){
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
