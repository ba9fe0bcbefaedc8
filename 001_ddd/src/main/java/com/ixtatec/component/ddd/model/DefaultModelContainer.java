/*
 * Caches models under a ModelKey in a cache that is fetched by name from the injected CacheManager
 * on every access. Each model goes through ModelProxyInjection before it is cached or returned
 * from makeModel. The getModel overloads that take a loader read through the cache: a hit is
 * returned directly, while a miss calls the loader with the key's identifier and stores any
 * non-null result through addModel. identifiersToModels maps raw identifiers or ModelKeys to
 * models in the same order along that path, and its paged variant replaces a page's items in
 * place.
 */
package com.ixtatec.component.ddd.model;

import com.ixtatec.component.ddd.pagination.MutablePagedList;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.stereotype.Component;

/**
 * Holds models in the cache named {@value #MODEL_CACHE_NAME} of the given cache manager and
 * injects their dependencies through {@link ModelProxyInjection}.
 */
@Component
public class DefaultModelContainer implements CachingModelContainer {

	public static final String MODEL_CACHE_NAME = "modelCache";

	private final Log logger = LogFactory.getLog(getClass());

	private final CacheManager cacheManager;

	private final ModelProxyInjection modelProxyInjection;

	@Autowired
	public DefaultModelContainer(CacheManager cacheManager, ModelProxyInjection modelProxyInjection) {
		this.cacheManager = cacheManager;
		this.modelProxyInjection = modelProxyInjection;
	}

	@Override
	public <T> T makeModel(Class<T> modelClass) throws BeansException {
		return enhanceModel(BeanUtils.instantiateClass(modelClass));
	}

	@Override
	public <T> T enhanceModel(T model) throws BeansException {
		modelProxyInjection.injectDependencies(model);
		return model;
	}

	@Override
	public boolean addModel(ModelKey modelKey, Object model) {
		return addModel(modelKey, model, true);
	}

	@Override
	public boolean addModel(ModelKey modelKey, Object model, boolean cache) {
		// Injection runs even when cache is false, so a loaded model is always enhanced. The
		// boolean result reports only whether the model was stored.
		enhanceModel(model);
		if (!cache) {
			return false;
		}
		getModelCache().put(modelKey, model);
		if (logger.isDebugEnabled()) {
			logger.debug("Added model [" + model + "] with modelKey [" + modelKey + "]");
		}
		return true;
	}

	@Override
	public Object getModel(ModelKey modelKey) {
		// A null wrapper means there is no entry, and null is returned.
		Cache.ValueWrapper valueWrapper = getModelCache().get(modelKey);
		return valueWrapper != null ? valueWrapper.get() : null;
	}

	@Override
	public Object getModel(ModelKey modelKey, ModelLoader modelLoader) {
		return getModel(modelKey, modelLoader, true);
	}

	@Override
	public Object getModel(ModelKey modelKey, ModelLoader modelLoader, boolean cache) {
		// Any null from the cache counts as a miss. A null from the loader is never stored, so an
		// unknown identifier reaches the loader again on every call.
		Object model = getModel(modelKey);
		if (model != null) {
			return model;
		}
		model = modelLoader.loadModel(modelKey.getIdentifier());
		if (model != null) {
			addModel(modelKey, model, cache);
		}
		return model;
	}

	@Override
	public Object removeModel(ModelKey modelKey) {
		// The model is read before the eviction so it can be returned. The result is null when the
		// key was absent.
		Object model = getModel(modelKey);
		getModelCache().evict(modelKey);
		return model;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> List<T> identifiersToModels(List<Object> modelKeys, Class<T> modelClass, ModelLoader modelLoader) {
		List<T> models = new ArrayList<T>(modelKeys.size());
		for (Object identifier : modelKeys) {
			// Elements that are already ModelKeys are used as they are, ignoring modelClass. Any
			// other element, for example 3L with Book.class, becomes new ModelKey(Book.class, 3L).
			ModelKey modelKey = identifier instanceof ModelKey ? (ModelKey) identifier : new ModelKey(modelClass, identifier);
			// A model the loader cannot find stays in the list as null, so the output is always as
			// long as the input.
			models.add((T) getModel(modelKey, modelLoader));
		}
		return models;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void identifiersToModels(MutablePagedList<Object> pagedList, Class<?> modelClass, ModelLoader modelLoader) {
		// The raw cast lets the typed overload be reused. Its result replaces the page's items in
		// the same positions.
		pagedList.setItems(identifiersToModels(pagedList.getItems(), (Class<Object>) modelClass, modelLoader));
	}

	@Override
	public void clearModelCache() {
		getModelCache().clear();
	}

	@Override
	public Cache getModelCache() {
		// Callers use the result without a null check, so the manager must supply a cache under
		// MODEL_CACHE_NAME, as the tests configure.
		return cacheManager.getCache(MODEL_CACHE_NAME);
	}

	@Override
	public CacheManager getCacheManager() {
		return cacheManager;
	}
}
