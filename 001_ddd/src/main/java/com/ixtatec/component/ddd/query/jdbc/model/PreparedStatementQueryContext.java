/*
 * Holds a parameterised row query for the identifier wrapper and derives from it a count query and
 * an id-only query, all three as ConditionalQuery objects sharing the row query's parameters. Each
 * getter builds its query on first call from the SQL and parameters set so far and then keeps it,
 * so setters called afterwards no longer change what the getters return. Explicit count or id SQL
 * replaces the derived text, and a ready ConditionalQuery replaces both.
 */
package com.ixtatec.component.ddd.query.jdbc.model;

import com.ixtatec.component.ddd.query.jdbc.ConditionalQuery;

public class PreparedStatementQueryContext  implements IdentifierQueryWrapper.QueryContext {

	private String idName = "id";
	private String querySql;
	private String countSql;
	private String idBlockSql;
	private ConditionalQuery query;
	private ConditionalQuery countQuery;
	private ConditionalQuery idBlockQuery;

	private Object[] queryParameters;

	public PreparedStatementQueryContext() {
	}

	public PreparedStatementQueryContext(String querySql,Object... queryParameters) {
		this.querySql = querySql;
		this.queryParameters = queryParameters;
	}

	public PreparedStatementQueryContext idName(String idName) {
		this.idName = idName;
		return this;
	}

	public PreparedStatementQueryContext querySql(String querySql) {
		this.querySql = querySql;
		return this;
	}

	public PreparedStatementQueryContext countSql(String countSql) {
		this.countSql = countSql;
		return this;
	}

	public PreparedStatementQueryContext idBlockSql(String idBlockSql) {
		this.idBlockSql = idBlockSql;
		return this;
	}

	public PreparedStatementQueryContext queryParameters(Object... queryParameters) {
		this.queryParameters = queryParameters;
		return this;
	}

	public PreparedStatementQueryContext query(ConditionalQuery query) {
		this.query = query;
		return this;
	}

	public PreparedStatementQueryContext countQuery(ConditionalQuery countQuery) {
		this.countQuery = countQuery;
		return this;
	}

	public PreparedStatementQueryContext idBlockQuery(ConditionalQuery idBlockQuery) {
		this.idBlockQuery = idBlockQuery;
		return this;
	}

	public PreparedStatementQueryContext query(String querySql,Object... queryParameters) {
		return this.query(new ConditionalQuery(querySql,queryParameters));
	}

	public PreparedStatementQueryContext countQuery(String countSql,Object... queryParameters) {
		return this.countQuery(new ConditionalQuery(countSql,queryParameters));
	}

	public PreparedStatementQueryContext idBlockQuery(String idBlockSql,Object... queryParameters) {
		return this.idBlockQuery(new ConditionalQuery(idBlockSql,queryParameters));
	}

	/**
	 * Binds whatever queryParameters holds at this moment, so queryParameters must be set before
	 * this call for the parameters to apply; the same holds for the two overloads below.
	 */
	public PreparedStatementQueryContext query(String querySql) {
		return this.query(new ConditionalQuery(querySql,queryParameters));
	}

	public PreparedStatementQueryContext countQuery(String countSql) {
		return this.countQuery(new ConditionalQuery(countSql,queryParameters));
	}

	public PreparedStatementQueryContext idBlockQuery(String idBlockSql) {
		return this.idBlockQuery(new ConditionalQuery(idBlockSql,queryParameters));
	}

	public ConditionalQuery getQuery() {
		if(query == null){
			query = new ConditionalQuery(querySql,queryParameters);
		}
		return query;
	}

	public ConditionalQuery getCountQuery() {
		if(countQuery == null){
			if (countSql == null) {
				// The derived count needs a FROM keyword in the query, in any case outside
				// parentheses, or substring throws; it leaves out the query's own order by clause.
				String querySql = getQuery().getQuerySql();
				int index = ConditionalQuery.indexOfKeyword(querySql, "from");
				String suffix = querySql.substring(index, ConditionalQuery.indexOfOrderBy(querySql));
				countSql = new StringBuilder("select count(1) ").append(suffix).toString();
			}
			// Whether derived or set through countSql, the count binds the row query's parameters,
			// so its placeholders must match the row query's in number and order.
			countQuery = new ConditionalQuery(countSql,getQuery().getQueryParameters());
		}
		return countQuery;
	}

	public ConditionalQuery getIdBlockQuery() {
		if(idBlockQuery == null){
			// Unlike the count, the derived id query keeps any order by clause, so ids come back
			// in the row query's order; e.g. select name, id from t where a = ? order by name
			// becomes select id from t where a = ? order by name.
			if (idBlockSql == null) {
				String querySql = getQuery().getQuerySql();
				int index = ConditionalQuery.indexOfKeyword(querySql, "from");
				String suffix = querySql.substring(index, querySql.length());
				// The derived id query selects only idName, taking everything from the first
				// FROM keyword onward, so the parameter positions stay the same.
				idBlockSql = new StringBuilder("select ").append(idName).append(" ").append(suffix).toString();
			}
			idBlockQuery = new ConditionalQuery(idBlockSql,getQuery().getQueryParameters());
		}
		return idBlockQuery;
	}

}
