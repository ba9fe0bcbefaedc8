/*
 * Describes a query as plain SQL strings with no bind parameters. Because the getters return
 * String rather than ConditionalQuery, the wrapper runs them through a plain Statement. Count and
 * id-block SQL are derived on first call and kept in their fields, so a later querySql change does
 * not regenerate them.
 */
package com.ixtatec.component.ddd.query.jdbc.model;

import com.ixtatec.component.ddd.query.jdbc.ConditionalQuery;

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
			// Takes everything from the first FROM keyword, in any case and outside parentheses, up
			// to the query's own ORDER BY.
			int index = ConditionalQuery.indexOfKeyword(querySql, "from");
			String suffix = querySql.substring(index, ConditionalQuery.indexOfOrderBy(querySql));
			countSql = "select count(1) " + suffix;
		}
		return countSql;
	}

	@Override
	public String getIdBlockQuery() {
		if(idBlockSql == null) {
			int index = ConditionalQuery.indexOfKeyword(querySql, "from");
			String suffix = querySql.substring(index, querySql.length());
			// With idName "id", select id, name from t order by name becomes select id from t
			// order by name, keeping the main query's order.
			idBlockSql = "select " + idName + " " + suffix;
		}
		return idBlockSql;
	}

}
