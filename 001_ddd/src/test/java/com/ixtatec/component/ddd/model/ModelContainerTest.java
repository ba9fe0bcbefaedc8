/*
 * Boots a context from the model package, with an Ehcache-backed model cache that registers
 * EhCacheEventListenerFactory. Using it, the tests drive DefaultModelContainer along three paths.
 * The first is field injection when a model is made. The second is repository lookups routed
 * through the "domainCache" interceptor that BookRepository names. The third is start, update and
 * stop calls on a LifeCycle model as it is put, replaced, evicted and cleared. The context and the
 * Ehcache manager are shared by every test and shut down after all of them.
 */
package com.ixtatec.component.ddd.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixtatec.component.ddd.annotation.Around;
import com.ixtatec.component.ddd.annotation.Introduce;
import com.ixtatec.component.ddd.annotation.Model;
import com.ixtatec.component.ddd.model.lifecycle.EhCacheEventListenerFactory;
import com.ixtatec.component.ddd.model.lifecycle.LifeCycle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;

import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.CacheConfiguration.CacheEventListenerFactoryConfiguration;
import net.sf.ehcache.config.Configuration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.NoUniqueBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.CacheManager;
import org.springframework.cache.ehcache.EhCacheCacheManager;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;

public class ModelContainerTest {

	@Model
	public static class Book {
	}

	@Introduce("domainCache")
	public static class BookRepository {
		int loads;

		/**
		 * Only this overload is marked Around. It counts its calls and returns null for an id of
		 * zero or less.
		 */
		@Around
		public Book findBook(Long id) {
			loads++;
			return id > 0 ? new Book() : null;
		}

		public Book findBook(String title) {
			return new Book();
		}
	}

	@Model
	public static class Library {
		@Autowired
		BookRepository books;
		@Resource(name = "city")
		String city;
	}

	@Model
	public static class Annex {
		/**
		 * No bean is named "archive", so making an Annex must fail.
		 */
		@Autowired
		@Qualifier("archive")
		BookRepository books;
	}

	@Model
	public static class Clerk {
		/**
		 * Two String beans, city and country, match by type, so this injection is ambiguous.
		 */
		@Autowired
		String name;
	}

	@Model
	public static class Lamp implements LifeCycle {
		final List<String> calls = new ArrayList<String>();

		public void start() {
			calls.add("start");
		}

		public void stop() {
			calls.add("stop");
		}

		public void update() {
			calls.add("update");
		}
	}

	public static class Beans {
		@Bean
		public CacheManager cacheManager() {
			// The cache must carry MODEL_CACHE_NAME because the container looks it up by that
			// name. 100 is the cache's entry limit.
			CacheConfiguration modelCache = new CacheConfiguration(DefaultModelContainer.MODEL_CACHE_NAME, 100)
					.cacheEventListenerFactory(new CacheEventListenerFactoryConfiguration().className(EhCacheEventListenerFactory.class.getName()));
			Configuration configuration = new Configuration().name("modelContainerTest").cache(modelCache);
			return new EhCacheCacheManager(net.sf.ehcache.CacheManager.newInstance(configuration));
		}

		@Bean
		public BookRepository bookRepository() {
			return new BookRepository();
		}

		@Bean
		public String city() {
			return "Paris";
		}

		@Bean
		public String country() {
			return "France";
		}
	}

	private static AnnotationConfigApplicationContext context;
	private static DefaultModelContainer container;

	@BeforeClass
	public static void startContext() {
		context = new AnnotationConfigApplicationContext();
		context.scan("com.ixtatec.component.ddd.model");
		context.register(Beans.class);
		context.refresh();
		container = context.getBean(DefaultModelContainer.class);
	}

	@AfterClass
	public static void closeContext() {
		context.close();
		((EhCacheCacheManager) container.getCacheManager()).getCacheManager().shutdown();
	}

	@Test
	public void makeModelInjectsDependenciesAndIntroducesInterceptors() {
		Library library = container.makeModel(Library.class);
		assertEquals("Paris", library.city);
		// books is a proxy because BookRepository carries Introduce, which shows that injected
		// dependencies pass through ModelProxyConfig.
		assertTrue(AopUtils.isAopProxy(library.books));
		try {
			container.makeModel(Annex.class);
			fail("a required qualified dependency is missing");
		} catch (BeanInitializationException expected) {
		}
		try {
			container.makeModel(Clerk.class);
			fail("two beans match the dependency");
		} catch (NoUniqueBeanDefinitionException expected) {
		}
	}

	@Test
	public void repositoryLookupsAreServedFromTheModelContainer() {
		BookRepository repository = context.getBean(BookRepository.class);
		Library library = container.makeModel(Library.class);
		Book book = library.books.findBook(1L);
		// The second call with the same id is served from the model cache: loads stays at 1, and
		// the book sits under ModelKey(Book.class, 1L).
		assertSame(book, library.books.findBook(1L));
		assertEquals(1, repository.loads);
		assertSame(book, container.getModel(new ModelKey(Book.class, 1L)));

		// A null result is not cached, so both calls with 0 reach the repository and loads goes
		// from 1 to 2 to 3.
		assertNull(library.books.findBook(0L));
		assertNull(library.books.findBook(0L));
		assertEquals(3, repository.loads);
		// The unmarked overload bypasses the cache, so each call yields a new Book.
		assertNotSame(library.books.findBook("Dune"), library.books.findBook("Dune"));
	}

	@Test
	public void cachedModelsFollowTheirLifeCycle() {
		Lamp lamp = new Lamp();
		ModelKey key = new ModelKey(Lamp.class, 7L);
		container.addModel(key, lamp);
		// The first put gives start, the put of the same key gives update, and removeModel gives
		// stop.
		container.addModel(key, lamp);
		assertSame(lamp, container.removeModel(key));
		assertEquals(Arrays.asList("start", "update", "stop"), lamp.calls);

		container.addModel(key, lamp);
		// After the re-add gives start, clearing the cache with that entry present gives one more
		// stop.
		container.clearModelCache();
		assertEquals(Arrays.asList("start", "update", "stop", "start", "stop"), lamp.calls);
	}
}
