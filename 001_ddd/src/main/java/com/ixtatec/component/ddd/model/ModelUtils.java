package com.ixtatec.component.ddd.model;

import com.ixtatec.component.ddd.annotation.Model;

public abstract class ModelUtils {

	/**
	 * A class is a model when it or a superclass carries {@link Model}.
	 */
	public static boolean isModel(Class<?> clazz) {
		return clazz.isAnnotationPresent(Model.class);
	}

	public static boolean isModel(Object object) {
		// A null object is never a model.
		return object != null && isModel(object.getClass());
	}
}
