package com.ixtatec.component.ddd.message.disruptor.consumer;

import java.lang.reflect.Method;

/**
 * A consumer method with the name of the bean it is invoked on; a model method has no bean name.
 */
public class ConsumerMethodHolder {

	/**
	 * Null for model methods. Those are invoked on the receiving model instance rather than on a
	 * bean.
	 */
	private final String beanName;

	private final Method method;

	public ConsumerMethodHolder(String beanName, Method method) {
		this.beanName = beanName;
		this.method = method;
	}

	public String getBeanName() {
		return beanName;
	}

	public Method getMethod() {
		return method;
	}
}
