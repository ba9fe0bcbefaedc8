/*
 * Builds one Disruptor per command topic, each with a single handler that dispatches events to the
 * consumer methods ModelConsumerLoader registered for that topic. createDisruptor is the per-topic
 * hook of AbstractCachingDisruptorFactory: it looks up the topic's ConsumerMethodHolder, wraps it
 * in a DomainCommandDispatchHandler and wires it together with the exception handler from
 * DisruptorParams.
 */
package com.ixtatec.component.ddd.message.disruptor;

import com.lmax.disruptor.dsl.Disruptor;
import com.ixtatec.component.ddd.message.DomainCommandDispatchHandler;
import com.ixtatec.component.ddd.message.DomainEventHandler;
import com.ixtatec.component.ddd.message.disruptor.consumer.ConsumerMethodHolder;
import com.ixtatec.component.ddd.message.disruptor.consumer.ModelConsumerLoader;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class CommandDisruptorFactory extends AbstractCachingDisruptorFactory {
	
	private final ModelConsumerLoader consumerLoader;
	
	@Autowired(required=false)
	public CommandDisruptorFactory(ModelConsumerLoader consumerLoader) {
		// Uses default DisruptorParams when none is supplied; among non-required autowired
		// constructors Spring picks the one whose arguments it can satisfy most fully.
		this(consumerLoader, new DisruptorParams());
	}
	
	@Autowired(required=false)
	public CommandDisruptorFactory(ModelConsumerLoader consumerLoader, DisruptorParams disruptorParams){
		super(disruptorParams);
		this.consumerLoader = consumerLoader;
	}
	
	public boolean containsTopic(String topic) {
		// Lets callers test a topic before asking for its Disruptor, since loadOnCommandConsumer
		// fails for an unknown one.
		return consumerLoader.getModelConsumerMethods().containsKey(topic);
	}
	
	@Override
	protected Disruptor<DisruptorEvent> createDisruptor(String topic) {
		Disruptor<DisruptorEvent> disruptor = newDisruptor();
		DomainEventHandler handler = loadOnCommandConsumer(topic);
		DisruptorFactoryUtils.addDomainCommandHandlers(
				disruptor, handler, getDisruptorParams().getExceptionHandler());
		return disruptor;
	}
	
	protected DomainEventHandler loadOnCommandConsumer(String topic){
		ConsumerMethodHolder consumerMethodHolder = consumerLoader.getModelConsumerMethods().get(topic);
		// An unknown topic raises IllegalArgumentException here, so no Disruptor is built for it.
		Assert.notNull(consumerMethodHolder, "Command consumer not found for topic: "+topic);
		return new DomainCommandDispatchHandler(consumerMethodHolder);
	}	
}
