/*
 * AOP interceptor, registered as bean "message", that runs the intercepted method and, if it
 * carries @Send, fires the result as a DomainMessage through EventMessageFirer. The @Send type
 * chooses the path. DISRUPTOR fires on the topic directly. COMMAND first finds the receiver and
 * owner among the call's arguments. FUTURE also passes the annotation's action and asyn values.
 * The caller gets the method's own return value back, not the wrapping message.
 */
package com.ixtatec.component.ddd.message;

import com.ixtatec.component.ddd.annotation.MessageType;
import com.ixtatec.component.ddd.annotation.Send;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("message")
public class MessageInterceptor implements MethodInterceptor {

	private final Log logger = LogFactory.getLog(this.getClass());
	
	private final EventMessageFirer eventMessageFirer;
	
	@Autowired
	public MessageInterceptor(EventMessageFirer eventMessageFirer) {
		this.eventMessageFirer = eventMessageFirer;
	}
	
	public Object invoke(MethodInvocation invocation) throws Throwable {
		if (!invocation.getMethod().isAnnotationPresent(Send.class)) {
			return invocation.proceed();
		}
		
		Send send = invocation.getMethod().getAnnotation(Send.class);
		// The method runs first, so if it throws, nothing is fired.
		Object result = invocation.proceed();
		
		DomainMessage message = null;
		// A returned DomainMessage is fired as is; any other result, null included, is wrapped in
		// a new DomainMessage.
		if (result instanceof DomainMessage) {
			message = (DomainMessage) result;
		} else {
			message = new DomainMessage(result);
		}
		
		fire(send, message, invocation);
		// Firing happens before returning, so an exception from the firer reaches the caller even
		// when the method itself succeeded.
		return result;
	}
	
	protected void fire(Send send, DomainMessage domainMessage, MethodInvocation invocation) {
		String topic = send.value();
		MessageType type = send.type();
		if (this.logger.isDebugEnabled()) {
			this.logger.debug("Firing event message @Send(" + topic + ") with type [" + type.toString() + "]");
		}

		switch (type) {
			case DISRUPTOR:
				this.eventMessageFirer.fireDisruptorEvent(topic, domainMessage);
				break;
			case COMMAND:
				prepareAndFireModelCommand(topic, domainMessage, invocation);
				break;
			case FUTURE:
				String action = send.action();
				boolean asyn = send.asyn();
				this.eventMessageFirer.fireFutureEvent(topic, action, asyn, domainMessage);
				break;
			default:
				throw new IllegalStateException("Unknown event message type: " + type.toString());
			}
	}
	
	protected void prepareAndFireModelCommand(String topic, DomainMessage domainMessage, MethodInvocation invocation) {
		Object[] arguments = invocation.getArguments();
		// This check runs before the scan so that a method with no arguments fails with the topic
		// named in the message.
		if (arguments.length == 0) {
			throw new IllegalArgumentException("No argument fount in method [" + invocation.getMethod().getName() + "] for topic [" + topic + "]");
		}

		Object[] params = CommandUtils.findCommandReceiver(invocation.getMethod(), arguments);

		// The receiver becomes the message destination, while the owner, "System" by default, is
		// passed to the firer separately.
		domainMessage.setDestination(params[0]);
		this.eventMessageFirer.fireModelCommand(topic, params[1], domainMessage);
	}
		
}
