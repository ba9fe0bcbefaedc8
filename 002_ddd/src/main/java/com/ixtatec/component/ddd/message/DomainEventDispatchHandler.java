/*
 * Disruptor handler that, on each event, fetches a bean by name from the bean factory and invokes
 * the holder's consumer method on it, choosing the arguments from the method's signature. Only the
 * shape that takes the event source stores the method's return value as the event result; every
 * other shape discards it. A signature that matches none of the shapes fails at dispatch time, not
 * at construction.
 */
package com.ixtatec.component.ddd.message;

import com.ixtatec.component.ddd.message.disruptor.DisruptorEvent;
import com.ixtatec.component.ddd.message.disruptor.consumer.ConsumerMethodHolder;

import java.lang.reflect.Method;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

public class DomainEventDispatchHandler implements DomainEventHandler {

	public static final String module = DomainEventDispatchHandler.class.getName();

	private ConsumerMethodHolder consumerMethodHolder;

	private BeanFactory beanFactory;

	public DomainEventDispatchHandler(ConsumerMethodHolder consumerMethodHolder, BeanFactory beanFactory) {
		this.consumerMethodHolder = consumerMethodHolder;
		this.beanFactory = beanFactory;
	}

	/**
	 * Returns the fully qualified name of the bean's class as the factory reports it.
	 */
	public String getSortName() {
		return this.beanFactory.getType(this.consumerMethodHolder.getBeanName()).getName();
	}

	public void onEvent(DisruptorEvent event, boolean endOfBatch) throws Exception {
		Method method = this.consumerMethodHolder.getMethod();
		Class<?>[] parameterTypes = method.getParameterTypes();

		// The bean is looked up on every event and not cached, so a prototype-scoped bean gives a
		// fresh instance each time.
		Object handler = this.beanFactory.getBean(this.consumerMethodHolder.getBeanName());
		// Signatures are matched in this order: (), (DisruptorEvent), (DomainMessage), (event
		// source type), (DisruptorEvent, boolean or Boolean).
		if (parameterTypes.length == 0) {
			ReflectionUtils.makeAccessible(method);
			method.invoke(handler);
		}
		else if (parameterTypes.length == 1) {
			// DisruptorEvent is tested before DomainMessage, so a parameter typed Object passes
			// the first test and receives the whole event.
			if (DisruptorEvent.class.isAssignableFrom(parameterTypes[0])) {
				ReflectionUtils.makeAccessible(method);
				method.invoke(handler, event);
			} else if (DomainMessage.class.isAssignableFrom(parameterTypes[0])) {
				ReflectionUtils.makeAccessible(method);
				method.invoke(handler, event.getDomainMessage());
			} else {
				Object parameter = event.getDomainMessage().getEventSource();
				// A primitive parameter type never matches here, because the source's class is a
				// wrapper such as Integer.
				if ((parameter != null) && (parameterTypes[0].isAssignableFrom(parameter.getClass()))) {
					ReflectionUtils.makeAccessible(method);
					Object eventResult = method.invoke(handler, parameter);
					event.getDomainMessage().setEventResult(eventResult);
				} else {
					throw new IllegalArgumentException("Consumer method [" + ClassUtils.getQualifiedMethodName(method) + "] can not be dispatched, the publisher method annotated with @Send need return domain message which contains an event source of type [" + ClassUtils.getQualifiedName(parameterTypes[0]) + "] instead of [" + ((parameter != null) ? ClassUtils.getQualifiedName(parameter.getClass()) : "null") + "]");
				}
			}
		}
		else if ((parameterTypes.length == 2) && (DisruptorEvent.class.isAssignableFrom(parameterTypes[0])) && (Boolean.class.equals(ClassUtils.resolvePrimitiveIfNecessary(parameterTypes[1])))) {
			ReflectionUtils.makeAccessible(method);
			method.invoke(handler, event, endOfBatch);
		}
		else {
			throw new IllegalStateException("Consumer method [" + ClassUtils.getQualifiedMethodName(method) + "] can not be dispatched");
		}
	}

}
