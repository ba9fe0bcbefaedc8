/*
 * DomainCommandHandlerAdapter sets and resets the topic around each command, so getCommandTopic
 * returns null outside that call or on other threads.
 */
package com.ixtatec.component.ddd.message.disruptor;

/**
 * Holds the command topic of the current thread.
 */
public abstract class DisruptorSwitcher {

	private static final ThreadLocal<String> commandTopicHolder = 
			new ThreadLocal<String>();

	public static String getCommandTopic(){
		return commandTopicHolder.get();
	}

	public static void setCommandTopic(String topic){
		commandTopicHolder.set(topic);
	}

	public static void resetCommandTopic(){
		commandTopicHolder.remove();
	}
}
