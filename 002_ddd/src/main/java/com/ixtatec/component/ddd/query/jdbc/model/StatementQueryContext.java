package com.ixtatec.component.ddd.query.jdbc.model;

/**
 * Query context for plain SQL without parameters. The derived count and id-block SQL is built once
 * and then kept.
 */
public class StatementQueryContext implements IdentifierQueryWrapper.QueryContext {

	private String idName = "id";
	private String querySql;
	private String countSql;
	private String idBlockSql;
	
	
	public StatementQueryContext() {
		super();
	}
	public StatementQueryContext(String querySql) {
		super();
		this.querySql = querySql;
	}

	public StatementQueryContext idName(String idName) {
		this.idName = idName;
		return this;
	}
	public StatementQueryContext querySql(String querySql) {
		this.querySql = querySql;
		return this;
	}
	public StatementQueryContext countSql(String countSql) {
		this.countSql = countSql;
		return this;
	}
	public StatementQueryContext idBlockSql(String idBlockSql) {
		this.idBlockSql = idBlockSql;
		return this;
	}
	
	@Override
	public String getQuery() {
		return querySql;
	}

	@Override
	public String getCountQuery() {
		if(countSql == null) {
			// Takes everything from the first lowercase "from", so the query must contain it in
			// its FROM clause and not earlier.
			int index = querySql.indexOf("from");
			String suffix = querySql.substring(index, querySql.length());
			countSql = "select count(1) " + suffix;
		}
		return countSql;
	}

	@Override
	public String getIdBlockQuery() {
		if(idBlockSql == null) {
			int index = querySql.indexOf("from");
			String suffix = querySql.substring(index, querySql.length());
			idBlockSql = "select " + idName + " " + suffix;
		}
		return idBlockSql;
	}

}
