/*
 * Logs Disruptor failures at error level and swallows them, so a handler exception does not stop
 * the event processor, which moves on to the next sequence.
 */
package com.ixtatec.component.ddd.message.disruptor;

import com.lmax.disruptor.ExceptionHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class SimpleExceptionHandler implements ExceptionHandler {
	
	/**
	 * One shared instance is enough since the handler keeps no state beyond its logger.
	 */
	public static final SimpleExceptionHandler INSTANCE = new SimpleExceptionHandler();
	
	private final Log logger = LogFactory.getLog(getClass());
	
	@Override
	public void handleEventException(Throwable ex, long sequence, Object event) {
		if (logger.isErrorEnabled()) {
            logger.error("Exception processing: " + sequence + " " + event, ex);
        }
	}

	@Override
	public void handleOnStartException(Throwable ex) {
		if (logger.isErrorEnabled()) {
            logger.error("Exception during onStart()", ex);
        }
	}

	@Override
	public void handleOnShutdownException(Throwable ex) {
		if (logger.isErrorEnabled()) {
            logger.error("Exception during onShutdown()", ex);
        }
	}
}
