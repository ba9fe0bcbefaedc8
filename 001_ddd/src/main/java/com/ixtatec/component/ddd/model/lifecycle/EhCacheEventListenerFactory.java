/*
 * Lets Ehcache configuration build listeners that start, update and stop cached LifeCycle values.
 */
package com.ixtatec.component.ddd.model.lifecycle;

import java.util.Properties;

import net.sf.ehcache.event.CacheEventListener;
import net.sf.ehcache.event.CacheEventListenerFactory;

public class EhCacheEventListenerFactory extends CacheEventListenerFactory {

	@Override
	public CacheEventListener createCacheEventListener(Properties properties) {
		// A new listener per call, so caches share no model map; properties are ignored.
		return new EhCacheEventListener();
	}
	
}
