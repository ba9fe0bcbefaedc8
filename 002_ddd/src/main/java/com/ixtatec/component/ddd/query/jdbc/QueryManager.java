package com.ixtatec.component.ddd.query.jdbc;

import com.ixtatec.component.ddd.model.CachingModelContainer;
import com.ixtatec.component.ddd.model.ModelLoader;
import com.ixtatec.component.ddd.pagination.MutablePagedList;
import com.ixtatec.component.ddd.pagination.PagedList;
import com.ixtatec.component.ddd.query.jdbc.combination.CombinedQueryWrapper;
import com.ixtatec.component.ddd.query.jdbc.map.MappingQueryWrapper;
import com.ixtatec.component.ddd.query.jdbc.model.IdentifierQueryWrapper;

import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * {@link QueryManager} manages access to {@link IdentifierQueryWrapper}s and
 * {@link MappingQueryWrapper}s.
 * <p>It is a one-stop access shop for {@link MappingQueryWrapper}s and {@link IdentifierQueryWrapper}s.</p>
 */
public interface QueryManager {

  /**
   * Gets the idQuery for a model class.
   * @param modelClass modelClass
   * @return the idQuery for the model class
   */
  IdentifierQueryWrapper getModelQuery(Class<?> modelClass);

  /**
   * Loads paged models from a data source.
   * @param modelClass model class.
   * @param queryContext the identifierQueryContext.
   * @param modelLoader the model loader.
   * @param pageIndex the page index.
   * @param pageSize the page size.
   */
  MutablePagedList<Object> queryForModels(Class<?> modelClass, IdentifierQueryWrapper.QueryContext queryContext, ModelLoader modelLoader, int pageIndex, int pageSize);

  /**
   * Gets the mapping query.
   * @param queryName queryName.
   * @return the mapping query for the name
   */
  MappingQueryWrapper getMappingQuery(String queryName);

  /**
   * Loads paged map records.
   * @param queryName query name
   * @param queryContext query context
   * @param pageIndex page index
   * @param pageSize page size
   */
  PagedList<Map<String, Object>> queryForRecords(String queryName, MappingQueryWrapper.QueryContext queryContext, int pageIndex, int pageSize);

  /**
   * Gets the combined query.
   * @return the combined query
   */
  CombinedQueryWrapper getCombinedQuery();

  /**
   * Loads paged map records.
   * @param queryContext query context
   * @param pageIndex page index
   * @param pageSize page size
   */
  PagedList<Map<String, Object>> combinedQueryForRecords(CombinedQueryWrapper.QueryContext queryContext, int pageIndex, int pageSize);

  /**
   * Removes the {@link #getModelQuery(Class) idQuery} associated with a model class.
   * @param modelClass model Class.
   * @return the removed idQuery or null if one doesn't exist.
   */
  IdentifierQueryWrapper removeModelQuery(Class<?> modelClass);

  /**
   * Removes the {@link #getMappingQuery(String) mapping query} associated with a name.
   * @param queryName query name.
   * @return the removed mappingQuery or null if one doesn't exist.
   */
  MappingQueryWrapper removeMappingQuery(String queryName);

  /**
   * Resets the {@link #getModelQuery(Class) idQuery} of a model class, if one exists.
   * @param modelClass model class.
   */
  void resetModelQuery(Class<?> modelClass);

  /**
   * Resets the {@link #getMappingQuery(String) mapping query} of a name, if one exists.
   * @param queryName query name.
   */
  void resetMappingQuery(String queryName);

  /**
   * Clears and resets all the {@link IdentifierQueryWrapper}s.
   */
  void clearModelQueries();

  /**
   * Clears and resets all the {@link MappingQueryWrapper}s.
   */
  void clearMappingQueries();

  /**
   * Convenience method that combines {@link #clearModelQueries()} and {@link #clearMappingQueries()}.
   */
  void clearAllQueries();

  /**
   * Gets the model container associated with this queryManager.
   * @return the model container
   */
  CachingModelContainer getModelContainer();

  /**
   * Gets the jdbc template.
   * @return the jdbc template
   */
  JdbcTemplate getJdbcTemplate();

  /**
   * Gets the identifier query cache factory.
   * @return the identifier query cache factory
   */
  IdentifierQueryWrapper.QueryCacheFactory getIdentifierQueryCacheFactory();

  /**
   * The mapping query caching factory.
   * @return the mapping query cache factory
   */
  MappingQueryWrapper.QueryCacheFactory getMappingQueryCacheFactory();
}
