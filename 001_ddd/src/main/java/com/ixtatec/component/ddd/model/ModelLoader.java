package com.ixtatec.component.ddd.model;

/**
 * Callback that turns an identifier into a model, given to ModelContainer lookups.
 */
public interface ModelLoader {
	
	Object loadModel(Object identifier);

}
