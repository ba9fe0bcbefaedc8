package com.ixtatec.component.ddd.query.jdbc.combination;

import com.ixtatec.component.ddd.query.jdbc.ConditionalQuery;

import java.util.Arrays;

/**
 *	A {@link CombinedQueryWrapper.QueryContext} that supplies parameterized {@link ConditionalQuery}s
 */
public class PreparedStatementQueryContext implements CombinedQueryWrapper.QueryContext {

	protected String querySql;
	private String countSql;
	private ConditionalQuery countQuery;
	private Object[] queryParameters;
	private int offset;
	private int limit = -1;

	public PreparedStatementQueryContext(){
	}
	
	public PreparedStatementQueryContext(String querySql, Object ... queryParameters){
		this.querySql = querySql;
		this.queryParameters = queryParameters;
	}

	/**
	 * Constructor for {@link PreparedStatementQueryContext} that receives the query sql
	 * and count query sql
	 * @param querySql the query sql
	 * @param countSql the count query sql
	 * @param queryParameters the query's parameters
	 */
	public PreparedStatementQueryContext(String querySql, String countSql, Object ... queryParameters){
		this.querySql = querySql;
		this.countSql = countSql;
		this.queryParameters = queryParameters;
	}

	/**
	 * Sets the query sql statement containing parameter markers
	 * @param querySql the querySql
	 * @return this context
	 */
	public PreparedStatementQueryContext querySql(String querySql){
		this.querySql = querySql;
		this.countQuery = null;
		return this;
	}

	/**
	 * Sets the count query sql statement containing parameter markers
	 * @param countSql the countSql statement
	 * @return this context
	 */
	public PreparedStatementQueryContext countSql(String countSql){
		this.countSql = countSql;
		this.countQuery = null;
		return this;
	}

	/**
	 * Sets the parameters to pass to the query
	 * @param queryParameters the query's parameters
	 * @return this context
	 */
	public PreparedStatementQueryContext queryParameters(Object ... queryParameters){
		this.queryParameters = queryParameters;
		this.countQuery = null;
		return this;
	}

	@Override
	public ConditionalQuery getQuery() {
		// once setOffset has been called the page is bound after the query's own parameters
		if(limit < 0){
			return new ConditionalQuery(querySql, queryParameters);
		}
		Object[] parameters = queryParameters != null ? queryParameters : ConditionalQuery.NULL_PARAMETERS;
		Object[] pageParameters = Arrays.copyOf(parameters, parameters.length + 2);
		pageParameters[parameters.length] = limit;
		pageParameters[parameters.length + 1] = offset;
		return new ConditionalQuery(querySql + " limit ? offset ?", pageParameters);
	}

	@Override
	public ConditionalQuery getCountQuery() {
		// The count query is built once and cached; countSql, querySql and queryParameters clear
		// the cache.
		if (countQuery == null){
			String countSql = this.countSql;
			if(countSql == null){
				// derive the count query, not kept, from the query's from clause up to its order by
				int index = ConditionalQuery.indexOfKeyword(querySql, "from");
				String suffix = querySql.substring(index, ConditionalQuery.indexOfOrderBy(querySql));
				countSql = "select count(1) " + suffix;
			}
			countQuery = new ConditionalQuery(countSql, queryParameters);
		}
		return countQuery;
	}

	@Override
	public void setOffset(int startindex, int endIndex) {
		// a page past the end gives a negative difference; 0 rows keeps that page empty
		this.offset = startindex;
		this.limit = Math.max(0, endIndex - startindex);
	}
}
