/*
 * Spring cache manager backed by one memcached client. At load time it collects every
 * MemcacheCache bean from the bean factory and points each one at the manager's client. Any cache
 * name requested later that is not yet registered is created on demand with that client.
 * updateClient swaps the client and re-points all managed caches. The factory must be a
 * ListableBeanFactory, and the client must be set before caches load or IllegalStateException is
 * thrown.
 */
package com.ixtatec.component.ddd.cache.memcache;

import java.util.ArrayList;
import java.util.Collection;

import net.rubyeye.xmemcached.MemcachedClient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.cache.Cache;
import org.springframework.cache.support.AbstractCacheManager;

/**
 * 一级缓存管理
 *
 */
public class MemcacheCacheManager extends AbstractCacheManager implements BeanFactoryAware {

    protected final Log logger = LogFactory.getLog(getClass());

    private MemcachedClient client;

    private ListableBeanFactory beanFactory;

    @Override
    protected Collection<? extends Cache> loadCaches() {
        // Fails before the bean lookup if no client has been set.
        this.checkState();

        Collection<MemcacheCache> caches = this.beanFactory.getBeansOfType(MemcacheCache.class).values();

        if (logger.isInfoEnabled()) {
            logger.info("Memcaches " + caches + " loaded.");
        }

        // Overwrites whatever client each bean was configured with, so all loaded caches share the
        // manager's client.
        this.updateCaches(caches);

        return caches;
    }

    @Override
    public Cache getCache(String name) {
        Cache cache = super.getCache(name);

        // On a miss in the registry the cache is created and registered, so once a client is set
        // this method never returns null.
        if (cache == null) {
            if (logger.isInfoEnabled()) {
                logger.info("Cache [" + name + "] not found in this manager, creating a new one...");
            }

            checkState();

            cache = new MemcacheCache(name, client);
            super.addCache(cache);
        }

        return cache;
    }

    public void setClient(MemcachedClient client) {
        this.client = client;
    }

    public MemcachedClient getClient() {
        return client;
    }

    public void updateClient(MemcachedClient client) {
        this.setClient(client);
        this.checkState();
        // Every name is already registered, so getManagedCaches gets existing caches back from
        // getCache and creates none.
        this.updateCaches(this.getManagedCaches());
    }

    private Collection<Cache> getManagedCaches() {
        Collection<String> cacheNames = getCacheNames();
        Collection<Cache> caches = new ArrayList<Cache>(cacheNames.size());
        for (String cacheName : cacheNames) {
            caches.add(this.getCache(cacheName));
        }
        return caches;
    }

    private void checkState() {
        if (client == null) {
            throw new IllegalStateException("MemcachedClient must not be null.");
        }
    }

    private void updateCaches(Collection<? extends Cache> caches) {
        if (caches == null || caches.isEmpty()) {
            return;
        }

        for (Cache cache : caches) {
            // Caches of other types are left untouched.
            if (cache instanceof MemcacheCache) {
                MemcacheCache memcacheCache = (MemcacheCache) cache;
                memcacheCache.setClient(this.client);
            }
        }
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) {
        if (!(beanFactory instanceof ListableBeanFactory)) {
            throw new IllegalStateException("Cannot load memcaches in a non-listable BeanFactory: " + beanFactory);
        }
        this.beanFactory = (ListableBeanFactory) beanFactory;
    }
}
