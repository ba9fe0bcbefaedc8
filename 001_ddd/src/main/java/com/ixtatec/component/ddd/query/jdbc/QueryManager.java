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
 * Query manager to provide {@link IdentifierQueryWrapper} and
 * {@link MappingQueryWrapper} to retrieve models and
 * {@code RECORD} data.
 */
public interface QueryManager {

    /**
     * Get the {@link IdentifierQueryWrapper} of a domain model and return.
     * @param modelClass
     *            the model class
     * @return the identifier {@code QUERY} instance
     */
    IdentifierQueryWrapper getModelQuery(Class<?> modelClass);

    /**
     * Get the models by given {@code QUERY} and paging
     * parameters.
     * @param modelClass
     *            the model class
     * @param queryContext
     *            the query context
     * @param modelLoader
     *            the model loader
     * @param pageIndex
     *            the page index
     * @param pageSize
     *            the page size
     * @return the {@link PagedList} of models
     * @see ModelLoader
     */
    MutablePagedList<Object> queryForModels(Class<?> modelClass, IdentifierQueryWrapper.QueryContext queryContext,
                                            ModelLoader modelLoader, int pageIndex, int pageSize);

    /**
     * Get the {@link MappingQueryWrapper} by a given query name and return.
     * @param queryName
     *            the query name
     * @return the mapping {@code QUERY} instance
     */
    MappingQueryWrapper getMappingQuery(String queryName);

    /**
     * Get the {@code RECORD} collection identified by a query name and a given
     * {@code QUERY}, paging parameters.
     * @param queryName
     *            the query name
     * @param queryContext
     *            the query context
     * @param pageIndex
     *            the page index
     * @param pageSize
     *            the page size
     * @return Map to represent a record
     */
    PagedList<Map<String, Object>> queryForRecords(String queryName, MappingQueryWrapper.QueryContext queryContext, int pageIndex, int pageSize);

    /**
     * Get the {@link CombinedQueryWrapper} and return.
     * @return the combined {@code QUERY} instance
     */
    CombinedQueryWrapper getCombinedQuery();

    /**
     * Get the {@code RECORD} collection by a given {@code QUERY}, paging
     * parameters.
     * @param queryContext
     *            the query context
     * @param pageIndex
     *            the page index, zero or negative means the first page
     * @param pageSize
     *            the page size
     * @return Map to represent a record
     */
    PagedList<Map<String, Object>> combinedQueryForRecords(CombinedQueryWrapper.QueryContext queryContext, int pageIndex, int pageSize);

    /**
     * Remove the {@link IdentifierQueryWrapper} which identified by a given
     * model class and return.
     * @param modelClass
     *            the model class
     * @return the removed identifier {@code QUERY} instance
     */
    IdentifierQueryWrapper removeModelQuery(Class<?> modelClass);

    /**
     * Remove the {@link MappingQueryWrapper} which identified by a given query name and
     * return.
     * @param queryName
     *            the query name
     * @return the removed mapping {@code QUERY} instance
     */
    MappingQueryWrapper removeMappingQuery(String queryName);

    /**
     * Reset the {@link IdentifierQueryWrapper} which identified by a given model class.
     * @param modelClass
     *            the model class
     */
    void resetModelQuery(Class<?> modelClass);

    /**
     * Reset the {@link MappingQueryWrapper} which identified by a given query name.
     * @param queryName
     *            the query name
     */
    void resetMappingQuery(String queryName);

    /**
     * Clear the {@link IdentifierQueryWrapper} instances registered.
     */
    void clearModelQueries();

    /**
     * Clear the {@link MappingQueryWrapper} instances registered.
     */
    void clearMappingQueries();

    /**
     * Clear all registered {@link IdentifierQueryWrapper} and
     * {@link MappingQueryWrapper} instances.
     */
    void clearAllQueries();
    
    /**
     * Get the {@link CachingModelContainer}
     * @return the model container
     */
    CachingModelContainer getModelContainer();
    
    /**
     * Get the {@link JdbcTemplate}
     * @return the JDBC template
     */
    JdbcTemplate getJdbcTemplate();
}
