/*
 * Receives one DisruptorEvent, plus a flag marking the end of a batch.
 */
package com.ixtatec.component.ddd.message;

import com.ixtatec.component.ddd.message.disruptor.DisruptorEvent;

public interface DomainEventHandler {

	void onEvent(DisruptorEvent event, boolean endOfBatch) throws Exception;

}
