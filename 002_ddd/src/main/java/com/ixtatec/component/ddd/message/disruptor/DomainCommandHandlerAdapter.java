/*
 * Command variant of DomainEventHandlerAdapter that exposes the event's topic through
 * DisruptorSwitcher for the duration of the delegated call, so the handler can read which topic it
 * is serving.
 */
package com.ixtatec.component.ddd.message.disruptor;

import com.ixtatec.component.ddd.message.DomainEventHandler;

public class DomainCommandHandlerAdapter extends DomainEventHandlerAdapter {
	
	public DomainCommandHandlerAdapter(DomainEventHandler handler) {
		super(handler);
	}
	
	@Override
	public void onEvent(DisruptorEvent event, long sequence,
			boolean endOfBatch) throws Exception {
		DisruptorSwitcher.setCommandTopic(event.getTopic());
		try {
			super.onEvent(event, sequence, endOfBatch);
		}finally{
			// clear the topic held for this thread
			DisruptorSwitcher.resetCommandTopic();
		}
	};
}
