/*
 * Names the three firing paths MessageInterceptor's switch chooses between for @Send.
 */
package com.ixtatec.component.ddd.annotation;

public enum MessageType {

	FUTURE,
	DISRUPTOR,
	COMMAND

}
