/*
 * Consumes reactor-topic messages: it runs the Closure held as the message's event source and
 * stores its return value as the event result.
 */
package com.ixtatec.component.ddd.reactor;

import com.ixtatec.component.ddd.message.DomainEventHandler;
import com.ixtatec.component.ddd.message.DomainMessage;
import com.ixtatec.component.ddd.message.disruptor.DisruptorEvent;

class EventReactorHandler implements DomainEventHandler {

	@Override
	public void onEvent(DisruptorEvent event, boolean endOfBatch) throws Exception {
		DomainMessage message = event.getDomainMessage();
		// A source that is not a Closure makes this throw ClassCastException.
		message.setEventResult(((EventReactor.Closure) message.getEventSource()).call());
	}
}
