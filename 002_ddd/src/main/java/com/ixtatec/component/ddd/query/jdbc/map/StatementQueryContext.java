package com.ixtatec.component.ddd.query.jdbc.map;

import com.ixtatec.component.ddd.query.jdbc.ConditionalQuery;

/**
 * A typical implement of QueryContext that supporting JDBC Statement
 * 
 * we will use querySql to create queries for count, load, idBlock queries.
 * 
 * And, load query is special, for load query we will use idName to construct.
 * 
 */
public class StatementQueryContext implements MappingQueryWrapper.QueryContext {
	
	private String idName = "id";

	private String querySql;
	private String countSql;
	private String loadSql;
	private String idBlockSql;
	
	public StatementQueryContext() {}
	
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
	
	@Override
	public String getQuery() {
		return querySql;
	}

	/**
	 * we will use query to create countQuery when countSql
	 * is not set.
	 */
	@Override
	public String getCountQuery() {
		if (countSql == null) {
			// Only the first FROM keyword, in any case and outside parentheses, is searched for;
			// without one, indexOfKeyword gives -1 and substring throws StringIndexOutOfBoundsException.
			// The query's own ORDER BY is left out.
			int index = ConditionalQuery.indexOfKeyword(querySql, "from");
			String suffix = querySql.substring(index, ConditionalQuery.indexOfOrderBy(querySql));
			// A null querySql makes every derived query throw NullPointerException, so querySql
			// must be set before any getter is called.
			countSql = "select count(1) " + suffix;
		}
		return countSql;
	}

	/**
	 * we will use query to create loadQuery when loadSql
	 * is not set. But we will use query and idName to combine a record loadQuery.
	 * 
	 * If query is "select * from shipment_order where salesman like 'xxx' and orderNo like 12",
	 * then loadQuery will be "select * from shipment_order where id=<id> and salesman like 'xxx' and orderNo like 12", when idName is <b>id</b>.
	 * otherwise, loadQuery will be "select * from shipment_order where orderID=<id> and salesman like 'xxx' and orderNo like 12", when idName is <b>orderID</b>.
	 */
	@Override
	public String getLoadQuery() {
		if (loadSql == null) {
			int index = ConditionalQuery.indexOfKeyword(querySql, "where");
			if (index != -1) {
				// Only the first WHERE keyword outside subqueries and string literals is rewritten.
				loadSql = new StringBuilder(querySql).replace(index, index + 5, "where " + idName + "=<id> and").toString();
			}
			else {
				// The first ORDER keyword is used; a name containing "order" (such as
				// shipment_order) does not match.
				index = ConditionalQuery.indexOfKeyword(querySql, "order");
				if (index != -1) {
					loadSql = new StringBuilder(querySql).replace(index, index + 5, "where " + idName + "=<id> order").toString();
				}
				else loadSql = querySql + " where " + idName + "=<id>";
			}
		}
		return loadSql;
	}

	/**
	 * we will use query to create idBlockQuery when idBlockSql
	 * is not set. But we will use query and idName to combine an idBlockQuery.
	 * 
	 * If query is "select * from shipment_order where salesman like 'xxx' and orderNo like 12",
	 * then idBlockQuery will be "select id from shipment_order where salesman like 'xxx' and orderNo like 12", when idName is <b>id</b>
	 * otherwise, idBlockQuery will be "select orderID from shipment_order where salesman like 'xxx' and orderNo like 12", when idName is <b>orderID</b>.
	 */
	@Override
	public String getIdBlockQuery() {
		if (idBlockSql == null) {
			int index = ConditionalQuery.indexOfKeyword(querySql, "from");
			String suffix = querySql.substring(index, querySql.length());
			// The idName column must appear first in this select, because getRecordBlock reads
			// column 1 as the id.
			idBlockSql = "select " + idName + " " + suffix;
		}
		return idBlockSql;
	}
}
