package com.ixtatec.component.ddd.model;

import java.io.Serializable;

import org.springframework.util.ObjectUtils;

/**
 * Identifies a model by its class and identifier. The string form has no white space, so it can
 * serve as a memcached key.
 */
public class ModelKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Class<?> modelClass;

	private final Object identifier;

	public ModelKey(Class<?> modelClass, Object identifier) {
		this.modelClass = modelClass;
		this.identifier = identifier;
	}

	public Class<?> getModelClass() {
		return modelClass;
	}

	public Object getIdentifier() {
		return identifier;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof ModelKey)) {
			return false;
		}
		ModelKey otherKey = (ModelKey) other;
		// Class and identifier must both match: a Long 1 and an Integer 1 make different keys.
		return ObjectUtils.nullSafeEquals(modelClass, otherKey.modelClass) && ObjectUtils.nullSafeEquals(identifier, otherKey.identifier);
	}

	@Override
	public int hashCode() {
		// Built from the same two fields as equals, so equal keys hash alike.
		return ObjectUtils.nullSafeHashCode(modelClass) * 31 + ObjectUtils.nullSafeHashCode(identifier);
	}

	@Override
	public String toString() {
		// A null class prints as null, e.g. null#7.
		return (modelClass != null ? modelClass.getName() : null) + "#" + identifier;
	}
}
