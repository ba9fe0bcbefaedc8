/*
 * Caches OnCommand methods keyed by command topic, filling the map lazily and only once per model
 * class. The lock serialises loads and guards the HashSet, while the ConcurrentHashMap lets
 * readers look methods up without it.
 */
package com.ixtatec.component.ddd.message.disruptor.consumer;

import com.ixtatec.component.ddd.annotation.OnCommand;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

/**
 * Collects the {@link OnCommand} methods of model classes, once a class, as commands are first sent
 * to their instances.
 */
@Component
public class ModelConsumerLoader {

	private final Map<String, ConsumerMethodHolder> modelConsumerMethods = new ConcurrentHashMap<String, ConsumerMethodHolder>();

	private final Set<Class<?>> loadedModelClasses = new HashSet<Class<?>>();

	public synchronized void loadModelConsumers(Class<?> modelClass) {
		if (!loadedModelClasses.add(modelClass)) {
			return;
		}
		for (Method method : ReflectionUtils.getUniqueDeclaredMethods(modelClass)) {
			OnCommand onCommand = method.getAnnotation(OnCommand.class);
			if (onCommand != null) {
				// The key is only the topic, so if two classes declare the same command topic, the
				// method of the class loaded last is the one kept.
				modelConsumerMethods.put(onCommand.value(), new ConsumerMethodHolder(null, method));
			}
		}
	}

	public Map<String, ConsumerMethodHolder> getModelConsumerMethods() {
		return modelConsumerMethods;
	}
}
