/*
 * Tests DefaultQueryManager against an in-memory H2 database that holds books 1 to 5 and shipment
 * orders 1 to 3. Each query returns a PagedList for a 1-based page number and a page size, and the
 * tests check both the ids on the page and the totals, with and without an explicit count query,
 * for prepared and plain statements. queryForModels turns each selected id into a model through a
 * ModelLoader, while queryForRecords and combinedQueryForRecords return rows as maps. A named
 * mapping query also writes rows and must see its own writes.
 */
package com.ixtatec.component.ddd.query.jdbc;

import static org.junit.Assert.assertEquals;

import com.ixtatec.component.ddd.annotation.Model;
import com.ixtatec.component.ddd.model.DefaultModelContainer;
import com.ixtatec.component.ddd.model.ModelLoader;
import com.ixtatec.component.ddd.pagination.PagedList;
import com.ixtatec.component.ddd.query.jdbc.combination.CombinedQueryWrapper;
import com.ixtatec.component.ddd.query.jdbc.map.MappingQueryWrapper;
import com.ixtatec.component.ddd.query.jdbc.model.PreparedStatementQueryContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class DefaultQueryManagerTest {

	@Model
	public static class Book {
		final long id;

		Book(long id) {
			this.id = id;
		}
	}

	public static class Beans {
		@Bean
		public ConcurrentMapCacheManager cacheManager() {
			// This cache manager creates only the cache it is given, the one the model container
			// uses under MODEL_CACHE_NAME.
			return new ConcurrentMapCacheManager(DefaultModelContainer.MODEL_CACHE_NAME);
		}

		@Bean
		public JdbcTemplate jdbcTemplate() {
			// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, which
			// DriverManagerDataSource opens afresh for each use, so the tables built in
			// startContext remain for the tests.
			return new JdbcTemplate(new DriverManagerDataSource("jdbc:h2:mem:defaultQueryManagerTest;DB_CLOSE_DELAY=-1"));
		}
	}

	private static AnnotationConfigApplicationContext context;
	private static QueryManager queryManager;

	@BeforeClass
	public static void startContext() {
		context = new AnnotationConfigApplicationContext();
		context.scan("com.ixtatec.component.ddd.model", "com.ixtatec.component.ddd.query.jdbc");
		context.register(Beans.class);
		context.refresh();
		queryManager = context.getBean(DefaultQueryManager.class);
		JdbcTemplate jdbcTemplate = queryManager.getJdbcTemplate();
		jdbcTemplate.execute("create table book (id bigint primary key, title varchar(40))");
		for (int id = 1; id <= 5; id++) {
			jdbcTemplate.update("insert into book (id, title) values (?, ?)", id, "Book " + id);
		}
		jdbcTemplate.execute("create table shipment_order (id bigint primary key, valid_from date)");
		for (int id = 1; id <= 3; id++) {
			jdbcTemplate.update("insert into shipment_order (id, valid_from) values (?, current_date)", id);
		}
	}

	@AfterClass
	public static void closeContext() {
		context.close();
	}

	/**
	 * A Book yields its id field and a record map yields its 'id' column, which H2 returns as a
	 * Long for bigint, so both compare against values like 3L.
	 */
	private static List<Object> ids(List<?> items) {
		List<Object> ids = new ArrayList<Object>();
		for (Object item : items) {
			ids.add(item instanceof Book ? ((Book) item).id : ((Map<?, ?>) item).get("id"));
		}
		return ids;
	}

	@Test
	public void queryForModelsPagesModelsFromTheLoader() {
		ModelLoader loader = new ModelLoader() {
			public Object loadModel(Object identifier) {
				// The cast requires the selected id to arrive as a Long.
				return new Book((Long) identifier);
			}
		};
		PreparedStatementQueryContext queryContext = new PreparedStatementQueryContext("select id from book where id > ? order by id", 0)
				.countSql("select count(1) from book where id > ?");
		// Page 2 of size 2 over ids 1..5 skips 1 and 2 and holds 3 and 4; the count query gives 5,
		// so there are ceil(5/2) = 3 pages and page 3 holds only 5.
		PagedList<Object> page = queryManager.queryForModels(Book.class, queryContext, loader, 2, 2);
		assertEquals(Arrays.<Object>asList(3L, 4L), ids(page.getItems()));
		assertEquals(5, page.getTotalItemCount());
		assertEquals(3, page.getTotalPageCount());
		assertEquals(Arrays.<Object>asList(5L), ids(queryManager.queryForModels(Book.class, queryContext, loader, 3, 2).getItems()));

		String between = "select id from book where id > coalesce(?, 0) and id < coalesce(?, 9) order by id";
		// coalesce turns a null bound into its default: (3, null) means 3 < id < 9, giving 4 and
		// 5, and (null, 3) means 0 < id < 3, giving 1 and 2.
		assertEquals(Arrays.<Object>asList(4L, 5L), ids(queryManager.queryForModels(Book.class, new PreparedStatementQueryContext(between, 3, null), loader, 1, 5).getItems()));
		assertEquals(Arrays.<Object>asList(1L, 2L), ids(queryManager.queryForModels(Book.class, new PreparedStatementQueryContext(between, null, 3), loader, 1, 5).getItems()));

		// No count SQL is given, yet the total comes out 2 for ids 4 and 5, so the manager must
		// derive the count from the query itself, upper-case keywords included.
		page = queryManager.queryForModels(Book.class, new PreparedStatementQueryContext().query("SELECT id FROM book WHERE id > ? ORDER BY id", 3), loader, 1, 5);
		assertEquals(Arrays.<Object>asList(4L, 5L), ids(page.getItems()));
		assertEquals(2, page.getTotalItemCount());
		// A plain statement with no parameters pages the same way: page 1 of size 2 holds 1 and 2
		// out of 5.
		page = queryManager.queryForModels(Book.class, new com.ixtatec.component.ddd.query.jdbc.model.StatementQueryContext("SELECT id FROM book ORDER BY id"), loader, 1, 2);
		assertEquals(Arrays.<Object>asList(1L, 2L), ids(page.getItems()));
		assertEquals(5, page.getTotalItemCount());
	}

	@Test
	public void queryForRecordsSeesRecordWrites() {
		com.ixtatec.component.ddd.query.jdbc.map.PreparedStatementQueryContext queryContext =
				new com.ixtatec.component.ddd.query.jdbc.map.PreparedStatementQueryContext("select id, title from book where id > ? order by id", 0)
				.countSql("select count(1) from book where id > ?");
		// Page 3 of size 2 over ids 1..5 holds only 5.
		PagedList<Map<String, Object>> page = queryManager.queryForRecords("books", queryContext, 3, 2);
		assertEquals(Arrays.<Object>asList(5L), ids(page.getItems()));

		MappingQueryWrapper books = queryManager.getMappingQuery("books");
		// The insert through the mapping query must show in the next page read: page 3 now holds 5
		// and 6, out of a total of 6.
		books.save(new ConditionalQuery("insert into book (id, title) values (?, ?)", 6, "Emma"));
		page = queryManager.queryForRecords("books", queryContext, 3, 2);
		assertEquals(Arrays.<Object>asList(5L, 6L), ids(page.getItems()));
		assertEquals(6, page.getTotalItemCount());

		// The <id> placeholder takes the id argument 6 and one row is updated; both load and a
		// fresh page must then see the new title, which is item index 1 on page 3.
		assertEquals(1, books.update(6, new ConditionalQuery("update book set title = ? where id = <id>", "Ulysses")));
		assertEquals("Ulysses", books.load(6, queryContext.getLoadQuery()).get("title"));
		assertEquals("Ulysses", queryManager.queryForRecords("books", queryContext, 3, 2).getItems().get(1).get("title"));

		// After the delete, page 3 and the total go back to the five original books.
		books.delete(6, new ConditionalQuery("delete from book where id = <id>"));
		page = queryManager.queryForRecords("books", queryContext, 3, 2);
		assertEquals(Arrays.<Object>asList(5L), ids(page.getItems()));
		assertEquals(5, page.getTotalItemCount());

		// Three forms of the shipments query: one with a parameter, one without, and a plain
		// statement whose select list holds a correlated count subquery. Each must give ids 1 and
		// 2 on page 1 and a total of 3, so the nested SELECT must not upset the count.
		for (MappingQueryWrapper.QueryContext shipments : Arrays.<MappingQueryWrapper.QueryContext>asList(
				new com.ixtatec.component.ddd.query.jdbc.map.PreparedStatementQueryContext().query("SELECT id, valid_from FROM shipment_order WHERE id > ? ORDER BY id", 0),
				new com.ixtatec.component.ddd.query.jdbc.map.PreparedStatementQueryContext().query("select id, valid_from from shipment_order order by id"),
				new com.ixtatec.component.ddd.query.jdbc.map.StatementQueryContext(
						"SELECT id, (SELECT count(1) FROM book WHERE book.id < shipment_order.id) older FROM shipment_order ORDER BY id"))) {
			page = queryManager.queryForRecords("shipments", shipments, 1, 2);
			assertEquals(Arrays.<Object>asList(1L, 2L), ids(page.getItems()));
			assertEquals(3, page.getTotalItemCount());
		}
	}

	@Test
	public void combinedQueryForRecordsPagesThroughTheStockContexts() {
		CombinedQueryWrapper.QueryContext queryContext = new com.ixtatec.component.ddd.query.jdbc.combination.PreparedStatementQueryContext(
				"select id, title from book where id > ? order by id", "select count(1) from book where id > ?", 1);
		// id > 1 leaves 2..5: page 1 of size 3 holds 2, 3 and 4, the total is 4, and there are
		// ceil(4/3) = 2 pages.
		PagedList<Map<String, Object>> page = queryManager.combinedQueryForRecords(queryContext, 1, 3);
		assertEquals(Arrays.<Object>asList(2L, 3L, 4L), ids(page.getItems()));
		assertEquals(4, page.getTotalItemCount());
		assertEquals(2, page.getTotalPageCount());
		// Page 3 lies past the last page and comes back empty rather than failing.
		assertEquals(Arrays.<Object>asList(), ids(queryManager.combinedQueryForRecords(queryContext, 3, 3).getItems()));

		queryContext = new com.ixtatec.component.ddd.query.jdbc.combination.StatementQueryContext(
				"select id, title from book where id > 1 order by id", "select count(1) from book where id > 1");
		// Page 2 of size 3 over ids 2..5 holds only 5.
		assertEquals(Arrays.<Object>asList(5L), ids(queryManager.combinedQueryForRecords(queryContext, 2, 3).getItems()));

		queryContext = new com.ixtatec.component.ddd.query.jdbc.combination.PreparedStatementQueryContext("SELECT id, title FROM book WHERE id > ? ORDER BY id", 1);
		// Without a count statement the total comes from the query itself: 4 rows above id 1 here,
		// and 5 for the plain statement below.
		assertEquals(4, queryManager.combinedQueryForRecords(queryContext, 1, 3).getTotalItemCount());
		queryContext = new com.ixtatec.component.ddd.query.jdbc.combination.StatementQueryContext("SELECT id, title FROM book ORDER BY id");
		assertEquals(5, queryManager.combinedQueryForRecords(queryContext, 1, 3).getTotalItemCount());
	}
}
