package com.ixtatec.component.ddd.query.jdbc.map;

import com.ixtatec.component.ddd.query.jdbc.ConditionalQuery;

public class StatementQueryContext  implements MappingQueryWrapper.QueryContext {

	private String idName = "id";
	private String querySql;

	private String countSql;
	private String loadSql;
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
	
	public StatementQueryContext loadSql(String loadSql) {
		this.loadSql = loadSql;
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
			// The count query is derived on first call and then kept; it takes the text from the
			// first FROM keyword in any case outside parentheses up to the query's own ORDER BY.
			int index = ConditionalQuery.indexOfKeyword(querySql, "from");
			String suffix = querySql.substring(index, ConditionalQuery.indexOfOrderBy(querySql));
			countSql = new StringBuilder("select count(1) ").append(suffix).toString();
		}
		return countSql;
	}

	public String getLoadQuery() {
		if (loadSql == null) {
			// The first WHERE keyword outside parentheses is replaced, and idName is inserted as
			// is; "<id>" is left in the text as a placeholder.
			int index = ConditionalQuery.indexOfKeyword(querySql, "where");
			if(index != -1){
				loadSql = new StringBuilder(querySql).replace(index, index + 5, new StringBuilder("where ").append(idName).append("=<id> and").toString()).toString();
			}else{
				index = ConditionalQuery.indexOfKeyword(querySql, "order");
				if(index != -1){
					loadSql = new StringBuilder(querySql).replace(index, index + 5, new StringBuilder("where ").append(idName).append("=<id> order").toString()).toString();
				}else{
					// With neither "where" nor "order" present, the id condition is appended at
					// the end.
					loadSql = new StringBuilder(querySql).append(" where ").append(idName).append("=<id>").toString();
				}
			}
		}
		return loadSql;
	}	
	
	public String getIdBlockQuery() {
		if (idBlockSql == null) {
			// Same rule as the count query: the first FROM keyword must exist, and everything
			// from it on, including any order clause, is kept.
			int index = ConditionalQuery.indexOfKeyword(querySql, "from");
			String suffix = querySql.substring(index, querySql.length());
			idBlockSql = new StringBuilder("select ").append(idName).append(" ").append(suffix).toString();
		}
		return idBlockSql;
	}

}
