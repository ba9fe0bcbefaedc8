/*
 * Disruptor handler that invokes the holder's consumer method on the model carried as the
 * message's destination, rather than on a bean. A method with no arguments is called plainly. A
 * method with one argument gets the message's event source, and its return value is stored as the
 * event result. Any other arity is rejected with IllegalStateException. A null destination fails
 * first, through Spring's Assert, with IllegalArgumentException.
 */
package com.ixtatec.component.ddd.message;

import com.ixtatec.component.ddd.message.disruptor.DisruptorEvent;
import com.ixtatec.component.ddd.message.disruptor.consumer.ConsumerMethodHolder;

import java.lang.reflect.Method;

import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

public class DomainCommandDispatchHandler implements DomainEventHandler {

	private final ConsumerMethodHolder consumerMethodHolder;

	public DomainCommandDispatchHandler(ConsumerMethodHolder consumerMethodHolder) {
		this.consumerMethodHolder = consumerMethodHolder;
	}

	public void onEvent(DisruptorEvent event, boolean endOfBatch) throws Exception {
		Method method = this.consumerMethodHolder.getMethod();
		Object model = event.getDomainMessage().getDestination();
		Assert.notNull(model, "Destination of command [" + event.getDomainMessage() + "] must not be null");

		Class<?>[] parameterTypes = method.getParameterTypes();
		if (parameterTypes.length == 0) {
			ReflectionUtils.makeAccessible(method);
			// The return value of a no-argument method is discarded.
			method.invoke(model);
		}
		else if (parameterTypes.length == 1) {
			Object parameter = event.getDomainMessage().getEventSource();
			// The source must be non-null and assignable to the parameter type. For example, a
			// String parameter rejects an Integer source. A primitive parameter such as int never
			// matches, because the source's class is always a wrapper.
			if ((parameter != null) && (parameterTypes[0].isAssignableFrom(parameter.getClass()))) {
				ReflectionUtils.makeAccessible(method);
				Object eventResult = method.invoke(model, parameter);
				event.getDomainMessage().setEventResult(eventResult);
			} else {
				throw new IllegalArgumentException("Consumer method [" + ClassUtils.getQualifiedMethodName(method) + "] can not be dispatched, the domain message must contain an event source of type [" + ClassUtils.getQualifiedName(parameterTypes[0]) + "] instead of [" + ((parameter != null) ? ClassUtils.getQualifiedName(parameter.getClass()) : "null") + "]");
			}
		}
		else {
			throw new IllegalStateException("Model consumer method [" + ClassUtils.getQualifiedMethodName(method) + "] can not be dispatched");
		}
	}

}
