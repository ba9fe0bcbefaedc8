/*
 * Declares how models are stored and looked up by ModelKey, optionally through a ModelLoader, and
 * how identifier lists are turned into models.
 */
package com.ixtatec.component.ddd.model;

import com.ixtatec.component.ddd.pagination.MutablePagedList;

import java.util.List;

/**
 * Holds models by model key.
 */
public interface ModelContainer extends ModelEnhancer {
	
	/**
	 * DomainCacheInterceptor reads the result only to decide whether to log the store.
	 */
	boolean addModel(ModelKey modelKey, Object model);
	
	boolean addModel(ModelKey modelKey, Object model, boolean cache);
	
	Object getModel(ModelKey modelKey);
	
	Object getModel(ModelKey modelKey, ModelLoader modelLoader);
	
	Object getModel(ModelKey modelKey, ModelLoader modelLoader, boolean cache);
	
	Object removeModel(ModelKey modelKey);
	
	<T> List<T> identifiersToModels(List<Object> modelKeys, Class<T> modelClass, ModelLoader modelLoader);
	
	/**
	 * Returns nothing, so any conversion is applied to the given mutable paged list itself.
	 */
	void identifiersToModels(MutablePagedList<Object> pagedList, Class<?> modelClass, ModelLoader modelLoader);
	
}
