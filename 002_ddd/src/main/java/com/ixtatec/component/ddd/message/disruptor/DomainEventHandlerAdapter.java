package com.ixtatec.component.ddd.message.disruptor;

import com.ixtatec.component.ddd.message.DomainEventHandler;
import com.lmax.disruptor.EventHandler;

/**
 * Hands disruptor events to a {@link DomainEventHandler}; an exception it throws becomes the
 * message's result and goes on to the disruptor's exception handler.
 */
public class DomainEventHandlerAdapter implements EventHandler<DisruptorEvent> {

	private final DomainEventHandler handler;

	public DomainEventHandlerAdapter(DomainEventHandler handler) {
		this.handler = handler;
	}

	@Override
	public void onEvent(DisruptorEvent event, long sequence, boolean endOfBatch) throws Exception {
		try {
			handler.onEvent(event, endOfBatch);
		} catch (Exception ex) {
			// The failure is recorded as the message's result first, because rethrowing hands the
			// exception to the disruptor and not to the sender.
			event.getDomainMessage().setEventResult(ex);
			throw ex;
		}
	}
}
