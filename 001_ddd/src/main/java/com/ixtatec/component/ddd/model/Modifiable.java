package com.ixtatec.component.ddd.model;

/**
 *
 * Use Modifiable to record whether something has been modified.
 * 
 */
public interface Modifiable {

	/**
	 * if the corresponding object has been modified, the value is true, otherwise to false.
	 * 
	 * @return the value in <code> modified </code>
	 */
	boolean isModified();

	/**
	 * Set whether the corresponding object has been modified.
	 * 
	 * @param modified
	 *            the modified state of the corresponding object
	 */
	void setModified(boolean modified);

}
