/*
 * Hooks a cached model gets: start when put, update when replaced, stop when dropped.
 */
package com.ixtatec.component.ddd.model.lifecycle;

public interface LifeCycle {

	public void start();
	
	public void stop();
	
	public void update();
	
}
