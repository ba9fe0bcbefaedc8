/*
 * Supplies the empty DisruptorEvent that the ring buffer preallocates for each slot.
 */
package com.ixtatec.component.ddd.message.disruptor;

import com.lmax.disruptor.EventFactory;

public class DisruptorEventFactory implements EventFactory<DisruptorEvent> {
	@Override
	public DisruptorEvent newInstance() {
		return new DisruptorEvent();
	}
}
