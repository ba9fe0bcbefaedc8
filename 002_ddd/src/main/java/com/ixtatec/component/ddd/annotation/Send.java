/*
 * Runtime method marker read by MessageInterceptor, which fires the method's result on the topic
 * named by value.
 */
package com.ixtatec.component.ddd.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Send {

	String value();

	// action and asyn are read only when type is FUTURE.
	String action() default "";

	boolean asyn() default true;

	MessageType type() default MessageType.DISRUPTOR;

}
