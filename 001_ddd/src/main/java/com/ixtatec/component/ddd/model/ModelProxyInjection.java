package com.ixtatec.component.ddd.model;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.NoUniqueBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

@Component
public class ModelProxyInjection implements BeanFactoryAware {

	private final Log logger = LogFactory.getLog(getClass());
	private final Map<Class<?>, FieldAndMethodInjection> injectionCache = new HashMap<Class<?>, FieldAndMethodInjection>();

	private final ModelProxyConfig modelProxyConfig;

	@Autowired
	public ModelProxyInjection(final ModelProxyConfig modelProxyConfig) {
		this.modelProxyConfig = modelProxyConfig;
	}

	private BeanFactory beanFactory;

	/**
	 * Set the bean factory used to look up the dependencies of models.
	 * 
	 * @param beanFactory
	 *            the bean factory to look up dependencies in
	 * @throws BeansException
	 *             if thrown by application context methods
	 * @see BeanFactoryAware#setBeanFactory
	 */
	@Override
	public void setBeanFactory(final BeanFactory beanFactory) throws BeansException {
		this.beanFactory = beanFactory;
	}

	/**
	 * Perform injection processing for the given model. Allows for caching metadata per model class.
	 * 
	 * @param model
	 *            the model instance to process
	 */
	public void injectDependencies(final Object model) throws BeansException {
		// lookup injection info from cache.
		final Class<?> modelClass = model.getClass();
		// The whole lookup, build and injection runs under this lock, so models are injected one
		// at a time and the cache is never read half-built; BeanFactoryAware callback below runs
		// outside it.
		synchronized (injectionCache) {
			FieldAndMethodInjection injection = injectionCache.get(modelClass);
			if (injection == null) {
				// build method and field injection info
				injection = new FieldAndMethodInjection();
				Class<?> clazz = modelClass;
				// Walks from the concrete class up through every superclass but stops before
				// Object, so inherited annotated fields and setters are injected too. A field
				// declared in both a subclass and a superclass is a distinct Field and both are
				// set.
				do {
					// loop through fields for introspection.
					for (final Field field : clazz.getDeclaredFields()) {
						if (field.isAnnotationPresent(Autowired.class)) {
							final Autowired autowired = field.getAnnotation(Autowired.class);
							String nameRef = "";
							if (field.isAnnotationPresent(Qualifier.class)) {
								final Qualifier qualifier = field.getAnnotation(Qualifier.class);
								nameRef = qualifier.value().trim();
							}
							if (injection.fieldInjections == null) {
								injection.fieldInjections = new HashMap<>();
							}
							injection.fieldInjections.put(field, new DependencyInfo(nameRef, field.getType(), autowired.required()));
						}
						// A field carrying both @Autowired and @Resource gets one entry; the
						// @Resource entry is put second and replaces the @Autowired one, so it
						// ends up not required.
						if (field.isAnnotationPresent(Resource.class)) {
							final Resource resource = field.getAnnotation(Resource.class);
							final String nameRef = resource.name();
							if (injection.fieldInjections == null) {
								injection.fieldInjections = new HashMap<>();
							}
							// @Resource dependencies are never required: a missing named bean is
							// skipped silently instead of failing the model.
							injection.fieldInjections.put(field, new DependencyInfo(nameRef, field.getType(), false));
						}
					}

					for (final Method method : clazz.getDeclaredMethods()) {
						if (method.isAnnotationPresent(Autowired.class)) {
							final Class<?>[] parameterTypes = method.getParameterTypes();
							// Only single-argument setters are supported; an annotated method with
							// zero or several parameters aborts the whole injection with an
							// exception and leaves nothing cached for this class.
							if (parameterTypes.length != 1) {
								throw new IllegalArgumentException("The setter method must have one parameter: " + method);
							}
							final Autowired autowired = method.getAnnotation(Autowired.class);
							String nameRef = "";
							if (method.isAnnotationPresent(Qualifier.class)) {
								final Qualifier qualifier = method.getAnnotation(Qualifier.class);
								nameRef = qualifier.value().trim();
							} else {
								// With no @Qualifier on the method itself, the first parameter's
								// qualifier is used; if several were present the last one wins.
								final Annotation[][] paramAnnotations = method.getParameterAnnotations();
								final int length = paramAnnotations[0].length;
								if (length > 0) {
									for (final Annotation annotation : paramAnnotations[0]) {
										if (annotation instanceof Qualifier) {
											nameRef = ((Qualifier) annotation).value().trim();
										}
									}
								}
							}
							if (injection.methodInjections == null) {
								injection.methodInjections = new HashMap<>();
							}
							injection.methodInjections.put(method, new DependencyInfo(nameRef, parameterTypes[0], autowired.required()));
						}
						if (method.isAnnotationPresent(Resource.class)) {
							final Class<?>[] parameterTypes = method.getParameterTypes();
							if (parameterTypes.length != 1) {
								throw new IllegalArgumentException("The setter method must have one parameter: " + method);
							}
							final Resource resource = method.getAnnotation(Resource.class);
							final String nameRef = resource.name();
							if (injection.methodInjections == null) {
								injection.methodInjections = new HashMap<>();
							}
							injection.methodInjections.put(method, new DependencyInfo(nameRef, parameterTypes[0], false));
						}
					}

					clazz = clazz.getSuperclass();
				} while (clazz != Object.class);
				// Cached even when empty, so classes with nothing to inject skip introspection on
				// later calls and return early below.
				injectionCache.put(modelClass, injection);
				if (logger.isDebugEnabled()) {
					logger.debug("Cached injection info [" + modelClass.getName() + "->" + injection.toString() + ']');
				}
			}
			if (injection.isEmpty()) {
				return;
			}
			// begin injection processing.
			final Set<Class<?>> unsatisfiableDependencyTypes = new HashSet<>();
			final Map<Field, Object> fieldInjections = new HashMap<>();
			final Map<Method, Object> methodInjections = new HashMap<>();
			if (injection.fieldInjections != null) {
				for (final Map.Entry<Field, DependencyInfo> entry : injection.fieldInjections.entrySet()) {
					final Field field = entry.getKey();
					final DependencyInfo dependency = entry.getValue();
					final Object value = getInjectedObject(model, dependency.nameRef, dependency.injectedType);
					// Only a named lookup can yield null; an unnamed lookup falls back to creating
					// a new instance instead.
					if (value == null) {
						if (dependency.required) {
							unsatisfiableDependencyTypes.add(dependency.injectedType);
						}
					} else {
						fieldInjections.put(field, value);
					}
				}
			}
			if (injection.methodInjections != null) {
				for (final Map.Entry<Method, DependencyInfo> entry : injection.methodInjections.entrySet()) {
					final Method method = entry.getKey();
					final DependencyInfo dependency = entry.getValue();
					final Object value = getInjectedObject(model, dependency.nameRef, dependency.injectedType);
					if (value == null) {
						if (dependency.required) {
							unsatisfiableDependencyTypes.add(dependency.injectedType);
						}
					} else {
						methodInjections.put(method, value);
					}
				}
			}
			// Every missing required type is reported at once, e.g. two absent repositories give
			// one exception listing both.
			if (!unsatisfiableDependencyTypes.isEmpty()) {
				throw new BeanInitializationException(modelClass.getName() + " has unsatisfiable dependencies: " + unsatisfiableDependencyTypes + " where " + this.beanFactory
						+ " was the bean factory being asked for dependencies.");
			}
			// Fields are set before setter methods, so a setter may read fields injected in this
			// pass; order within each group follows HashMap iteration and is not fixed.
			for (final Map.Entry<Field, Object> entry : fieldInjections.entrySet()) {
				final Field field = entry.getKey();
				final Object value = entry.getValue();
				injectFieldDependency(model, field, value);
			}
			for (final Map.Entry<Method, Object> entry : methodInjections.entrySet()) {
				final Method method = entry.getKey();
				final Object value = entry.getValue();
				injectMethodDependency(model, method, value);
			}
		}

		// finally, if the model implements BeanFactoryAware....
		if (model instanceof BeanFactoryAware) {
			((BeanFactoryAware) model).setBeanFactory(this.beanFactory);
		}
	}

	/**
	 * Remove the cached metadata for the given model class.
	 * 
	 * @param modelClass
	 *            the model class
	 */
	public void removeFromCache(final Class<?> modelClass) {
		// The remove runs under the cache lock, but logging happens after it is released.
		Object cache = null;

		synchronized (this.injectionCache) {
			cache = this.injectionCache.remove(modelClass);
		}
		if (cache == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("No cached instance for model class '" + modelClass.getName() + "' was found");
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("Cache [" + cache + "] for model class " + modelClass.getName() + " has been cleared");
			}
		}
	}

	/**
	 * Clear the internal class metadata cache.
	 */
	public void clearCache() {
		// Dropping entries only forces re-introspection on the next injection; models already
		// injected keep their values.
		if (logger.isDebugEnabled()) {
			logger.debug("Clearing entire injection cache");
		}
		synchronized (this.injectionCache) {
			this.injectionCache.clear();
		}
	}

	/**
	 * Inject a loaded object into a field of the model.
	 * 
	 * @param model
	 *            the model being injected
	 * @param field
	 *            the field to set
	 * @param injectedObject
	 *            the value to inject into the field
	 */
	protected void injectFieldDependency(final Object model, final Field field, final Object injectedObject) throws BeansException {
		// Needed for private and protected fields, which the annotations usually target.
		ReflectionUtils.makeAccessible(field);
		try {
			field.set(model, injectedObject);
			if (logger.isTraceEnabled()) {
				logger.trace("Set field " + field.getName() + " on " + model + ", injected [" + injectedObject + "]");
			}
		} catch (final IllegalArgumentException ex) {
			throw new BeanInitializationException("Error while injecting field " + field.getName() + " for model " + model, ex);
		} catch (final IllegalAccessException ex) {
			throw new BeanInitializationException("Error while injecting field " + field.getName() + " for model " + model, ex);
		}
	}

	/**
	 * 
	 * Inject a loaded object through a set method of the model.
	 * 
	 * @param model
	 *            the model being injected
	 * @param method
	 *            the method to invoke just once
	 * @param injectedObject
	 *            the value to pass to the method
	 */
	protected void injectMethodDependency(final Object model, final Method method, final Object injectedObject) throws BeansException {
		ReflectionUtils.makeAccessible(method);
		try {
			method.invoke(model, injectedObject);
			if (logger.isTraceEnabled()) {
				logger.trace("Invoked method " + method.getName() + " on " + model + ", injected [" + injectedObject + "]");
			}
		} catch (final IllegalArgumentException ex) {
			throw new BeanInitializationException("Error while injecting method " + method.getName() + " for model " + model, ex);
		} catch (final IllegalAccessException ex) {
			throw new BeanInitializationException("Error while injecting method " + method.getName() + " for model " + model, ex);
		} catch (final InvocationTargetException ex) {
			// The exception thrown by the setter itself is unwrapped so the cause shows the real
			// failure, not the reflection wrapper.
			throw new BeanInitializationException("Error while injecting method " + method.getName() + " for model " + model, ex.getTargetException());
		}
	}

	/**
	 * Gets the objects to be injected into the model
	 * 
	 * @param model
	 *            the model to be injected
	 * @param nameRef
	 *            the injected object bean id, that is, <code>model.set* (bean)</code> the bean of the name in the method
	 * @param injectedType
	 *            the injected object type, that is, the object type in the method parameter
	 * @return the injected object
	 */
	protected Object getInjectedObject(final Object model, final String nameRef, final Class<?> injectedType) throws BeansException {
		Object injectedObject = null;
		// An empty name means lookup by type only; @Autowired without @Qualifier and @Resource
		// without a name both take this path.
		if (nameRef.equals("")) {
			try {
				injectedObject = this.beanFactory.getBean(injectedType);
			} catch (final NoUniqueBeanDefinitionException ex) {
				// Several beans of the type is a configuration error, not a missing bean.
				throw ex;
			} catch (final NoSuchBeanDefinitionException ex) {
				if (logger.isWarnEnabled()) {
					logger.warn("Injected object of type [" + injectedType.getName() + "] not found in bean factory [" + beanFactory + "], creating an object for model [" + model
							+ "], recommend to configure it in bean factory in production environment to avoid memory redundancy");
				}
				// If there is no object, Model will create a new object.
				injectedObject = createObject(injectedType);
			}
		} else {
			try {
				injectedObject = this.beanFactory.getBean(nameRef, injectedType);
			} catch (final NoSuchBeanDefinitionException ex) {
				if (logger.isDebugEnabled()) {
					logger.debug("Injected object with name [" + nameRef + "] not found in bean factory [" + beanFactory + "]");
				}
				// A named bean that is absent is not created; the caller decides by the required
				// flag whether that is an error.
				return null;
			}
		}
		// Both factory beans and fallback instances pass through the proxy config before
		// injection, so the model holds whatever createProxy returns.
		injectedObject = modelProxyConfig.createProxy(injectedObject);
		if (logger.isDebugEnabled()) {
			logger.debug("Using injected object [" + injectedObject + "] for model [" + model + "]");
		}
		return injectedObject;
	}

	/**
	 * Create an object of the specified class for injection into Model.
	 * 
	 * @param clazz
	 *            the specified class
	 * @return the object of the specified class
	 */
	protected Object createObject(final Class<?> clazz) throws BeansException {
		// Fails with a BeansException if the class is abstract, an interface or has no usable
		// no-argument constructor; that propagates out of the injection.
		return BeanUtils.instantiateClass(clazz);
	}

	/**
	 * Class representing fields and methods that need to be injected.
	 */
	static class FieldAndMethodInjection {
		Map<Field, DependencyInfo> fieldInjections;
		Map<Method, DependencyInfo> methodInjections;

		boolean isEmpty() {
			if ((fieldInjections == null || fieldInjections.isEmpty()) && (methodInjections == null || methodInjections.isEmpty())) {
				return true;
			}
			return false;
		}

		@Override
		public String toString() {
			final StringBuffer sb = new StringBuffer();
			sb.append("fieldInjections ");
			if (fieldInjections != null) {
				sb.append('{');
				for (final Map.Entry<Field, DependencyInfo> entry : fieldInjections.entrySet()) {
					sb.append(entry.getKey().getName()).append('=').append(entry.getValue()).append(',');
				}
				// Removes the trailing comma; with an empty map it removes the opening brace
				// instead, giving "fieldInjections }".
				sb.deleteCharAt(sb.length() - 1).append('}');
			} else {
				sb.append("null");
			}
			sb.append("; methodInjections ");
			if (methodInjections != null) {
				sb.append('{');
				for (final Map.Entry<Method, DependencyInfo> entry : methodInjections.entrySet()) {
					sb.append(entry.getKey().getName()).append('=').append(entry.getValue()).append(',');
				}
				sb.deleteCharAt(sb.length() - 1).append('}');
			} else {
				sb.append("null");
			}
			return sb.toString();
		}
	}

	/**
	 * Class representing injection information about a field or method and its type.
	 */
	static class DependencyInfo {
		/**
		 * Empty string means resolve by type; otherwise a bean name looked up together with the
		 * type.
		 */
		final String nameRef;
		final Class<?> injectedType;
		final boolean required;

		DependencyInfo(final String nameRef, final Class<?> injectedType, final boolean required) {
			this.nameRef = nameRef;
			this.injectedType = injectedType;
			this.required = required;
		}

		@Override
		public String toString() {
			final StringBuffer sb = new StringBuffer();
			sb.append("DependencyInfo('");
			sb.append(nameRef).append("', ");
			sb.append(injectedType.getName()).append(", ");
			sb.append(required).append(")");
			return sb.toString();
		}
	}

}
