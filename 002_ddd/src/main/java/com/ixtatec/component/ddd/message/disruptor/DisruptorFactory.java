/*
 * A Spring-managed factory that wires each topic's consumers into the disruptor built for that
 * topic. createDisruptor takes a fresh disruptor from the base class, asks loadDomainEventHandlers
 * for the topic's handlers, and attaches them with the configured exception handler; the base
 * class then starts the disruptor and caches it. The consumer lists come from ConsumerLoader, and
 * the bean factory that Spring sets turns bean names into instances, so it must be set before the
 * first disruptor is requested.
 */
package com.ixtatec.component.ddd.message.disruptor;

import com.ixtatec.component.ddd.message.DomainEventDispatchHandler;
import com.ixtatec.component.ddd.message.DomainEventHandler;
import com.ixtatec.component.ddd.message.disruptor.consumer.ConsumerLoader;
import com.ixtatec.component.ddd.message.disruptor.consumer.ConsumerMethodHolder;
import com.lmax.disruptor.dsl.Disruptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DisruptorFactory extends AbstractCachingDisruptorFactory implements BeanFactoryAware {

	private final ConsumerLoader consumerLoader;

	private BeanFactory beanFactory;

	@Autowired(required=false)
	public DisruptorFactory(ConsumerLoader consumerLoader) {
		// With no explicit params, a default DisruptorParams gives a 1024-slot ring and the
		// default exception handler.
		this(consumerLoader, new DisruptorParams());
	}

	@Autowired(required=false)
	public DisruptorFactory(ConsumerLoader consumerLoader, DisruptorParams disruptorParams) {
		super(disruptorParams);
		this.consumerLoader = consumerLoader;
	}

	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.beanFactory = beanFactory;
	}

	/**
	 * A topic is present when a handler bean or an event method consumes it.
	 */
	public boolean containsTopic(String topic) {
		// Both maps are checked, because a topic consumed only by an OnEvent method has no entry
		// among the handler beans.
		return consumerLoader.getHandlerConsumers().containsKey(topic) || consumerLoader.getMethodConsumers().containsKey(topic);
	}

	@Override
	protected Disruptor<DisruptorEvent> createDisruptor(String topic) {
		Disruptor<DisruptorEvent> disruptor = newDisruptor();
		DisruptorFactoryUtils.addDomainEventHandlers(disruptor, loadDomainEventHandlers(topic), getDisruptorParams().getExceptionHandler());
		return disruptor;
	}

	/**
	 * The topic's handler beans in list order, then a dispatch handler for each of its event
	 * methods.
	 */
	public List<DomainEventHandler> loadDomainEventHandlers(String topic) {
		List<DomainEventHandler> handlers = new ArrayList<DomainEventHandler>();
		// A topic missing from a map yields null, so an unknown topic gives an empty list. In the
		// messaging test, for example, 'orders' yields the OrderHandler bean followed by one
		// dispatch handler for OrderAudit.audit.
		Collection<String> handlerNames = consumerLoader.getHandlerConsumers().get(topic);
		if (handlerNames != null) {
			for (String handlerName : handlerNames) {
				handlers.add(beanFactory.getBean(handlerName, DomainEventHandler.class));
			}
		}
		Collection<ConsumerMethodHolder> methodHolders = consumerLoader.getMethodConsumers().get(topic);
		if (methodHolders != null) {
			for (ConsumerMethodHolder methodHolder : methodHolders) {
				handlers.add(new DomainEventDispatchHandler(methodHolder, beanFactory));
			}
		}
		return handlers;
	}
}
