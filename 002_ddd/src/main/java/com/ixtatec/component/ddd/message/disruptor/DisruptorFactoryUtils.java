/*
 * Wires domain handlers into a Disruptor so each published DisruptorEvent passes through them and
 * is then cleared. Event handlers run one after another in the order given, while a command gets
 * exactly one handler. Both paths append the clearing handler last, so a slot is emptied only
 * after every handler has finished with that sequence.
 */
package com.ixtatec.component.ddd.message.disruptor;

import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.ExceptionHandler;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.EventHandlerGroup;
import com.ixtatec.component.ddd.message.DomainEventHandler;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DisruptorFactoryUtils {

	public final static Log logger = LogFactory.getLog(DisruptorFactoryUtils.class);
	
	/**
	 * Runs as the final stage, so a slot's contents are dropped before the producer reuses it.
	 */
	public static final EventHandler<DisruptorEvent> DISRUPTOR_EVENT_CLEARING_HANDLER = 
			new EventHandler<DisruptorEvent>(){
		@Override
		public void onEvent(DisruptorEvent event, long sequence, boolean endOfBatch) {
			// clear the event to avoid unexpected references 
			if (logger.isDebugEnabled()) {
				logger.debug("Clearing disruptor event: "+event+" at sequence: "+sequence);
			}
			event.clear();
		}
	};
	
	public static void addDomainEventHandlers(Disruptor<DisruptorEvent> disruptor,
			Collection<DomainEventHandler> handlers, ExceptionHandler exceptionHandler){
		// Set before any handler is added because the Disruptor applies it only to handlers
		// registered afterwards; null keeps the Disruptor's default.
		if(exceptionHandler != null){
			disruptor.handleExceptionsWith(exceptionHandler);
		}
		
		EventHandlerGroup<DisruptorEvent> handlerGroup = null;
		for (DomainEventHandler handler : handlers) {
        	DomainEventHandlerAdapter handlerAdapter = new DomainEventHandlerAdapter(handler);
        	if(handlerGroup == null){
        		handlerGroup = disruptor.handleEventsWith(handlerAdapter);
        	}else{
        		// then makes each adapter wait for the one before it, so handlers A and B give A,
        		// then B, then the clearing handler for every sequence.
        		handlerGroup = handlerGroup.then(handlerAdapter);
        	}
        }
		handlerGroup.then(DISRUPTOR_EVENT_CLEARING_HANDLER);
	}
	
	public static void addDomainCommandHandlers(Disruptor<DisruptorEvent> disruptor,
			DomainEventHandler domainCommandHandler, ExceptionHandler exceptionHandler){
		if(exceptionHandler != null){
			disruptor.handleExceptionsWith(exceptionHandler);
		}
		DomainEventHandlerAdapter handlerAdapter = new DomainCommandHandlerAdapter(domainCommandHandler);
		EventHandlerGroup<DisruptorEvent> handlerGroup = disruptor.handleEventsWith(handlerAdapter);
		handlerGroup.then(DISRUPTOR_EVENT_CLEARING_HANDLER);
	}
}
