/*
 * Scans every bean definition once, when Spring initialises this bean, and files consumers by
 * topic in two maps: the names of beans whose class carries Consumer, and holders that pair a bean
 * name with each OnEvent method. Both maps are filled only in afterPropertiesSet, and the getters
 * hand out the live maps. Spring calls setBeanFactory before afterPropertiesSet, and the bean
 * factory must be a ListableBeanFactory or the cast there fails.
 */
package com.ixtatec.component.ddd.message.disruptor.consumer;

import com.ixtatec.component.ddd.annotation.Consumer;
import com.ixtatec.component.ddd.annotation.OnEvent;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Finds the event consumers among the beans: {@link Consumer} handler beans by topic, and
 * {@link OnEvent} methods by topic.
 */
@Component
public class ConsumerLoader implements BeanFactoryAware, InitializingBean {

	private final Log logger = LogFactory.getLog(getClass());

	private final Map<String, Collection<String>> handlerConsumers = new HashMap<String, Collection<String>>();

	private final Map<String, Collection<ConsumerMethodHolder>> methodConsumers = new HashMap<String, Collection<ConsumerMethodHolder>>();

	private ListableBeanFactory beanFactory;

	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.beanFactory = (ListableBeanFactory) beanFactory;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		for (String beanName : beanFactory.getBeanDefinitionNames()) {
			Class<?> beanClass = beanFactory.getType(beanName);
			// getType can return null when the type cannot be determined without creating the
			// bean; such beans are skipped and never become consumers.
			if (beanClass == null) {
				continue;
			}
			// getUserClass unwraps a CGLIB subclass, so Consumer and OnEvent annotations on the
			// user's class are still found for proxied or configuration beans.
			beanClass = ClassUtils.getUserClass(beanClass);
			Consumer consumer = beanClass.getAnnotation(Consumer.class);
			if (consumer != null) {
				topicConsumers(handlerConsumers, consumer.value()).add(beanName);
			}
			// getUniqueDeclaredMethods also walks superclasses and lists an overridden method
			// once; one bean can be both a handler bean and a method consumer.
			for (Method method : ReflectionUtils.getUniqueDeclaredMethods(beanClass)) {
				OnEvent onEvent = method.getAnnotation(OnEvent.class);
				if (onEvent != null) {
					topicConsumers(methodConsumers, onEvent.value()).add(new ConsumerMethodHolder(beanName, method));
				}
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Loaded handler consumers " + handlerConsumers.keySet() + " and method consumers " + methodConsumers.keySet());
		}
	}

	/**
	 * Gets or creates the topic's list; a LinkedList appended in scan order keeps consumers in the
	 * order their bean definitions were listed.
	 */
	private static <T> Collection<T> topicConsumers(Map<String, Collection<T>> consumers, String topic) {
		Collection<T> topicConsumers = consumers.get(topic);
		if (topicConsumers == null) {
			topicConsumers = new LinkedList<T>();
			consumers.put(topic, topicConsumers);
		}
		return topicConsumers;
	}

	/**
	 * The live map of topic to the names of its {@link Consumer} handler beans.
	 */
	public Map<String, Collection<String>> getHandlerConsumers() {
		return handlerConsumers;
	}

	public Map<String, Collection<ConsumerMethodHolder>> getMethodConsumers() {
		return methodConsumers;
	}
}
