package com.ixtatec.component.ddd.model.lifecycle;

import java.util.List;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

public class EhCacheEventListener implements CacheEventListener {

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Each clone gets a fresh listener; the class holds no state, so nothing needs copying.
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
			lifecycle.stop();
		}
	}

	@Override
	public void notifyElementExpired(Ehcache ec, Element e) {
		Object model = e.getObjectValue();
		
		if (model instanceof LifeCycle) {
			LifeCycle lifecycle = (LifeCycle) model;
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
			lifecycle.start();
		}
	}

	@Override
	public void notifyElementRemoved(Ehcache ec, Element e) {
		Object model = e.getObjectValue();

		if (model instanceof LifeCycle) {
			LifeCycle lifecycle = (LifeCycle) model;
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
			lifecycle.update();
		}
	}

	@Override
	public void notifyRemoveAll(Ehcache ec) {
		// Keys are read from the cache itself, so this depends on entries still being retrievable
		// when the event fires.
		List<?> keys = ec.getKeys();
		for (Object key : keys) {
			Element e = ec.get(key);
			// keys may include expired entries, for which get returns null
			if (e == null) {
				continue;
			}
			
			Object model = e.getObjectValue();
			if (model instanceof LifeCycle) {
				LifeCycle lifecycle = (LifeCycle) model;
				lifecycle.stop();
			}
		}
	}

}
