/*
 * Hibernate interceptor that builds entity instances itself for model classes. When Hibernate asks
 * for a POJO entity whose class ModelUtils counts as a model, it creates the object through
 * ModelEnhancer and sets its identifier through IdInjector. Returning null from instantiate leaves
 * any other entity to Hibernate's default creation.
 */
package com.ixtatec.component.ddd.hibernate4;

import com.ixtatec.component.ddd.model.ModelEnhancer;
import com.ixtatec.component.ddd.model.ModelUtils;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.EmptyInterceptor;
import org.hibernate.EntityMode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.ClassUtils;

public class ModelEnhanceInterceptor extends EmptyInterceptor {
	
	private final Log logger = LogFactory.getLog(this.getClass());

	private final ModelEnhancer modelEnhancer;
	
	private final IdInjector idInjector;
	
	@Autowired
	public ModelEnhanceInterceptor(ModelEnhancer modelEnhancer, IdInjector idInjector) {
		this.modelEnhancer = modelEnhancer;
		this.idInjector = idInjector;
	}
	
	public Object instantiate(String entityName, EntityMode entityMode, Serializable id) {
		// Only a POJO-mode entity whose name is a loadable class is resolved; any other is left to
		// Hibernate.
		Class<?> entityClass = entityMode == EntityMode.POJO && ClassUtils.isPresent(entityName, ClassUtils.getDefaultClassLoader())
				? ClassUtils.resolveClassName(entityName, ClassUtils.getDefaultClassLoader()) : null;
		// isModel is reached only after the class has resolved, so it never sees a null class.
		if (entityClass != null && ModelUtils.isModel(entityClass)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Making model: " + entityName + "; entityMode: " + entityMode + "; id: " + id);
			}
			// The model is built first and its id is injected second, because the injector needs
			// the finished instance.
			Object model = this.modelEnhancer.makeModel(entityClass);
			this.idInjector.injectIdFor(model, id);
			return model;
		}
		else {
			return null;
		}
	}
	
}
