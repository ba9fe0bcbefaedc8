/*
 * Saves a Reader through Hibernate on an in-memory H2 database, then loads it in a fresh session.
 * ModelEnhanceInterceptor is installed as the Hibernate interceptor. The test checks that entities
 * Hibernate builds get their @Resource field filled from the Spring context. Because city is
 * @Transient it is never stored, so "Paris" on the loaded entity can only come from injection.
 */
package com.ixtatec.component.ddd.hibernate4;

import static org.junit.Assert.assertEquals;

import com.ixtatec.component.ddd.annotation.Model;

import javax.annotation.Resource;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;
import org.junit.Test;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;

public class ModelEnhanceInterceptorTest {

	@Entity
	@Table(name = "reader")
	@Model
	public static class Reader {
		@Id
		Long id;
		String name;
		@Transient
		@Resource(name = "city")
		String city;
	}

	public static class Beans {
		@Bean
		public ConcurrentMapCacheManager cacheManager() {
			return new ConcurrentMapCacheManager();
		}

		@Bean
		public String city() {
			return "Paris";
		}
	}

	@Test
	public void hibernateBuildsModelsThroughTheContainer() {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		// The scans find the model container beans and the hibernate4 components.
		// ModelEnhanceInterceptor is also registered directly so it can be fetched as a bean and
		// handed to Hibernate.
		context.scan("com.ixtatec.component.ddd.model", "com.ixtatec.component.ddd.hibernate4");
		context.register(Beans.class, ModelEnhanceInterceptor.class);
		context.refresh();

		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections. hbm2ddl create
		// builds the reader table from the mapping.
		Configuration configuration = new Configuration().addAnnotatedClass(Reader.class)
				.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
				.setProperty("hibernate.connection.url", "jdbc:h2:mem:hibernate4;DB_CLOSE_DELAY=-1")
				.setProperty("hibernate.hbm2ddl.auto", "create")
				.setInterceptor(context.getBean(ModelEnhanceInterceptor.class));
		SessionFactory sessionFactory = configuration.buildSessionFactory(new StandardServiceRegistryBuilder().applySettings(configuration.getProperties()).build());
		try {
			Reader reader = new Reader();
			reader.id = 1L;
			reader.name = "Ann";
			Session session = sessionFactory.openSession();
			session.beginTransaction();
			session.save(reader);
			session.getTransaction().commit();
			session.close();

			// A second session is opened so get cannot return the saved instance from the first
			// session's cache; the entity must be rebuilt from its row.
			session = sessionFactory.openSession();
			Reader loaded = (Reader) session.get(Reader.class, 1L);
			session.close();
			assertEquals(Long.valueOf(1L), loaded.id);
			assertEquals("Ann", loaded.name);
			assertEquals("Paris", loaded.city);
		} finally {
			sessionFactory.close();
			context.close();
		}
	}
}
