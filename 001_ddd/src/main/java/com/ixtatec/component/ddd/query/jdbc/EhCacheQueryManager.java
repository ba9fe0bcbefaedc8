/*
 * Hands out query wrappers, creating them on first request and reusing them after: one
 * IdentifierQueryWrapper per model class and one MappingQueryWrapper per query name, each built
 * over the shared JdbcTemplate and a cache factory made from the model container's cache manager.
 * The queryFor methods look up or create the wrapper and run one paged query through it. The model
 * path then hands the page of identifiers to the container with the loader. Remove, reset and
 * clear act only on wrappers already registered, and a removed or cleared entry is recreated empty
 * by the next lookup.
 */
package com.ixtatec.component.ddd.query.jdbc;

import com.ixtatec.component.ddd.model.CachingModelContainer;
import com.ixtatec.component.ddd.model.ModelLoader;
import com.ixtatec.component.ddd.pagination.MutablePagedList;
import com.ixtatec.component.ddd.pagination.PagedList;
import com.ixtatec.component.ddd.query.jdbc.combination.CombinedQueryWrapper;
import com.ixtatec.component.ddd.query.jdbc.combination.CombinedQueryWrapperImpl;
import com.ixtatec.component.ddd.query.jdbc.map.MappingQueryWrapper;
import com.ixtatec.component.ddd.query.jdbc.map.MappingQueryWrapperImpl;
import com.ixtatec.component.ddd.query.jdbc.model.EhCacheQueryCacheFactory;
import com.ixtatec.component.ddd.query.jdbc.model.IdentifierQueryWrapper;
import com.ixtatec.component.ddd.query.jdbc.model.IdentifierQueryWrapperImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * A {@link QueryManager} storing {@link IdentifierQueryWrapper} and
 * {@link MappingQueryWrapper} using EhCache as the {@code QUERY} 1st
 * level cache and {@link JdbcTemplate} as the {@code QUERY} executor.
 */
@Component
public class EhCacheQueryManager implements QueryManager {
    
    /**
     * Built once in the constructor and passed to every wrapper of its kind, so all identifier
     * wrappers share one factory and all mapping wrappers share the other.
     */
    private final IdentifierQueryWrapper.QueryCacheFactory idQueryCacheFactory;
    private final MappingQueryWrapper.QueryCacheFactory mappingQueryCacheFactory;

    /**
     * Concurrent maps; lookups that create entries are synchronized, and remove, reset and clear
     * may run beside them.
     */
    private final Map<Class<?>, IdentifierQueryWrapper> modelQueries = new ConcurrentHashMap<>();
    /**
     * Keyed by the caller's query name, so two calls with the same name share one wrapper and its
     * cached results.
     */
    private final Map<String, MappingQueryWrapper>      mappingQueries = new ConcurrentHashMap<>();
    private final JdbcTemplate jdbcTemplate;
    /**
     * Supplies the cache manager for both factories and later converts identifier pages into
     * models.
     */
    private CachingModelContainer modelContainer;
    
    // simply use single object here
    private CombinedQueryWrapper combinedQuery;

    /**
     * Assumes a non-null container: its cache manager is read at once.
     */
    @Autowired
    public EhCacheQueryManager(final JdbcTemplate jdbcTemplate, final CachingModelContainer modelContainer) {
        this.jdbcTemplate = jdbcTemplate;
        this.modelContainer = modelContainer;
        this.idQueryCacheFactory = new EhCacheQueryCacheFactory(modelContainer.getCacheManager());
        // A second class with the same simple name from the map package, so it is written fully
        // qualified.
        this.mappingQueryCacheFactory = new com.ixtatec.component.ddd.query.jdbc.map.EhCacheQueryCacheFactory(modelContainer.getCacheManager());
    }

    @Override
    public synchronized IdentifierQueryWrapper getModelQuery(final Class<?> modelClass) {
        // The method is synchronized because get followed by put is not atomic even on a
        // ConcurrentHashMap; without it two threads could each create and register a wrapper for
        // the same class.
        IdentifierQueryWrapper idQueryWrapper = modelQueries.get(modelClass);
        if (idQueryWrapper == null) {
            idQueryWrapper = new IdentifierQueryWrapperImpl(jdbcTemplate, idQueryCacheFactory);
            modelQueries.put(modelClass, idQueryWrapper);
        }
        return idQueryWrapper;
    }

    @Override
    public MutablePagedList<Object> queryForModels(final Class<?> modelClass, final IdentifierQueryWrapper.QueryContext queryContext, final ModelLoader modelLoader,
                                                   final int pageIndex, final int pageSize) {
        final IdentifierQueryWrapper idQueryWrapper = getModelQuery(modelClass);
        // The identifiers are fetched first and the same list object is returned after the
        // container has worked on it, so the caller receives what identifiersToModels left in it.
        final MutablePagedList<Object> pagedList = idQueryWrapper.identifiers(queryContext, pageIndex, pageSize);
        modelContainer.identifiersToModels(pagedList, modelClass, modelLoader);
        return pagedList;
    }

    @Override
    public synchronized MappingQueryWrapper getMappingQuery(final String queryName) {
        // Same check-then-create pattern as getModelQuery, guarded by the same instance lock.
        MappingQueryWrapper mappingQueryWrapper = mappingQueries.get(queryName);
        if (mappingQueryWrapper == null) {
            mappingQueryWrapper = new MappingQueryWrapperImpl(jdbcTemplate, mappingQueryCacheFactory);
            mappingQueries.put(queryName, mappingQueryWrapper);
        }
        return mappingQueryWrapper;
    }

    @Override
    public PagedList<Map<String, Object>> queryForRecords(final String queryName, final MappingQueryWrapper.QueryContext queryContext, final int pageIndex, final int pageSize) {
        final MappingQueryWrapper mappingQueryWrapper = getMappingQuery(queryName);
        return mappingQueryWrapper.records(queryContext, pageIndex, pageSize);
    }

    @Override
    public CombinedQueryWrapper getCombinedQuery() {
        // One wrapper serves every combined query; it holds only the JdbcTemplate, so the query
        // itself travels in the context passed to records.
        if (combinedQuery == null) {
            combinedQuery = new CombinedQueryWrapperImpl(jdbcTemplate);
        }
        return combinedQuery;
    }

    @Override
    public PagedList<Map<String, Object>> combinedQueryForRecords(final CombinedQueryWrapper.QueryContext queryContext, int pageIndex, int pageSize) {
        return getCombinedQuery().records(queryContext, pageIndex, pageSize);
    }

    @Override
    public IdentifierQueryWrapper removeModelQuery(final Class<?> modelClass) {
        // Returns null when no wrapper was registered; a later getModelQuery builds a new one with
        // an empty cache.
        return modelQueries.remove(modelClass);
    }

    @Override
    public MappingQueryWrapper removeMappingQuery(final String queryName) {
        return mappingQueries.remove(queryName);
    }

    @Override
    public void resetModelQuery(final Class<?> modelClass) {
        // Unlike remove, this keeps the same wrapper registered and only calls its reset; an
        // unknown class is ignored rather than creating one.
        final IdentifierQueryWrapper idQueryWrapper = modelQueries.get(modelClass);
        if (idQueryWrapper != null) {
            idQueryWrapper.reset();
        }
    }

    @Override
    public void resetMappingQuery(final String queryName) {
        final MappingQueryWrapper mappingQueryWrapper = mappingQueries.get(queryName);
        if (mappingQueryWrapper != null) {
            mappingQueryWrapper.reset();
        }
    }

    @Override
    public void clearModelQueries() {
        // Drops every registration at once; wrappers already handed to callers stay usable, but
        // later lookups create new ones.
        modelQueries.clear();
    }

    @Override
    public void clearMappingQueries() {
        mappingQueries.clear();
    }

    @Override
    public void clearAllQueries() {
        clearModelQueries();
        clearMappingQueries();
    }

    @Override
    public CachingModelContainer getModelContainer() {
        return modelContainer;
    }

    @Override
    public JdbcTemplate getJdbcTemplate() {
        return jdbcTemplate;
    }
}
