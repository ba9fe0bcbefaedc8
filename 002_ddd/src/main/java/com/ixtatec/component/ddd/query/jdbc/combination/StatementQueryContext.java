package com.ixtatec.component.ddd.query.jdbc.combination;

/**
 *	A {@link CombinedQueryWrapper.QueryContext} that supplies plain sql statements
 */
public class StatementQueryContext implements CombinedQueryWrapper.QueryContext {

	protected String querySql;
	private String countSql;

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
		return querySql;
	}

	@Override
	public String getCountQuery() {
		// The derived count SQL is stored back into countSql, so later changes to querySql do not
		// update it.
		if(countSql == null){
			// derive the count query from the query's from clause
			int index = querySql.indexOf("from");
			String suffix = querySql.substring(index, querySql.length());
			countSql = "select count(1) " + suffix;
		}
		return countSql;
	}

	@Override
	public void setOffset(int startindex, int endIndex) {
	}

}
