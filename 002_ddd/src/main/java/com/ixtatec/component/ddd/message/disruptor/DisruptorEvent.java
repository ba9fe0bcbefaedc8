/*
 * A mutable ring-buffer slot: a publisher writes its three fields, handlers read them, and the
 * same instance is reused for later events.
 */
package com.ixtatec.component.ddd.message.disruptor;

import com.ixtatec.component.ddd.message.DomainMessage;

/**
 * The ring buffer slot: a topic with its message, and the action of a FUTURE event.
 */
public class DisruptorEvent {

	private String topic;

	private String action;

	private DomainMessage domainMessage;

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public DomainMessage getDomainMessage() {
		return domainMessage;
	}

	public void setDomainMessage(DomainMessage domainMessage) {
		this.domainMessage = domainMessage;
	}

	/**
	 * Slots are reused, so nulling the fields drops the slot's reference to the last message and
	 * the message is no longer kept alive by the ring.
	 */
	public void clear() {
		topic = null;
		action = null;
		domainMessage = null;
	}

	@Override
	public String toString() {
		return "DisruptorEvent{topic=" + topic + ",action=" + action + ",domainMessage=" + domainMessage + "}";
	}
}
