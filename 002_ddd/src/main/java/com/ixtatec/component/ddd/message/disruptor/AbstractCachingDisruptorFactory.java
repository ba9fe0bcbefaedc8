/*
 * Keeps one started disruptor per topic in a concurrent map, builds each one on first request
 * through the subclass's createDisruptor, and shuts them all down when the bean is destroyed.
 * getDisruptor creates under the map's lock, and destroy shuts down under the same lock, so a
 * disruptor is never being created while the set is being shut down. newDisruptor is the shared
 * starting point for subclasses and takes its size from the params.
 */
package com.ixtatec.component.ddd.message.disruptor;

import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.util.DaemonThreadFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * Creates, starts and keeps one disruptor a topic, and shuts them down with the bean.
 */
public abstract class AbstractCachingDisruptorFactory implements DisposableBean {

	private final Log logger = LogFactory.getLog(getClass());

	private final DisruptorParams disruptorParams;

	private final Map<String, Disruptor<DisruptorEvent>> disruptors = new ConcurrentHashMap<String, Disruptor<DisruptorEvent>>();

	public AbstractCachingDisruptorFactory(DisruptorParams disruptorParams) {
		this.disruptorParams = disruptorParams;
	}

	public DisruptorParams getDisruptorParams() {
		return disruptorParams;
	}

	protected Disruptor<DisruptorEvent> newDisruptor() {
		// DaemonThreadFactory makes the consumer threads daemons, so they do not keep the JVM
		// alive; the Disruptor itself rejects a ring size that is not a power of two.
		return new Disruptor<DisruptorEvent>(new DisruptorEventFactory(), disruptorParams.getRingBufferSize(), DaemonThreadFactory.INSTANCE);
	}

	protected abstract Disruptor<DisruptorEvent> createDisruptor(String topic);

	public Disruptor<DisruptorEvent> getDisruptor(String topic) {
		Disruptor<DisruptorEvent> disruptor = disruptors.get(topic);
		if (disruptor == null) {
			synchronized (disruptors) {
				disruptor = disruptors.get(topic);
				if (disruptor == null) {
					// The disruptor is put in the map only after start succeeds, so if creation or
					// start throws, nothing is cached and the next call tries again; the second
					// lookup under the lock stops two racing callers from starting two disruptors
					// for one topic.
					disruptor = createDisruptor(topic);
					disruptor.start();
					disruptors.put(topic, disruptor);
					if (logger.isDebugEnabled()) {
						logger.debug("Started disruptor for topic [" + topic + "]");
					}
				}
			}
		}
		return disruptor;
	}

	@Override
	public void destroy() throws Exception {
		synchronized (disruptors) {
			for (Disruptor<DisruptorEvent> disruptor : disruptors.values()) {
				disruptor.shutdown();
			}
			disruptors.clear();
		}
	}
}
