/*
 * Checks, through a Spring context, how MemcacheCacheManager serves caches. It must return the
 * declared "books" bean as its cache of that name, create "films" on first request, and pass a
 * replacement client to both. One memcached process serves every test in the class: it is started
 * before them and destroyed after them.
 */
package com.ixtatec.component.ddd.cache.memcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.net.Socket;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.utils.AddrUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.cache.Cache;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;

/**
 * Runs against a real memcached started on a free loopback port.
 */
public class MemcacheCacheManagerTest {

	/**
	 * These fields are static because the Beans config reads client while the context is built, so
	 * startMemcached must have run first.
	 */
	private static Process memcached;
	private static String address;
	private static MemcachedClient client;

	public static class Beans {
		@Bean
		public MemcacheCache books() {
			return new MemcacheCache();
		}

		@Bean
		public MemcacheCacheManager cacheManager() {
			MemcacheCacheManager cacheManager = new MemcacheCacheManager();
			cacheManager.setClient(client);
			return cacheManager;
		}
	}

	@BeforeClass
	public static void startMemcached() throws Exception {
		int port;
		// Binding port 0 lets the OS pick a free port, which is released before memcached is told
		// to use it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// memcached will not start as root without -u, so the flag is added only when the tests
		// run as root.
		String user = "root".equals(System.getProperty("user.name")) ? " -u root" : "";
		// -U 0 turns off UDP, leaving only the TCP port the client uses.
		memcached = Runtime.getRuntime().exec("memcached -l 127.0.0.1 -U 0 -p " + port + user);
		address = "127.0.0.1:" + port;
		// Polls with a TCP connect every 50 ms. After 101 failed attempts, about five seconds, the
		// last connection error is thrown.
		for (int i = 0; ; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception ex) {
				if (i == 100) {
					throw ex;
				}
				Thread.sleep(50);
			}
		}
		client = new XMemcachedClientBuilder(AddrUtil.getAddresses(address)).build();
	}

	@AfterClass
	public static void stopMemcached() throws Exception {
		client.shutdown();
		memcached.destroy();
	}

	@Test
	public void cachesPutGetEvictAndFollowTheClient() throws Exception {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Beans.class);
		MemcacheCacheManager cacheManager = context.getBean(MemcacheCacheManager.class);
		MemcacheCache books = (MemcacheCache) cacheManager.getCache("books");
		assertSame(context.getBean("books"), books);
		assertSame(client, books.getClient());

		books.put("isbn-1", "Dune");
		assertEquals("Dune", books.get("isbn-1").get());
		assertEquals("Dune", books.get("isbn-1", String.class));
		try {
			// A String stored under the key and asked for as Integer must raise
			// IllegalStateException rather than be returned.
			books.get("isbn-1", Integer.class);
			fail("a value of another type must not be returned");
		} catch (IllegalStateException expected) {
		}
		books.evict("isbn-1");
		assertNull(books.get("isbn-1"));
		assertNull(books.get("isbn-1", String.class));

		// "films" is not declared as a bean, so the manager must create and register it and then
		// return the same instance.
		Cache films = cacheManager.getCache("films");
		assertTrue(cacheManager.getCacheNames().contains("films"));
		assertSame(films, cacheManager.getCache("films"));

		MemcachedClient newClient = new XMemcachedClientBuilder(AddrUtil.getAddresses(address)).build();
		try {
			// The new client must reach both the bean-declared cache and the cache created on
			// demand; for films, the native cache is the client itself.
			cacheManager.updateClient(newClient);
			assertSame(newClient, books.getClient());
			assertSame(newClient, films.getNativeCache());
			films.put("alien", 1979);
			assertEquals(Integer.valueOf(1979), films.get("alien", Integer.class));
		} finally {
			newClient.shutdown();
			context.close();
		}
	}
}
