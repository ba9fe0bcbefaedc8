/*
 * Builds query wrappers lazily and keeps them per key: one identifier query wrapper per model
 * class and one mapping query wrapper per query name, each built on the shared JdbcTemplate and
 * the cache factory for its kind, plus one combined query wrapper made on first use.
 * queryForModels asks the class's wrapper for a page of identifiers, then hands that paged list to
 * the model container with the class and loader before returning it. Reset calls keep a wrapper
 * registered, remove calls drop it without resetting it, and clear calls drop every wrapper of a
 * kind and reset each one. destroy clears both kinds when the bean shuts down.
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
import com.ixtatec.component.ddd.query.jdbc.model.IdentifierQueryWrapper;
import com.ixtatec.component.ddd.query.jdbc.model.IdentifierQueryWrapperImpl;
import com.ixtatec.component.ddd.query.jdbc.model.SimpleGuavaCacheQueryCacheFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Default implementation of {@link QueryManager}.
 */
@Component
public class DefaultQueryManager implements QueryManager, DisposableBean {

  private final IdentifierQueryWrapper.QueryCacheFactory idQueryCacheFactory;
  private final MappingQueryWrapper.QueryCacheFactory mappingQueryCacheFactory;
  /**
   * Filled on demand by getModelQuery; a concurrent map so lookups and inserts from several
   * threads need no extra locking.
   */
  private final ConcurrentMap<Class<?>, IdentifierQueryWrapper> modelQueries = new ConcurrentHashMap<Class<?>, IdentifierQueryWrapper>();
  /**
   * Filled on demand by getMappingQuery, keyed by the caller's query name.
   */
  private final ConcurrentMap<String, MappingQueryWrapper> mappingQueries = new ConcurrentHashMap<String, MappingQueryWrapper>();
  private final JdbcTemplate jdbcTemplate;

  private CachingModelContainer modelContainer;
  //There is one combinedQuery for one QueryManager
  private CombinedQueryWrapper combinedQuery;

  /**
   * Uses the Guava-backed cache factories; the mapping one is fully qualified because both classes
   * share a simple name.
   */
  @Autowired(required=false)
  public DefaultQueryManager(JdbcTemplate jdbcTemplate,
      CachingModelContainer modelContainer) {
      this(jdbcTemplate, modelContainer, new SimpleGuavaCacheQueryCacheFactory(),
          new com.ixtatec.component.ddd.query.jdbc.map.SimpleGuavaCacheQueryCacheFactory());
  }

  /**
   * Both constructors are marked required=false, so Spring picks the one whose parameters it can
   * satisfy most fully; this one is chosen when both cache factories are available as beans.
   */
  @Autowired(required=false)
  public DefaultQueryManager(JdbcTemplate jdbcTemplate,
      CachingModelContainer modelContainer,
      IdentifierQueryWrapper.QueryCacheFactory idQueryCacheFactory,
      MappingQueryWrapper.QueryCacheFactory mappingQueryCacheFactory) {
    this.jdbcTemplate = jdbcTemplate;
    this.modelContainer = modelContainer;
    this.idQueryCacheFactory = idQueryCacheFactory;
    this.mappingQueryCacheFactory = mappingQueryCacheFactory;
  }

  /**
   * @inheritDoc
   */
  @Override
  public IdentifierQueryWrapper getModelQuery(Class<?> modelClass) {
    // Checked first so the common case, an existing wrapper, creates nothing.
    IdentifierQueryWrapper idQueryWrapper = modelQueries.get(modelClass);
    if (idQueryWrapper == null) {
      idQueryWrapper = new IdentifierQueryWrapperImpl(jdbcTemplate, idQueryCacheFactory);
      // Two threads may both build a wrapper here; putIfAbsent stores only the first, and the
      // other thread drops its own and returns the stored one, so every caller gets the same
      // wrapper for a class.
      IdentifierQueryWrapper cachedIdQueryWrapper = modelQueries.putIfAbsent(modelClass, idQueryWrapper);
      if (cachedIdQueryWrapper != null) {
        idQueryWrapper = cachedIdQueryWrapper;
      }
    }
    return idQueryWrapper;
  }

  /**
   * @inheritDoc
   */
  @Override
  public MutablePagedList<Object> queryForModels(Class<?> modelClass,
      IdentifierQueryWrapper.QueryContext queryContext,
      ModelLoader modelLoader,
      int pageIndex, int pageSize) {
    IdentifierQueryWrapper idQueryWrapper = getModelQuery(modelClass);
    MutablePagedList<Object> pagedList = idQueryWrapper.identifiers(
        queryContext,
        pageIndex, pageSize);
    // The list returned is the one the identifier wrapper produced, after the container has been
    // given it together with the class and loader.
    modelContainer.identifiersToModels(pagedList, modelClass, modelLoader);
    return pagedList;
  }

  /**
   * @inheritDoc
   */
  @Override
  public MappingQueryWrapper getMappingQuery(String queryName) {
    MappingQueryWrapper mappingQueryWrapper = mappingQueries.get(queryName);
    if (mappingQueryWrapper == null) {
      mappingQueryWrapper = new MappingQueryWrapperImpl(jdbcTemplate, mappingQueryCacheFactory);
      // Same race handling as getModelQuery: the first wrapper stored for a name wins.
      MappingQueryWrapper cachedMappingQueryWrapper = mappingQueries.putIfAbsent(queryName, mappingQueryWrapper);
      if (cachedMappingQueryWrapper != null) {
        mappingQueryWrapper = cachedMappingQueryWrapper;
      }
    }
    return mappingQueryWrapper;
  }

  /**
   * @inheritDoc
   */
  @Override
  public PagedList<Map<String, Object>> queryForRecords(String queryName,
      MappingQueryWrapper.QueryContext queryContext,
      int pageIndex, int pageSize) {
    MappingQueryWrapper mappingQueryWrapper = getMappingQuery(queryName);
    return mappingQueryWrapper.records(queryContext, pageIndex, pageSize);
  }

  /**
   * @inheritDoc
   */
  @Override
  public CombinedQueryWrapper getCombinedQuery() {
    // Created on the first call and reused for every later call on this manager.
    if (combinedQuery == null) {
      combinedQuery = new CombinedQueryWrapperImpl(jdbcTemplate);
    }
    return combinedQuery;
  }

  /**
   * @inheritDoc
   */
  @Override
  public PagedList<Map<String, Object>> combinedQueryForRecords(CombinedQueryWrapper.QueryContext queryContext,
      int pageIndex, int pageSize) {
    return getCombinedQuery().records(queryContext, pageIndex, pageSize);
  }

  /**
   * @inheritDoc
   */
  @Override
  public IdentifierQueryWrapper removeModelQuery(Class<?> modelClass) {
    // The wrapper is only unmapped, not reset; the next getModelQuery for the class builds a new
    // one.
    return modelQueries.remove(modelClass);
  }

  /**
   * @inheritDoc
   */
  @Override
  public MappingQueryWrapper removeMappingQuery(String queryName) {
    return mappingQueries.remove(queryName);
  }

  /**
   * @inheritDoc
   */
  @Override
  public void resetModelQuery(Class<?> modelClass) {
    // Looks up without creating, so resetting an unknown class is a no-op.
    IdentifierQueryWrapper idQueryWrapper = modelQueries.get(modelClass);
    if (idQueryWrapper != null) {
      idQueryWrapper.reset();
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  public void resetMappingQuery(String queryName) {
    MappingQueryWrapper mappingQueryWrapper = mappingQueries.get(queryName);
    if (mappingQueryWrapper != null) {
      mappingQueryWrapper.reset();
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  public void clearModelQueries() {
    // The wrappers are copied before the map is cleared, so lookups made after the clear build
    // fresh wrappers while the old ones are reset from the copy.
    Map<Class<?>, IdentifierQueryWrapper> queryWrappers = new HashMap<Class<?>, IdentifierQueryWrapper>(modelQueries);
    modelQueries.clear();
    for (Class<?> modelClass : queryWrappers.keySet()) {
      IdentifierQueryWrapper queryWrapper = queryWrappers.get(modelClass);
      queryWrapper.reset();
    }
    queryWrappers.clear();
  }

  /**
   * @inheritDoc
   */
  @Override
  public void clearMappingQueries() {
    // Same copy, clear, then reset order as clearModelQueries.
    Map<String, MappingQueryWrapper> queryWrappers = new HashMap<String, MappingQueryWrapper>(mappingQueries);
    mappingQueries.clear();
    for (String queryName : queryWrappers.keySet()) {
      MappingQueryWrapper queryWrapper = queryWrappers.get(queryName);
      queryWrapper.reset();
    }
    queryWrappers.clear();
  }

  /**
   * @inheritDoc
   */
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

  /**
   * Clears all the {@link IdentifierQueryWrapper} and {@link MappingQueryWrapper}s on shut-down.
   */
  @Override
  public void destroy() throws Exception {
    // Both kinds of wrappers are reset and dropped; the combined query is left as it is.
    clearAllQueries();
  }

  @Override
  public IdentifierQueryWrapper.QueryCacheFactory getIdentifierQueryCacheFactory() {
    return idQueryCacheFactory;
  }

  @Override
  public MappingQueryWrapper.QueryCacheFactory getMappingQueryCacheFactory() {
    return mappingQueryCacheFactory;
  }
}
