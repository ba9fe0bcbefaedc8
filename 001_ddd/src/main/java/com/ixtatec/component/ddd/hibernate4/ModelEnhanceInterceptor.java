/*
 * Hibernate interceptor that takes over entity instantiation for model classes. When Hibernate
 * needs an instance, it builds one through ModelEnhancer.makeModel and then sets the id Hibernate
 * passed in, through IdInjector. Entities that are not in POJO mode, whose name does not resolve
 * to a loadable class, or that ModelUtils.isModel rejects get null instead, which leaves
 * instantiation to Hibernate.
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

/**
 * 由Hibernate实例化时创建增强后的Model对象
 *
 */
public class ModelEnhanceInterceptor extends EmptyInterceptor {

    private final Log     logger = LogFactory.getLog(getClass());

    private final ModelEnhancer modelEnhancer;
    private final IdInjector idInjector;

    @Autowired
    public ModelEnhanceInterceptor(ModelEnhancer modelEnhancer, IdInjector idInjector) {
        this.modelEnhancer = modelEnhancer;
        this.idInjector = idInjector;
    }

    @Override
    public Object instantiate(String entityName, EntityMode entityMode, Serializable id) {
        // Resolves by entity name, only in POJO mode and when the name is a loadable class name.
        Class<?> entityClass = entityMode == EntityMode.POJO && ClassUtils.isPresent(entityName, ClassUtils.getDefaultClassLoader())
                ? ClassUtils.resolveClassName(entityName, ClassUtils.getDefaultClassLoader()) : null;

        if (entityClass != null && ModelUtils.isModel(entityClass)) {

            if (logger.isDebugEnabled()) {
                logger.debug("Making model: " + entityName + "; entityMode: " + entityMode + "; id: " + id);
            }

            Object model = modelEnhancer.makeModel(entityClass);
            // The enhanced object is created without an id, so the id must be set before Hibernate
            // receives the instance.
            idInjector.injectIdFor(model, id);
            return model;
        }
        else {
            return null;// Let Hibernate perform the standard instantiation
        }
    }
}
