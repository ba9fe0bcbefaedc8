/*
 * Wraps an object in a class-based proxy advised by the MethodInterceptor beans named in the
 * Introduce annotation on its runtime class. The interceptors are looked up from the bean factory
 * that Spring supplies through BeanFactoryAware. An object without the annotation is returned
 * unchanged.
 */
package com.ixtatec.component.ddd.model;

import com.ixtatec.component.ddd.annotation.Introduce;

import java.util.Arrays;

import org.aopalliance.intercept.MethodInterceptor;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.stereotype.Component;

/**
 * Wraps the dependencies of models whose class carries {@link Introduce} in a proxy advised by the
 * named interceptors, e.g. "domainCache" or "message".
 */
@Component
public class ModelProxyConfig implements BeanFactoryAware {

	private final Log logger = LogFactory.getLog(getClass());

	private BeanFactory beanFactory;

	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.beanFactory = beanFactory;
	}

	public Object createProxy(Object object) {
		Introduce introduce = object.getClass().getAnnotation(Introduce.class);
		if (introduce == null) {
			return object;
		}
		ProxyFactory proxyFactory = new ProxyFactory(object);
		// Proxying the target class lets the proxy be assigned to fields typed by the concrete
		// class, such as a repository with no interface.
		proxyFactory.setProxyTargetClass(true);
		for (String interceptorName : introduce.value()) {
			// Advice is added in the annotation's order. An unknown bean name makes getBean throw.
			proxyFactory.addAdvice(beanFactory.getBean(interceptorName, MethodInterceptor.class));
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Introduced " + Arrays.toString(introduce.value()) + " to [" + object + "]");
		}
		return proxyFactory.getProxy();
	}
}
