/*
 * Spring AOP interceptor that serves calls to @Around-annotated methods returning a model type
 * from a shared ModelContainer. On each call, invoke first asks isAdviceAround whether the target
 * method qualifies, and isAdviceAround remembers a positive result per target class. invoke then
 * derives a ModelKey from the first argument and returns any model already held under that key. On
 * a miss it proceeds with the real call and stores a non-null result under the key. The
 * adviceArounds map is shared by all calls, hence the concurrent map.
 */
package com.ixtatec.component.ddd.model;

import com.ixtatec.component.ddd.annotation.Around;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("domainCache")
public class DomainCacheInterceptor implements MethodInterceptor {

	private final Log logger = LogFactory.getLog(getClass());
	
	/**
	 * Target class name to the one method last found eligible, overloads told apart; a second
	 * eligible method on the same class overwrites the entry.
	 */
	private final Map<String, Method> adviceArounds = new ConcurrentHashMap<String, Method>();
	
	/**
	 * Used both for the lookup before proceeding and for storing the result after it.
	 */
	private final ModelContainer modelContainer;
	
	@Autowired
	public DomainCacheInterceptor(ModelContainer modelContainer) {
		this.modelContainer = modelContainer;
	}
	
	public Object invoke(final MethodInvocation invocation) throws Throwable {
		// Without a target instance there is no class to check for the annotation, so the call
		// runs uncached.
		if(invocation.getThis() == null) {
			return invocation.proceed();
		}
		if(!this.isAdviceAround(invocation.getThis().getClass(), invocation.getMethod())) {
			return invocation.proceed();
		}
		ModelKey modelKey = null;
		final Object[] args = invocation.getArguments();
		// With no argument there is no identifier to key on, so the method runs on every call.
		if (args == null || args.length == 0) {
			if(logger.isWarnEnabled()) {
				logger.warn("Cache disabled for model because identifier can not be obtained from arguments of method ["+invocation.getMethod()+"], target is "+invocation.getThis());
			}
			return invocation.proceed();
		}
		else if (args[0] instanceof ModelKey) {
			modelKey = (ModelKey)args[0];
		}
		else {
			// A caller-supplied ModelKey is used as is; otherwise the key pairs the declared
			// return type with the first argument, so a method returning Order called with 42 is
			// keyed by Order and 42.
			final Class<?> modelClass = invocation.getMethod().getReturnType();
			modelKey = new ModelKey(modelClass, args[0]);
		}
		if(logger.isDebugEnabled()) {
			logger.debug("Trying to get model from modelContainer ["+this.modelContainer+"] with modelKey ["+modelKey+"]");
		}
		// try to get model
		Object modelObject = this.modelContainer.getModel(modelKey);
		if(modelObject != null) {
			if(logger.isDebugEnabled()) {
				logger.debug("Using cached model ["+modelObject+"] for method ["+invocation.getMethod()+"], target is " + invocation.getThis());
			}
			return modelObject;
		}
		// if no modelObject is got then add modelObject when it is not null from procceed
		modelObject = invocation.proceed();
		// Null results are not stored, so a later call with the same key runs the method again.
		if(modelObject == null) {
			return modelObject;
		}
		// Stops an object from being stored under a key naming an incompatible class, as can
		// happen when the caller passes its own ModelKey.
		if (!modelKey.getModelClass().isAssignableFrom(modelObject.getClass())) {
			throw new IllegalArgumentException("Model class ["+modelKey.getModelClass()+"] of model key is not compatible with ["+modelObject.getClass()+"]");
		}
		final boolean cached = this.modelContainer.addModel(modelKey, modelObject);
		if(cached) {
			if(logger.isDebugEnabled()) {
				logger.debug("Cached model ["+modelObject+"] to modelContainer ["+this.modelContainer+"] with modelKey ["+modelKey+"]");
			}
		}
		return modelObject;
	}
	
	protected boolean isAdviceAround(final Class<?> targetClass, final Method method) throws Exception {
		// check if has been cached already
		final Method adviceAround = adviceArounds.get(targetClass.getName());
		// Method.equals compares declaring class, name, parameter and return types, so only the
		// method last remembered for this class skips reflection; others are checked again on
		// every call.
		if(method.equals(adviceAround)) {
			return true;
		}
		// which will find methods from parents
		final Method aroundMethod = targetClass.getMethod(method.getName(), method.getParameterTypes());
		if(aroundMethod == null) {
			return false;
		}
		if(!aroundMethod.isAnnotationPresent(Around.class)) {
			return false;
		}
		if(aroundMethod.getReturnType() == null) {
			return false;
		}
		final Class<?> returnClass = aroundMethod.getReturnType();
		// getSuperclass is null for Object, interfaces, primitives and void, so these return types
		// are rejected before the model check.
		if(returnClass.getSuperclass() == null) {
			return false;
		}
		if(!ModelUtils.isModel(returnClass)) {
			return false;
		}
		adviceArounds.put(targetClass.getName(), method);
		if(logger.isDebugEnabled()) {
			logger.debug("Cached '@Around' annotated method ["+method.getName()+"] with return type ["+returnClass.getName()+"] of target ["+targetClass.getName()+"]");
		}
		return true;
	}
	
}
