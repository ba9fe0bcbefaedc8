/*
 * Carries one result from a consumer back to a waiting caller through a private single-producer
 * ring buffer. send publishes the value and get blocks until it is available, giving up after
 * alertWaitTimeout milliseconds.
 */
package com.ixtatec.component.ddd.message.disruptor;

import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.TimeoutBlockingWaitStrategy;
import com.ixtatec.component.ddd.message.ResultEvent;

import java.util.concurrent.TimeUnit;

public class DisruptorResultEvent implements ResultEvent{

	protected ValueEventProcessor valueEventProcessor;
		
	public DisruptorResultEvent(int ringBufferSize, long alertWaitTimeout){
		// ringBufferSize must be a power of two, as the Disruptor requires.
		RingBuffer<ValueEvent> ringBuffer = RingBuffer.createSingleProducer(
				ValueEvent.EVENT_FACTORY, ringBufferSize, 
				new TimeoutBlockingWaitStrategy(alertWaitTimeout, TimeUnit.MILLISECONDS));
		valueEventProcessor = new ValueEventProcessor(ringBuffer);
	}
	
	@Override
	public void send(Object result) {
		valueEventProcessor.send(result);
	}
	
	@Override
	public Object get() {
		Object result = null;
		try {
			result = valueEventProcessor.waitFor().getValue();
		} catch (Exception e) {
			throw new IllegalStateException("Failed to get event result", e);
		}
		// A consumer failure travels as an Exception value and is rethrown wrapped here instead of
		// being returned.
		if(result instanceof Exception){
			throw new IllegalStateException("Error on invoking method of message consumer", (Exception)result);
		}
		return result;
	}
}
