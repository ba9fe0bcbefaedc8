package com.ixtatec.component.ddd.query.jdbc.map;

import com.ixtatec.component.ddd.query.jdbc.ConditionalQuery;

/**
 * A typical implement of QueryContext supporting JDBC PreparedStatement
 * 
 * <br/>
 * Construct instance with querySql and queryParameters. <br/>
 * <pre>
 *  new PreparedStatementQueryContext("select id, no from shipment_order where customerId like ? and buyerNo like ?"
 *	, "%1%", "%ab%");
 *  </pre>
 *  
 *  When construct instance by empty constructor, you have to call method like 
 *  querySql, countSql, loadSql, idBlockSql, queryParameters, query, countQuery
 *  , loadQuery, idBlockQuery to set necessary information. <br/>
 *  <pre>
 *  new PreparedStatementQueryContext()
 *	.idName("orderId")
 *	.query("select orderId, orderNo from shipment_order where customerId like ? and buyerNo like ?"
 *		, "%1%", "%ab%")
 *	.countQuery("select count(1) from shipment_order where customerId like ? and buyerNo like ?"
 *		, "%1%", "%ab%");
 *  </pre>
 * 
 */
public class PreparedStatementQueryContext implements MappingQueryWrapper.QueryContext {
	
	/**
	 * The id column name is used when building the load and id-block SQL; the default is "id".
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
	private Object[] queryParameters;
	
	public PreparedStatementQueryContext() {}
	
	public PreparedStatementQueryContext(String querySql, Object... queryParameters) {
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
	
	public PreparedStatementQueryContext loadQuery(ConditionalQuery loadQuery) {
		this.loadQuery = loadQuery;
		return this;
	}
	
	public PreparedStatementQueryContext idBlockQuery(ConditionalQuery idBlockQuery) {
		this.idBlockQuery = idBlockQuery;
		return this;
	}
	
	/**
	 * Each query built here takes its own parameters, apart from the shared queryParameters.
	 */
	public PreparedStatementQueryContext query(String querySql, Object... queryParameters) {
		return query(new ConditionalQuery(querySql, queryParameters));
	}
	
	public PreparedStatementQueryContext countQuery(String countSql, Object... queryParameters) {
		return countQuery(new ConditionalQuery(countSql, queryParameters));
	}
	
	public PreparedStatementQueryContext loadQuery(String loadSql, Object... queryParameters) {
		return loadQuery(new ConditionalQuery(loadSql, queryParameters));
	}
	
	public PreparedStatementQueryContext idBlockQuery(String idBlockSql, Object... queryParameters) {
		return idBlockQuery(new ConditionalQuery(idBlockSql, queryParameters));
	}
	
	/**
	 * This form captures queryParameters as they are now, so it must be called after
	 * queryParameters(...) for those values to be bound.
	 */
	public PreparedStatementQueryContext query(String querySql) {
		return query(new ConditionalQuery(querySql, queryParameters));
	}
	
	public PreparedStatementQueryContext countQuery(String countSql) {
		return countQuery(new ConditionalQuery(countSql, queryParameters));
	}
	
	public PreparedStatementQueryContext loadQuery(String loadSql) {
		return loadQuery(new ConditionalQuery(loadSql, queryParameters));
	}
	
	public PreparedStatementQueryContext idBlockQuery(String idBlockSql) {
		return idBlockQuery(new ConditionalQuery(idBlockSql, queryParameters));
	}
	
	/**
	 * if query is not set then we will use
	 * querySql and queryParameters to construct the query. A <code>ConditionalQuery</code>
	 * object will be created.
	 */
	@Override
	public ConditionalQuery getQuery() {
		// The built query is kept, so later changes to querySql or queryParameters do not affect
		// it.
		if (query == null) {
			query = new ConditionalQuery(querySql, queryParameters);
		}
		return query;
	}

	/**
	 * If no countQuery or countSql is set, the count sql is derived from querySql.
	 * 
	 */
	@Override
	public ConditionalQuery getCountQuery() {
		if (countQuery == null) {
			if (countSql == null) {
				// The count SQL keeps everything from the first FROM keyword, in any case and outside
				// parentheses, up to the query's own ORDER BY. For example, "select id, no from t
				// where a=?" becomes "select count(1) from t where a=?".
				String querySql = getQuery().getQuerySql();
				int index = ConditionalQuery.indexOfKeyword(querySql, "from");
				String suffix = querySql.substring(index, ConditionalQuery.indexOfOrderBy(querySql));
				countSql = "select count(1) " + suffix;
			}
			countQuery = new ConditionalQuery(countSql, getQuery().getQueryParameters()); 
		}
		return countQuery;
	}

	@Override
	public ConditionalQuery getLoadQuery() {
		if (loadQuery == null) {
			if (loadSql == null) {
				String querySql = getQuery().getQuerySql();
				int index = ConditionalQuery.indexOfKeyword(querySql, "where");
				if (index != -1) {
					// The first WHERE keyword outside parentheses and quotes is replaced, and the
					// "<id>" placeholder is filled in later by load().
					loadSql = new StringBuilder(querySql).replace(index, index + 5, "where " + idName + "=<id> and").toString();
				}
				else {
					index = ConditionalQuery.indexOfKeyword(querySql, "order");
					if (index != -1) {
						// With no where clause the id condition is placed before "order", so
						// "select * from t order by x" becomes "select * from t where id=<id>
						// order by x".
						loadSql = new StringBuilder(querySql).replace(index, index + 5, "where " + idName + "=<id> order").toString();
					}
					else loadSql = querySql + " where " + idName + "=<id>";
				}
			}
			loadQuery = new ConditionalQuery(loadSql, getQuery().getQueryParameters()); 
		}
		return loadQuery;
	}

	@Override
	public ConditionalQuery getIdBlockQuery() {
		if (idBlockQuery == null) {
			if (idBlockSql == null) {
				String querySql = getQuery().getQuerySql();
				int index = ConditionalQuery.indexOfKeyword(querySql, "from");
				String suffix = querySql.substring(index, querySql.length());
				// The first column selected is the id, which is the column getRecordBlock reads as
				// a long.
				idBlockSql = "select " + idName + " " + suffix;
			}
			// The derived id and load queries reuse the list parameters, so the placeholders must
			// line up with those of querySql.
			idBlockQuery = new ConditionalQuery(idBlockSql, getQuery().getQueryParameters()); 
		}
		return idBlockQuery;
	}
}
