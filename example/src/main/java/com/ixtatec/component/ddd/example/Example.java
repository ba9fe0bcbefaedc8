/*
 * A runnable demo. It starts a Spring context over the whole framework package with an H2 database
 * and an Ehcache-backed cache manager, fills a book table with three titles, and builds a Library
 * model with an injected repository and Lending service. It then pages the books through the query
 * manager, loading each row's model through the repository, and prints page 1. Finally it sends a
 * 'borrowed' event for book 1 that Librarian consumes, and the finally block shuts the Ehcache
 * manager down before closing the context.
 */
package com.ixtatec.component.ddd.example;

import com.ixtatec.component.ddd.annotation.Around;
import com.ixtatec.component.ddd.annotation.Introduce;
import com.ixtatec.component.ddd.annotation.Model;
import com.ixtatec.component.ddd.annotation.OnEvent;
import com.ixtatec.component.ddd.annotation.Send;
import com.ixtatec.component.ddd.message.DomainMessage;
import com.ixtatec.component.ddd.model.ModelEnhancer;
import com.ixtatec.component.ddd.model.ModelLoader;
import com.ixtatec.component.ddd.pagination.PagedList;
import com.ixtatec.component.ddd.query.jdbc.DefaultQueryManager;
import com.ixtatec.component.ddd.query.jdbc.model.PreparedStatementQueryContext;

import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.ehcache.EhCacheCacheManager;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.stereotype.Component;

/**
 * Pages books through the model container and sends an event about one of them.
 */
public class Example {

	@Model
	public static class Book {
		final long id;
		final String title;

		Book(long id, String title) {
			this.id = id;
			this.title = title;
		}

		@Override
		public String toString() {
			return id + " '" + title + "'";
		}
	}

	/** Its lookups pass through the "domainCache" interceptor wherever a model receives it. */
	@Introduce("domainCache")
	@Component
	public static class BookRepository {
		@Autowired
		JdbcTemplate jdbcTemplate;

		@Around
		public Book findBook(Long id) {
			return new Book(id, jdbcTemplate.queryForObject("select title from book where id = ?", String.class, id));
		}
	}

	@Introduce("message")
	@Component
	public static class Lending {
		@Send("borrowed")
		public DomainMessage borrow(Book book) {
			return new DomainMessage(book);
		}
	}

	@Component
	public static class Librarian {
		@OnEvent("borrowed")
		public String onBorrowed(Book book) {
			return book.title + " is lent out";
		}
	}

	/** A model whose dependencies the container injects and proxies. */
	@Model
	public static class Library {
		@Autowired
		BookRepository books;
		@Autowired
		Lending lending;
	}

	public static class Beans {
		@Bean
		public JdbcTemplate jdbcTemplate() {
			// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between the separate
			// connections that DriverManagerDataSource opens.
			return new JdbcTemplate(new DriverManagerDataSource("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1"));
		}

		@Bean
		public EhCacheCacheManager cacheManager() {
			// CacheConfiguration(name, 1000) caps 'modelCache' at 1000 entries on the heap.
			Configuration configuration = new Configuration().name("example").cache(new CacheConfiguration("modelCache", 1000));
			return new EhCacheCacheManager(net.sf.ehcache.CacheManager.newInstance(configuration));
		}
	}

	public static void main(String[] args) {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		// Scanning the whole package also picks up the Component classes nested in Example.
		context.scan("com.ixtatec.component.ddd");
		context.register(Beans.class);
		context.refresh();
		try {
			JdbcTemplate jdbcTemplate = context.getBean(JdbcTemplate.class);
			jdbcTemplate.execute("create table book (id bigint primary key, title varchar(40))");
			String[] titles = { "Dune", "Emma", "Ulysses" };
			for (int i = 0; i < titles.length; i++) {
				jdbcTemplate.update("insert into book (id, title) values (?, ?)", i + 1, titles[i]);
			}

			// library is final so the anonymous loader can capture it; for each id, the loader
			// goes through the model's injected repository.
			final Library library = context.getBean(ModelEnhancer.class).makeModel(Library.class);
			ModelLoader loader = new ModelLoader() {
				public Object loadModel(Object identifier) {
					return library.books.findBook((Long) identifier);
				}
			};
			// With 3 books and 2 a page, page 1 holds ids 1 and 2 (Dune and Emma), and there are 2
			// pages.
			PagedList<Object> page = context.getBean(DefaultQueryManager.class).queryForModels(Book.class,
					new PreparedStatementQueryContext("select id from book order by id").countSql("select count(1) from book"), loader, 1, 2);
			System.out.println("Page " + page.getCurrentPageIndex() + " of " + page.getTotalPageCount() + " (" + page.getTotalItemCount() + " books): " + page.getItems());

			// For this book, Librarian.onBorrowed returns 'Dune is lent out'.
			DomainMessage message = library.lending.borrow(library.books.findBook(1L));
			System.out.println("Event result: " + message.getEventResult());
		} finally {
			// The Ehcache CacheManager is shut down explicitly, inside finally so that it happens
			// even when an earlier step throws.
			context.getBean(EhCacheCacheManager.class).getCacheManager().shutdown();
			context.close();
		}
	}
}
