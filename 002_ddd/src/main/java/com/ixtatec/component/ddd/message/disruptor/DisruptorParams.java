/*
 * Mutable settings that newDisruptor and createDisruptor read each time a topic's disruptor is
 * built, so a change affects only disruptors created afterwards.
 */
package com.ixtatec.component.ddd.message.disruptor;

import com.lmax.disruptor.ExceptionHandler;

/**
 * Settings of the disruptors a factory creates.
 */
public class DisruptorParams {

	/**
	 * Must stay a power of two for the Disruptor; 1024 = 2^10.
	 */
	private int ringBufferSize = 1024;

	private ExceptionHandler exceptionHandler = SimpleExceptionHandler.INSTANCE;

	public int getRingBufferSize() {
		return ringBufferSize;
	}

	public void setRingBufferSize(int ringBufferSize) {
		this.ringBufferSize = ringBufferSize;
	}

	public ExceptionHandler getExceptionHandler() {
		return exceptionHandler;
	}

	public void setExceptionHandler(ExceptionHandler exceptionHandler) {
		this.exceptionHandler = exceptionHandler;
	}
}
