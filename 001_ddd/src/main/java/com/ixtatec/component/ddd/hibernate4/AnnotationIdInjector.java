package com.ixtatec.component.ddd.hibernate4;

import java.io.Serializable;
import java.lang.reflect.Field;

import javax.persistence.Id;

import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

/**
 * Sets the identifier on the model's field annotated with {@link Id}, in its class or a
 * superclass.
 */
@Component
public class AnnotationIdInjector implements IdInjector {

	@Override
	public void injectIdFor(Object model, Serializable id) {
		// Searches the model's own class first, then each superclass; only the first @Id field
		// found is set.
		for (Class<?> clazz = model.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
			for (Field field : clazz.getDeclaredFields()) {
				if (field.isAnnotationPresent(Id.class)) {
					ReflectionUtils.makeAccessible(field);
					ReflectionUtils.setField(field, model, id);
					// Without any @Id field nothing is set and nothing is thrown.
					return;
				}
			}
		}
	}
}
