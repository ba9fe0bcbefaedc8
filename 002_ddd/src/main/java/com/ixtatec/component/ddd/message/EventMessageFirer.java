/*
 * Routes a DomainMessage by topic in one of three ways. fireDisruptorEvent publishes it to the
 * topic's disruptor from DisruptorFactory. fireModelCommand first has ModelConsumerLoader load
 * consumers for the destination's user class, then publishes to the command disruptor for the
 * topic. fireFutureEvent skips the ring buffer and calls the topic's handlers directly, inline or
 * on a pool of daemon threads. Event topics without consumers are logged at warn level and
 * dropped; model commands have no such check.
 */
package com.ixtatec.component.ddd.message;

import com.ixtatec.component.ddd.message.disruptor.CommandDisruptorFactory;
import com.ixtatec.component.ddd.message.disruptor.DisruptorEvent;
import com.ixtatec.component.ddd.message.disruptor.DisruptorFactory;
import com.ixtatec.component.ddd.message.disruptor.DomainEventHandlerAdapter;
import com.ixtatec.component.ddd.message.disruptor.consumer.ModelConsumerLoader;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.util.DaemonThreadFactory;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

/**
 * Fires domain messages to their consumers: events and model commands through disruptors, FUTURE
 * events as tasks.
 */
@Component
public class EventMessageFirer implements DisposableBean {

	private final Log logger = LogFactory.getLog(getClass());

	private final DisruptorFactory disruptorFactory;

	private final CommandDisruptorFactory commandDisruptorFactory;

	private final ModelConsumerLoader modelConsumerLoader;

	/**
	 * Daemon threads keep pending asynchronous tasks from holding the JVM open. The cached pool
	 * reuses idle threads and adds one when none is free.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool(DaemonThreadFactory.INSTANCE);

	@Autowired
	public EventMessageFirer(DisruptorFactory disruptorFactory, CommandDisruptorFactory commandDisruptorFactory, ModelConsumerLoader modelConsumerLoader) {
		this.disruptorFactory = disruptorFactory;
		this.commandDisruptorFactory = commandDisruptorFactory;
		this.modelConsumerLoader = modelConsumerLoader;
	}

	public void fireDisruptorEvent(String topic, DomainMessage domainMessage) {
		if (!disruptorFactory.containsTopic(topic)) {
			logNoConsumer(topic, domainMessage);
			return;
		}
		publish(disruptorFactory.getDisruptor(topic), topic, domainMessage);
	}

	public void fireModelCommand(String topic, Object owner, DomainMessage domainMessage) {
		// getUserClass strips a CGLIB subclass, so consumers are loaded for the declared class
		// even when the destination is a class-based proxy.
		modelConsumerLoader.loadModelConsumers(ClassUtils.getUserClass(domainMessage.getDestination()));
		if (logger.isInfoEnabled()) {
			logger.info("Firing model command [" + topic + "] of owner [" + owner + "] to [" + domainMessage.getDestination() + "]");
		}
		publish(commandDisruptorFactory.getDisruptor(topic), topic, domainMessage);
	}

	/**
	 * Runs the topic's consumers on one event, on the executor when asyn is true and in the
	 * calling thread otherwise.
	 */
	public void fireFutureEvent(String topic, String action, boolean asyn, DomainMessage domainMessage) {
		if (!disruptorFactory.containsTopic(topic)) {
			logNoConsumer(topic, domainMessage);
			return;
		}
		// Handlers are loaded in the caller's thread, before the task is built, so the task works
		// on this fixed list.
		final List<DomainEventHandler> handlers = disruptorFactory.loadDomainEventHandlers(topic);
		final DisruptorEvent event = new DisruptorEvent();
		event.setTopic(topic);
		event.setAction(action);
		event.setDomainMessage(domainMessage);
		Runnable task = new Runnable() {
			@Override
			public void run() {
				for (DomainEventHandler handler : handlers) {
					// Each handler is wrapped and called with sequence 0 and endOfBatch true,
					// since no ring buffer is involved. An exception from one handler goes to the
					// configured exception handler, and the remaining handlers still run.
					try {
						new DomainEventHandlerAdapter(handler).onEvent(event, 0L, true);
					} catch (Exception ex) {
						disruptorFactory.getDisruptorParams().getExceptionHandler().handleEventException(ex, 0L, event);
					}
				}
			}
		};
		if (asyn) {
			executor.execute(task);
		} else {
			task.run();
		}
	}

	private void publish(Disruptor<DisruptorEvent> disruptor, String topic, DomainMessage domainMessage) {
		RingBuffer<DisruptorEvent> ringBuffer = disruptor.getRingBuffer();
		// next() claims a slot and may block while the ring is full. Publishing in finally means a
		// claimed sequence is always released; otherwise consumers would wait on it forever.
		long sequence = ringBuffer.next();
		try {
			// Ring slots are preallocated and reused, so the fields of the existing event are
			// overwritten rather than a new event being made.
			DisruptorEvent event = ringBuffer.get(sequence);
			event.setTopic(topic);
			event.setDomainMessage(domainMessage);
		} finally {
			ringBuffer.publish(sequence);
		}
	}

	private void logNoConsumer(String topic, DomainMessage domainMessage) {
		if (logger.isWarnEnabled()) {
			logger.warn("No consumer found for topic [" + topic + "], message [" + domainMessage + "] is not fired");
		}
	}

	@Override
	public void destroy() throws Exception {
		// shutdown lets queued tasks finish but accepts no new ones, so an asynchronous
		// fireFutureEvent after destroy would be rejected.
		executor.shutdown();
	}
}
