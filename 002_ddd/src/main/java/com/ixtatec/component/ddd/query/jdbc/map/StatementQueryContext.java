package com.ixtatec.component.ddd.query.jdbc.map;

import org.springframework.util.StringUtils;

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
			// Only the first lowercase "from" is searched for; without one, indexOf gives -1 and
			// substring throws StringIndexOutOfBoundsException.
			int index = querySql.indexOf("from");
			String suffix = querySql.substring(index, querySql.length());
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
			int index = querySql.indexOf("where");
			if (index != -1) {
				// Every lowercase "where" in the text is rewritten, including any in subqueries or
				// string literals.
				loadSql = StringUtils.replace(querySql, "where", "where " + idName + "=<id> and");
			}
			else {
				// The first "order" found is used, so a column or table name containing "order"
				// (such as shipment_order) matches before ORDER BY does.
				index = querySql.indexOf("order");
				if (index != -1) {
					loadSql = StringUtils.replace(querySql, "order", "where " + idName + "=<id> order");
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
			int index = querySql.indexOf("from");
			String suffix = querySql.substring(index, querySql.length());
			// The idName column must appear first in this select, because getRecordBlock reads
			// column 1 as the id.
			idBlockSql = "select " + idName + " " + suffix;
		}
		return idBlockSql;
	}
}
