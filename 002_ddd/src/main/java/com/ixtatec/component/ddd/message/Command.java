/*
 * Plain holder for one untyped destination object that can be set and read.
 */
package com.ixtatec.component.ddd.message;

public class Command {
	
	private Object destination; //Receiver
	
	public Object getDestination() {
		return this.destination;
	}
	
	public void setDestination(Object destination) {
		this.destination = destination;
	}
	
}
