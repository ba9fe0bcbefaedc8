/*
 * Passes values through a ring buffer one at a time: send claims the next slot, stores the value,
 * publishes it and remembers that sequence, and waitFor blocks until it is published.
 */
package com.ixtatec.component.ddd.message.disruptor;

import com.lmax.disruptor.AlertException;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.SequenceBarrier;
import com.lmax.disruptor.TimeoutException;

public class ValueEventProcessor {
	
	protected final RingBuffer<ValueEvent> ringBuffer;
	/**
	 * Starts at 0, the first sequence a new ring buffer hands out, so a waitFor before any send
	 * waits for the first send.
	 */
	private long waitAtSequence = 0L;
	
	
	public ValueEventProcessor(RingBuffer<ValueEvent> ringBuffer) {
		this.ringBuffer = ringBuffer;
	}
	

	public void send(Object result){
		waitAtSequence = ringBuffer.next();
		ValueEvent ve = ringBuffer.get(waitAtSequence);
		ve.setValue(result);
		ringBuffer.publish(waitAtSequence);
	}
	
	public ValueEvent waitFor() throws AlertException, InterruptedException,
			TimeoutException {
		// Each call builds a fresh barrier, so alerting it in finally affects only this call.
		SequenceBarrier barrier = this.ringBuffer.newBarrier();
		try {
			long seq = barrier.waitFor(waitAtSequence);
			return ringBuffer.get(seq);
		} finally {
			barrier.alert();
		}
	}
		
	public long getWaitAtSequence() {
		return waitAtSequence;
	}

	public void setWaitAtSequence(long waitAtSequence) {
		this.waitAtSequence = waitAtSequence;
	}

	public RingBuffer<ValueEvent> getRingBuffer() {
		return ringBuffer;
	}
}
