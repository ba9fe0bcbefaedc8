package com.ixtatec.component.ddd.query.jdbc.combination;

import com.ixtatec.component.ddd.query.jdbc.ConditionalQuery;

/**
 *	A {@link CombinedQueryWrapper.QueryContext} that supplies plain sql statements
 */
public class StatementQueryContext implements CombinedQueryWrapper.QueryContext {

	protected String querySql;
	private String countSql;
	private int offset;
	private int limit = -1;

	public StatementQueryContext(){
	}
	
	public StatementQueryContext(String querySql){
		this.querySql = querySql;
	}

	/**
	 * Constructor for {@link StatementQueryContext} that receives the query sql
	 * and count query sql
	 * @param querySql the query sql
	 * @param countSql the count query sql
	 */
	public StatementQueryContext(String querySql, String countSql){
		this.querySql = querySql;
		this.countSql = countSql;
	}

	/**
	 * Sets the query sql statement.
	 * @param querySql the querySql.
	 * @return this context.
	 */
	public StatementQueryContext querySql(String querySql){
		this.querySql = querySql;
		return this;
	}

	/**
	 * Sets the count query sql statement.
	 * @param countSql the countSql statement.
	 * @return this context.
	 */
	public StatementQueryContext countSql(String countSql){
		this.countSql = countSql;
		return this;
	}

	@Override
	public String getQuery() {
		// the page is appended once setOffset has been called; both numbers are ints
		if(limit < 0){
			return querySql;
		}
		return querySql + " limit " + limit + " offset " + offset;
	}

	@Override
	public String getCountQuery() {
		// The derived count SQL is stored back into countSql, so later changes to querySql do not
		// update it.
		if(countSql == null){
			// derive the count query from the query's from clause up to its order by
			int index = ConditionalQuery.indexOfKeyword(querySql, "from");
			String suffix = querySql.substring(index, ConditionalQuery.indexOfOrderBy(querySql));
			countSql = "select count(1) " + suffix;
		}
		return countSql;
	}

	@Override
	public void setOffset(int startindex, int endIndex) {
		// a page past the end gives a negative difference; 0 rows keeps that page empty
		this.offset = startindex;
		this.limit = Math.max(0, endIndex - startindex);
	}

}
