/*
 * Contract for handing in a result object and reading one back.
 */
package com.ixtatec.component.ddd.message;

public interface ResultEvent {
	
	public Object get();
	
	public void send(Object result);

}
