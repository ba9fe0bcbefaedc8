/*
 * Scans a method's parameter annotations to find the command receiver and owner among the call's
 * arguments. It returns them as a two-slot array of receiver and owner.
 */
package com.ixtatec.component.ddd.message;

import com.ixtatec.component.ddd.annotation.Owner;
import com.ixtatec.component.ddd.annotation.Receiver;
import com.ixtatec.component.ddd.model.ModelUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

public class CommandUtils {

	public static final String DEFAULT_OWNER_NAME = "System";

	public static Object[] findCommandReceiver(Method method, Object[] arguments) {
		Object[] params = new Object[2];
		int i = 0;
		Annotation[][] paramAnnotations = method.getParameterAnnotations();
		for (Annotation[] annotations : paramAnnotations) {
			// The arguments are indexed in step with the annotation rows, one row per parameter.
			Object parameter = arguments[i++];
			for (Annotation annotation : annotations) {
				if (annotation instanceof Receiver) {
					if (!ModelUtils.isModel(parameter)) {
						throw new IllegalArgumentException("Command receiver [" + parameter + "] must be a model object");
					}
					// If several parameters carry @Receiver, the last one wins.
					params[0] = parameter;
					continue;
				}
				if (annotation instanceof Owner) {
					params[1] = parameter;
					continue;
				}
			}
		}

		if (params[0] == null) {
			throw new IllegalArgumentException("Command receiver (@Receiver annotated method parameter) not found in method [" + method.getName() + "]");
		}

		// A missing @Owner and a null owner argument both yield "System".
		if (params[1] == null) {
			params[1] = DEFAULT_OWNER_NAME;
		}

		return params;
	}

}
