package com.ixtatec.component.ddd.dci;

/**
 * Gives a data model the behaviour of a role.
 */
public interface RoleAssigner {

	/**
	 * Callers reach the role's behaviour through the returned object.
	 */
	Object assign(Object dataModel, Object role);

}
