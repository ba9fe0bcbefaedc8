package com.ixtatec.component.ddd.message;

import com.ixtatec.component.ddd.message.disruptor.DisruptorResultEvent;

/**
 * A message carrying an event source to its consumers; a consumer's result travels back through a
 * one-slot {@link ResultEvent}.
 */
public class DomainMessage extends Command {

	/**
	 * Milliseconds that {@link #getEventResult()} waits for a consumer's result.
	 */
	public static final long RESULT_WAIT_TIMEOUT = 5000L;

	private final Object eventSource;

	/**
	 * Each message owns its slot, sized 1: one result per message.
	 */
	private final ResultEvent resultEvent = new DisruptorResultEvent(1, RESULT_WAIT_TIMEOUT);

	public DomainMessage(Object eventSource) {
		this.eventSource = eventSource;
	}

	public Object getEventSource() {
		return eventSource;
	}

	/**
	 * Called by a consumer; releases a caller blocked in getEventResult.
	 */
	public void setEventResult(Object eventResult) {
		resultEvent.send(eventResult);
	}

	/**
	 * Waits until a consumer has set the result and returns it.
	 */
	public Object getEventResult() {
		return resultEvent.get();
	}
}
