package com.ixtatec.component.ddd.model.lifecycle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

public class EhCacheEventListener implements CacheEventListener {

	/**
	 * Models by key since their put, since the cache no longer holds them when notifyRemoveAll
	 * fires.
	 */
	private final Map<Object, LifeCycle> models = new ConcurrentHashMap<Object, LifeCycle>();

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Each clone gets a fresh listener; the models it holds belong to the original's cache.
		return new EhCacheEventListener();
	}

	@Override
	public void dispose() {

	}

	@Override
	public void notifyElementEvicted(Ehcache ec, Element e) {
		Object model = e.getObjectValue();
		
		if (model instanceof LifeCycle) {
			LifeCycle lifecycle = (LifeCycle) model;
			// Eviction ends the model's cached life, so it is stopped like an explicit removal.
			models.remove(e.getObjectKey());
			lifecycle.stop();
		}
	}

	@Override
	public void notifyElementExpired(Ehcache ec, Element e) {
		Object model = e.getObjectValue();
		
		if (model instanceof LifeCycle) {
			LifeCycle lifecycle = (LifeCycle) model;
			models.remove(e.getObjectKey());
			lifecycle.stop();
		}
	}

	@Override
	public void notifyElementPut(Ehcache ec, Element e) {
		Object model = e.getObjectValue();
		
		if (model instanceof LifeCycle) {
			LifeCycle lifecycle = (LifeCycle) model;
			// Only a first put starts the model; replacing an existing key goes to
			// notifyElementUpdated instead.
			models.put(e.getObjectKey(), lifecycle);
			lifecycle.start();
		}
	}

	@Override
	public void notifyElementRemoved(Ehcache ec, Element e) {
		Object model = e.getObjectValue();

		if (model instanceof LifeCycle) {
			LifeCycle lifecycle = (LifeCycle) model;
			models.remove(e.getObjectKey());
			lifecycle.stop();
		}
	}

	@Override
	public void notifyElementUpdated(Ehcache ec, Element e) {
		Object model = e.getObjectValue();
		
		if (model instanceof LifeCycle) {
			LifeCycle lifecycle = (LifeCycle) model;
			// An update calls update() rather than stop() then start(), so the replaced value is
			// never stopped here.
			models.put(e.getObjectKey(), lifecycle);
			lifecycle.update();
		}
	}

	@Override
	public void notifyRemoveAll(Ehcache ec) {
		// The entries are gone from the cache when the event fires, so the keys are those of the
		// models held here.
		for (Object key : models.keySet()) {
			LifeCycle lifecycle = models.remove(key);
			// another thread may have removed the model meanwhile
			if (lifecycle != null) {
				lifecycle.stop();
			}
		}
	}

}
