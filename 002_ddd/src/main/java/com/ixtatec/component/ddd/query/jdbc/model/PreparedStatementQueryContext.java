/*
 * Describes one parameterised query for the identifier wrapper and derives its count and id-block
 * queries from it. Chained setters return this. Each of the three getters builds a
 * ConditionalQuery on its first call and keeps it in its field, so later changes to the SQL, id
 * name or parameters are not seen. Set them before the first get. Because every result is a
 * ConditionalQuery, the wrapper binds the parameters through a prepared statement.
 */
package com.ixtatec.component.ddd.query.jdbc.model;

import com.ixtatec.component.ddd.query.jdbc.ConditionalQuery;

public class PreparedStatementQueryContext implements IdentifierQueryWrapper.QueryContext {

	/**
	 * Column placed after select in the derived id-block SQL; the wrapper reads column 1 of each
	 * row as a long.
	 */
	private String idName = "id";
	private String querySql;
	private String countSql;
	private String idBlockSql;
	private ConditionalQuery query;
	private ConditionalQuery countQuery;
	private ConditionalQuery idBlockQuery;
	/**
	 * Parameters bound by getQuery and read by the one-argument String overloads below at the
	 * moment they run, so queryParameters(...) must be called before them.
	 */
	private Object[] queryParameters;
	
	public PreparedStatementQueryContext() {
		super();
	}
	public PreparedStatementQueryContext(String querySql, Object... queryParameters) {
		super();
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
	public PreparedStatementQueryContext query(String querySql, Object... queryParameters) {
		return query(new ConditionalQuery(querySql, queryParameters));
	}
	public PreparedStatementQueryContext countQuery(String countSql, Object... queryParameters) {
		return countQuery(new ConditionalQuery(countSql, queryParameters));
	}
	public PreparedStatementQueryContext idBlockQuery(String idBlockSql, Object... queryParameters) {
		return idBlockQuery(new ConditionalQuery(idBlockSql, queryParameters));
	}
	
	/**
	 * A call with only SQL resolves to this overload, not the varargs one above, so query("sql")
	 * reuses the stored parameters rather than binding an empty array.
	 */
	public PreparedStatementQueryContext query(String querySql) {
		return query(new ConditionalQuery(querySql, queryParameters));
	}
	public PreparedStatementQueryContext countQuery(String countSql) {
		return countQuery(new ConditionalQuery(countSql, queryParameters));
	}
	public PreparedStatementQueryContext idBlockQuery(String idBlockSql) {
		return idBlockQuery(new ConditionalQuery(idBlockSql, queryParameters));
	}
	
	@Override
	public ConditionalQuery getQuery() {
		if(query == null) {
			query = new ConditionalQuery(querySql, queryParameters);
		}
		return query;
	}

	@Override
	public ConditionalQuery getCountQuery() {
		if(countQuery == null) {
			if(countSql == null) {
				// Derives the count SQL from the first FROM keyword, in any case and outside
				// parentheses, in the main query, up to its own ORDER BY. A query without one gives
				// an exception.
				String querySql = getQuery().getQuerySql();
				int index = ConditionalQuery.indexOfKeyword(querySql, "from");
				String suffix = querySql.substring(index, ConditionalQuery.indexOfOrderBy(querySql));
				countSql = "select count(1) " + suffix;
			}
			// The derived count query binds the same parameters as the main query.
			countQuery = new ConditionalQuery(countSql, getQuery().getQueryParameters());
		}
		return countQuery;
	}

	@Override
	public ConditionalQuery getIdBlockQuery() {
		if(idBlockQuery == null) {
			if(idBlockSql == null) {
				String querySql = getQuery().getQuerySql();
				int index = ConditionalQuery.indexOfKeyword(querySql, "from");
				// Unlike the count SQL, this suffix keeps any ORDER BY, so ids come back in the
				// main query's order. With idName "id", select id, name from t where a = ? order
				// by name becomes select id from t where a = ? order by name.
				String suffix = querySql.substring(index, querySql.length());
				idBlockSql = "select " + idName + " " + suffix;
			}
			idBlockQuery = new ConditionalQuery(idBlockSql, getQuery().getQueryParameters());
		}
		return idBlockQuery;
	}

}
