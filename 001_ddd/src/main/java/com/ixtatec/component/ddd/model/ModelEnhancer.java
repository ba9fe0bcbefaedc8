package com.ixtatec.component.ddd.model;

import org.springframework.beans.BeansException;

/**
 * Creates model instances by class or enhances existing ones, signalling failure with
 * BeansException.
 */
public interface ModelEnhancer {
	
	<T> T makeModel(Class<T> modelClass) throws BeansException;
	
	<T> T enhanceModel(T model) throws BeansException;

}
