/*
 * A single-value ring slot; EVENT_FACTORY lets a ring buffer pre-allocate one empty ValueEvent for
 * every slot before anything is published.
 */
package com.ixtatec.component.ddd.message.disruptor;

import com.lmax.disruptor.EventFactory;

/**
 * The slot of a {@link DisruptorResultEvent} ring.
 */
public class ValueEvent {

	public static final EventFactory<ValueEvent> EVENT_FACTORY = new EventFactory<ValueEvent>() {
		@Override
		public ValueEvent newInstance() {
			return new ValueEvent();
		}
	};

	private Object value;

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
