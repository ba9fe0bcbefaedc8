/*
 * Runs caller-supplied closures through the domain message channel. react wraps a closure in a
 * DomainMessage, fires it on a fixed topic and returns that message, into which the handler writes
 * the closure's result. Setup runs in Spring's order: setBeanFactory first registers a singleton
 * handler bean under a fixed name, then afterPropertiesSet lists that name as a consumer of the
 * topic in the consumer loader's map.
 */
package com.ixtatec.component.ddd.reactor;

import com.ixtatec.component.ddd.message.DomainMessage;
import com.ixtatec.component.ddd.message.EventMessageFirer;
import com.ixtatec.component.ddd.message.disruptor.consumer.ConsumerLoader;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.stereotype.Component;

@Component
public final class EventReactor implements BeanFactoryAware, InitializingBean {

	/**
	 * The handler casts each message source on the reactor topic to this type and stores call's
	 * return value as the event result.
	 */
	public interface Closure {
		public Object call();
	}
	
	public static final String EVENT_REACTOR_TOPIC = "EventReactor$eventReactorTopic";
	public static final String EVENT_REACTOR_HANDLER_NAME = "EventReactor$eventReactorHandler";
	
	@Resource
	private ConsumerLoader consumerLoader;
	
	@Resource
	private EventMessageFirer eventMessageFirer;
	
	/**
	 * The returned message is the same instance that was fired, so the result set by the handler
	 * can be read from it.
	 */
	public DomainMessage react(Closure closure) {
		DomainMessage domainMessage = new DomainMessage(closure);
		eventMessageFirer.fireDisruptorEvent(EVENT_REACTOR_TOPIC, domainMessage);
		return domainMessage;
	}
	
	public void afterPropertiesSet() throws Exception {
		// subscribe the reactor handler to the reactor topic
		Map<String, Collection<String>> handlerConsumers = consumerLoader.getHandlerConsumers();
		// The loader's map is changed in place; the topic gets a new list only if none exists, so
		// consumers already listed stay.
		Collection<String> consumers = handlerConsumers.get(EVENT_REACTOR_TOPIC);
		if (consumers == null) {
			consumers = new LinkedList<String>();
			handlerConsumers.put(EVENT_REACTOR_TOPIC, consumers);
		}
		consumers.add(EVENT_REACTOR_HANDLER_NAME);
	}

	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		if (beanFactory instanceof BeanDefinitionRegistry) {
			BeanDefinitionRegistry beanDefinitionRegistry = (BeanDefinitionRegistry) beanFactory;
			// register disruptor event handler
			BeanDefinitionBuilder beanDefinitionBuilder = BeanDefinitionBuilder.genericBeanDefinition(EventReactorHandler.class);
			beanDefinitionBuilder.setScope(BeanDefinition.SCOPE_SINGLETON);
			// This name must match the one afterPropertiesSet adds as a consumer.
			beanDefinitionRegistry.registerBeanDefinition(EVENT_REACTOR_HANDLER_NAME, beanDefinitionBuilder.getRawBeanDefinition());
		} else {
			throw new IllegalArgumentException("The given bean factory [" + beanFactory + "] must be a BeanDefinitionRegistry instance");
		}
	}
}
