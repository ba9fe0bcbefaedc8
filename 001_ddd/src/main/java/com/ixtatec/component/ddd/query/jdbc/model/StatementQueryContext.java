/*
 * Holds a plain SQL row query for the identifier wrapper and derives its count and id-only queries
 * as text, each derived on first request and stored in the same field an explicit setter writes.
 * There are no parameters; the wrapper runs these strings as ordinary statements.
 */
package com.ixtatec.component.ddd.query.jdbc.model;

import com.ixtatec.component.ddd.query.jdbc.ConditionalQuery;

public class StatementQueryContext  implements IdentifierQueryWrapper.QueryContext {

	private String idName = "id";
	private String querySql;

	private String countSql;
	private String idBlockSql;

	public StatementQueryContext() {
	}

	public StatementQueryContext(String querySql) {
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

	public String getQuery() {
		return querySql;
	}

	public String getCountQuery() {
		if (countSql == null) {
			// A FROM keyword, in any case and outside parentheses, must appear in querySql, or
			// indexOfKeyword returns -1 and substring throws; the query's own order by is left out.
			int index = ConditionalQuery.indexOfKeyword(querySql, "from");
			String suffix = querySql.substring(index, ConditionalQuery.indexOfOrderBy(querySql));
			countSql = new StringBuilder("select count(1) ").append(suffix).toString();
		}
		return countSql;
	}

	public String getIdBlockQuery() {
		if (idBlockSql == null) {
			// The id query keeps all text from FROM onward, order by included, e.g. select name,
			// id from t order by name becomes select id from t order by name.
			int index = ConditionalQuery.indexOfKeyword(querySql, "from");
			String suffix = querySql.substring(index, querySql.length());
			idBlockSql = new StringBuilder("select ").append(idName).append(" ").append(suffix).toString();
		}
		return idBlockSql;
	}

}
