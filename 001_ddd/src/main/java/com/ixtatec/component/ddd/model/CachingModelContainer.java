/*
 * A ModelContainer that also exposes a Spring Cache with its CacheManager, and can clear that
 * model cache.
 */
package com.ixtatec.component.ddd.model;

import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;

public interface CachingModelContainer extends ModelContainer {
	
	void clearModelCache();
	
	Cache getModelCache();
	
	CacheManager getCacheManager();

}
