/*
 * Builds the four queries a listing needs from one main SQL statement and its parameters. Each is
 * created as a ConditionalQuery on first get and then kept. A query set directly takes precedence;
 * otherwise an explicit SQL string is used; otherwise the SQL is derived from the main query's
 * text. A derived count query puts count(1) in place of the select list and drops ORDER BY, a
 * derived id-block query selects only the id column, and a derived load query adds an "<id>"
 * condition. Because getters keep what they build, setting SQL strings or parameters after a
 * query's first get does not change that query.
 */
package com.ixtatec.component.ddd.query.jdbc.map;

import com.ixtatec.component.ddd.query.jdbc.ConditionalQuery;

public class PreparedStatementQueryContext implements
		MappingQueryWrapper.QueryContext {

	/**
	 * The column used by the derived id-block and load queries; set it before their first get.
	 */
	private String idName = "id";
	private String querySql;
	private String countSql;
	private String loadSql;
	private String idBlockSql;
	private ConditionalQuery query;
	private ConditionalQuery countQuery;
	private ConditionalQuery loadQuery;
	private ConditionalQuery idBlockQuery;
	/**
	 * Passed to the main query when it is built from querySql, and to each single-argument String
	 * query setter at the time of its call.
	 */
	private Object[] queryParameters;

	public PreparedStatementQueryContext() {
	}

	public PreparedStatementQueryContext(String querySql,
			Object... queryParameters) {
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

	public PreparedStatementQueryContext loadSql(String loadSql) {
		this.loadSql = loadSql;
		return this;
	}

	public PreparedStatementQueryContext idBlockSql(String idBlockSql) {
		this.idBlockSql = idBlockSql;
		return this;
	}

	public PreparedStatementQueryContext queryParameters(
			Object... queryParameters) {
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

	public PreparedStatementQueryContext loadQuery(ConditionalQuery loadQuery) {
		this.loadQuery = loadQuery;
		return this;
	}

	public PreparedStatementQueryContext idBlockQuery(
			ConditionalQuery idBlockQuery) {
		this.idBlockQuery = idBlockQuery;
		return this;
	}

	public PreparedStatementQueryContext query(String querySql,
			Object... queryParameters) {
		return query(new ConditionalQuery(querySql, queryParameters));
	}

	public PreparedStatementQueryContext countQuery(String countSql,
			Object... queryParameters) {
		return countQuery(new ConditionalQuery(countSql, queryParameters));
	}

	public PreparedStatementQueryContext loadQuery(String loadSql,
			Object... queryParameters) {
		return loadQuery(new ConditionalQuery(loadSql, queryParameters));
	}

	public PreparedStatementQueryContext idBlockQuery(String idBlockSql,
			Object... queryParameters) {
		return idBlockQuery(new ConditionalQuery(idBlockSql, queryParameters));
	}

	/**
	 * Uses the parameters set so far, so queryParameters must be called before this, not after.
	 */
	public PreparedStatementQueryContext query(String querySql) {
		return query(new ConditionalQuery(querySql, this.queryParameters));
	}

	public PreparedStatementQueryContext countQuery(String countSql) {
		return countQuery(new ConditionalQuery(countSql, this.queryParameters));
	}

	public PreparedStatementQueryContext loadQuery(String loadSql) {
		return loadQuery(new ConditionalQuery(loadSql, this.queryParameters));
	}

	public PreparedStatementQueryContext idBlockQuery(String idBlockSql) {
		return idBlockQuery(new ConditionalQuery(idBlockSql, this.queryParameters));
	}

	public ConditionalQuery getQuery() {
		if (this.query == null) {
			this.query = new ConditionalQuery(this.querySql, this.queryParameters);
		}
		return this.query;
	}

	public ConditionalQuery getCountQuery() {
		if (this.countQuery == null) {
			if (this.countSql == null) {
				// The match is the first FROM keyword in any case outside parentheses, and the
				// query's own ORDER BY is left out. For example, "select a from t order by a"
				// becomes "select count(1) from t ".
				String querySql = getQuery().getQuerySql();
				int index = ConditionalQuery.indexOfKeyword(querySql, "from");
				String suffix = querySql.substring(index,
						ConditionalQuery.indexOfOrderBy(querySql));
				this.countSql = new StringBuilder().append("select count(1) ")
						.append(suffix).toString();
			}
			// The count query always receives the main query's parameters, so custom count SQL
			// must use the same placeholders in the same order.
			this.countQuery = new ConditionalQuery(this.countSql,
					getQuery().getQueryParameters());
		}
		return this.countQuery;
	}

	public ConditionalQuery getLoadQuery() {
		if (this.loadQuery == null) {
			if (this.loadSql == null) {
				// The first WHERE keyword outside parentheses is replaced. For example, "select *
				// from t where x=?" becomes "...where id=<id> and x=?".
				String querySql = getQuery().getQuerySql();
				int index = ConditionalQuery.indexOfKeyword(querySql, "where");
				if (index != -1) {
					// Replaces the five letters of "where", keeping the main query's own condition
					// after the added "and".
					this.loadSql = new StringBuilder(querySql).replace(
							index, index + 5,
							new StringBuilder().append("where ")
									.append(this.idName).append("=<id> and")
									.toString()).toString();
				} else {
					// Without a WHERE clause, the condition goes in front of ORDER: "select * from
					// t order by a" becomes "select * from t where id=<id> order by a".
					index = ConditionalQuery.indexOfKeyword(querySql, "order");
					if (index != -1)
						this.loadSql = new StringBuilder(querySql).replace(
								index, index + 5,
								new StringBuilder().append("where ")
										.append(this.idName)
										.append("=<id> order").toString()).toString();
					else {
						// With neither keyword, the condition is appended: "select * from t"
						// becomes "select * from t where id=<id>".
						this.loadSql = new StringBuilder()
								.append(querySql).append(" where ")
								.append(this.idName).append("=<id>").toString();
					}
				}
			}
			// The load query reuses the main query's parameters; the added "<id>" is a text
			// placeholder that MappingQueryWrapperImpl replaces, not a bound parameter.
			this.loadQuery = new ConditionalQuery(this.loadSql,
					getQuery().getQueryParameters());
		}
		return this.loadQuery;
	}

	public ConditionalQuery getIdBlockQuery() {
		if (this.idBlockQuery == null) {
			if (this.idBlockSql == null) {
				// The id-block query keeps everything from FROM onward, ORDER BY included, so ids
				// come back in the listing's order: "select a, b from t where x=? order by a"
				// becomes "select id from t where x=? order by a".
				String querySql = getQuery().getQuerySql();
				int index = ConditionalQuery.indexOfKeyword(querySql, "from");
				String suffix = querySql.substring(index,
						querySql.length());
				this.idBlockSql = new StringBuilder().append("select ")
						.append(this.idName).append(" ").append(suffix)
						.toString();
			}
			this.idBlockQuery = new ConditionalQuery(this.idBlockSql,
					getQuery().getQueryParameters());
		}
		return this.idBlockQuery;
	}
}
